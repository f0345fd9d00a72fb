// Stand-in for the apt mirror API's interface declaration.
package com.sun.mirror.declaration;

import com.sun.mirror.type.InterfaceType;

import java.util.Collection;

public interface InterfaceDeclaration extends TypeDeclaration
{
    String getQualifiedName();

    /**
     * The interfaces this one directly extends.
     */
    Collection<InterfaceType> getSuperinterfaces();
}
