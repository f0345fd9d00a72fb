// Stand-in for the apt mirror API's method declaration.
package com.sun.mirror.declaration;

import com.sun.mirror.type.TypeMirror;

public interface MethodDeclaration extends Declaration
{
    TypeDeclaration getDeclaringType();

    /**
     * The return type; a VoidType for a method that returns nothing.
     */
    TypeMirror getReturnType();
}
