// Stand-in for the controls library (org.apache.beehive.controls): constraints placed on annotation types.
package org.apache.beehive.controls.api.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface AnnotationConstraints
{
    /** Marks an annotation type whose values may be overridden outside the source. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.ANNOTATION_TYPE)
    public @interface AllowExternalOverride
    {
    }
}
