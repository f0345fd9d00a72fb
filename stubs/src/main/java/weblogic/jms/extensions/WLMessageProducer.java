// Stand-in for the application server's JMS message producer extension.
package weblogic.jms.extensions;

import javax.jms.JMSException;
import javax.jms.MessageProducer;

/**
 * A message producer whose messages carry a redelivery limit.
 */
public interface WLMessageProducer extends MessageProducer {
    /**
     * How many times a message sent from now on is redelivered after failed deliveries before it
     * is dropped; -1 for no limit.
     */
    void setRedeliveryLimit(int limit) throws JMSException;
}
