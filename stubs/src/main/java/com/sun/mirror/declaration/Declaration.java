// Stand-in for the apt mirror API's declaration: a program element seen by an annotation processor.
package com.sun.mirror.declaration;

import java.lang.annotation.Annotation;

public interface Declaration
{
    /**
     * The annotation of the given type on this declaration, or null if it has none.
     */
    <A extends Annotation> A getAnnotation(Class<A> annotationType);
}
