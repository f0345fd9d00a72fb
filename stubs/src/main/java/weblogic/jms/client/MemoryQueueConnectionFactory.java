// Stand-in for the application server's JMS queue connection factory.
package weblogic.jms.client;

import javax.jms.Connection;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;

/**
 * Makes connections to the in-memory queues of this provider. Its sessions are
 * {@link weblogic.jms.extensions.WLQueueSession}s and their senders
 * {@link weblogic.jms.extensions.WLMessageProducer}s.
 */
public class MemoryQueueConnectionFactory implements QueueConnectionFactory {

    public MemoryQueueConnectionFactory() {
    }

    public QueueConnection createQueueConnection() {
        return JmsObjects.newConnection();
    }

    /**
     * Only the no-argument queue connection works; JMS factories also give the others.
     */
    public QueueConnection createQueueConnection(String userName, String password) {
        throw new UnsupportedOperationException("createQueueConnection(String, String)");
    }

    public Connection createConnection() {
        throw new UnsupportedOperationException("createConnection");
    }

    public Connection createConnection(String userName, String password) {
        throw new UnsupportedOperationException("createConnection(String, String)");
    }
}
