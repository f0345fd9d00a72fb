// Stand-in for the apt tool's environment handed to a processor.
package com.sun.mirror.apt;

import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;

import java.util.Collection;

public interface AnnotationProcessorEnvironment
{
    /**
     * The declarations of this round that carry the given annotation type.
     */
    Collection<Declaration> getDeclarationsAnnotatedWith(AnnotationTypeDeclaration a);

    Messager getMessager();
}
