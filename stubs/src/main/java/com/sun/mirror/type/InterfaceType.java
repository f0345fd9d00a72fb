// Stand-in for the apt mirror API's interface type.
package com.sun.mirror.type;

import com.sun.mirror.declaration.InterfaceDeclaration;

public interface InterfaceType extends TypeMirror
{
    InterfaceDeclaration getDeclaration();
}
