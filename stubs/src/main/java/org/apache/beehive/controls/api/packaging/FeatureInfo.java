// Stand-in for the controls library (org.apache.beehive.controls): descriptive information on a property member.
package org.apache.beehive.controls.api.packaging;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface FeatureInfo
{
    String shortDescription() default "";
}
