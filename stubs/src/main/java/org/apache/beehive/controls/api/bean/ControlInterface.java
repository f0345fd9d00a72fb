// Stand-in for the controls library (org.apache.beehive.controls): marks a control's public interface.
package org.apache.beehive.controls.api.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ControlInterface
{
    /** The implementation class used when no other binding is given; empty means {@code <Interface>Impl}. */
    String defaultBinding() default "";
}
