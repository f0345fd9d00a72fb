// Stand-in for the apt mirror API's void pseudo-type.
package com.sun.mirror.type;

public interface VoidType extends TypeMirror
{
}
