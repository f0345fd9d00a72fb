// Stand-in for the controls library's system JMS control.
package org.apache.beehive.controls.system.jms;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface JMSControl
{
    enum DestinationType { Auto, Queue, Topic }

    /**
     * The destination the control sends to and the connection factory it uses.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    @interface Destination
    {
        DestinationType sendType() default DestinationType.Auto;

        String sendJndiName() default "";

        String jndiConnectionFactory() default "";
    }
}
