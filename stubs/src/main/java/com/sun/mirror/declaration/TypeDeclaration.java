// Stand-in for the apt mirror API's class or interface declaration.
package com.sun.mirror.declaration;

public interface TypeDeclaration extends Declaration
{
    /**
     * The type this one is nested in, or null for a top-level type.
     */
    TypeDeclaration getDeclaringType();
}
