// Stand-in for the controls library (org.apache.beehive.controls): marks an interface of events a control raises.
package org.apache.beehive.controls.api.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventSet
{
    /** True when at most one listener receives the events, so they may return a value. */
    boolean unicast() default false;
}
