// Stand-in for the controls library (org.apache.beehive.controls): the threading policy of a control implementation.
package org.apache.beehive.controls.api.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Threading
{
    ThreadingPolicy value();
}
