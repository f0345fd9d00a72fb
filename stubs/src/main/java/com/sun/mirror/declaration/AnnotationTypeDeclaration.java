// Stand-in for the apt mirror API's annotation type declaration.
package com.sun.mirror.declaration;

public interface AnnotationTypeDeclaration extends InterfaceDeclaration
{
}
