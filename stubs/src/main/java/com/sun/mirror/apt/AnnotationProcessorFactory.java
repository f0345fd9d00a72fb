// Stand-in for the apt tool's processor factory, found by the tool as a service.
package com.sun.mirror.apt;

import com.sun.mirror.declaration.AnnotationTypeDeclaration;

import java.util.Collection;
import java.util.Set;

public interface AnnotationProcessorFactory
{
    /**
     * The -A options the factory's processors read.
     */
    Collection<String> supportedOptions();

    /**
     * Qualified names of the annotation types handled; "*" or "prefix.*" match many.
     */
    Collection<String> supportedAnnotationTypes();

    /**
     * A processor for those of the factory's annotation types that are present in this round.
     */
    AnnotationProcessor getProcessorFor(Set<AnnotationTypeDeclaration> atds,
                                        AnnotationProcessorEnvironment env);
}
