// Stand-in for the controls library (org.apache.beehive.controls): marks a client method that handles an event of a control field.
package org.apache.beehive.controls.api.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface EventHandler
{
    /** The name of the client's control field. */
    String field();

    /** The event set interface of the event. */
    Class eventSet();

    /** The event method's name. */
    String eventName();
}
