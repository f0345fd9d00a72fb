// Stand-in for the apt mirror API's type.
package com.sun.mirror.type;

public interface TypeMirror
{
}
