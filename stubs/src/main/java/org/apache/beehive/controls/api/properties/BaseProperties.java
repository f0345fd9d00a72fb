// Stand-in for the controls library (org.apache.beehive.controls): the properties every control bean has.
package org.apache.beehive.controls.api.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@PropertySet
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BaseProperties
{
    /** The implementation class; empty means the control interface's default binding. */
    String controlImplementation() default "";
}
