// Stand-in for the controls library (org.apache.beehive.controls): marks an annotation type whose members are control properties.
package org.apache.beehive.controls.api.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface PropertySet
{
    /** The prefix of the bean's setter and getter names for these properties. */
    String prefix() default "";

    boolean optional() default false;

    /** True when the values may be overridden at deployment. */
    boolean externalConfig() default false;

    boolean hasSetters() default true;
}
