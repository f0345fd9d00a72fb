// Stand-in for the apt mirror API's field declaration.
package com.sun.mirror.declaration;

public interface FieldDeclaration extends Declaration
{
}
