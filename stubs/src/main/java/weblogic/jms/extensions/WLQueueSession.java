// Stand-in for the application server's JMS queue session extension.
package weblogic.jms.extensions;

import javax.jms.JMSException;
import javax.jms.QueueSession;

/**
 * A queue session whose messages carry a redelivery delay.
 */
public interface WLQueueSession extends QueueSession {
    /**
     * The delay, in milliseconds, before a message sent from now on is redelivered after a failed
     * delivery.
     */
    void setRedeliveryDelay(long millis) throws JMSException;
}
