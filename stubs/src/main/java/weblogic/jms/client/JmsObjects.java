// Stand-in for the application server's JMS client objects.
package weblogic.jms.client;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicLong;

import javax.jms.IllegalStateException;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageFormatException;
import javax.jms.ObjectMessage;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;

import weblogic.jms.extensions.WLMessageProducer;
import weblogic.jms.extensions.WLQueueSession;

/**
 * The connection, session, sender and message objects of the in-memory provider, as proxies of
 * the JMS interfaces: the members in use have code here, every other one throws
 * UnsupportedOperationException.
 */
final class JmsObjects {
    private static final String DELIVERY_COUNT = "JMSXDeliveryCount";
    /** The provider property telling a listener the redelivery limit its sender set. */
    private static final String REDELIVERY_LIMIT = "JMS_RedeliveryLimit";
    private static final AtomicLong MESSAGE_IDS = new AtomicLong();

    private JmsObjects() {
    }

    static QueueConnection newConnection() {
        return proxy(QueueConnection.class, new ConnectionHandler());
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(JmsObjects.class.getClassLoader(), new Class[] { type }, handler));
    }

    private static <T> T proxy(Class<T> type, Class<?> other, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(JmsObjects.class.getClassLoader(), new Class[] { type, other }, handler));
    }

    /**
     * equals, hashCode and toString as for the proxy's identity; anything else is unsupported.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args, String description) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return description;
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }

    private abstract static class Closeable implements InvocationHandler {
        private final String kind;
        boolean closed;

        Closeable(String kind) {
            this.kind = kind;
        }

        void checkOpen() throws JMSException {
            if (closed) {
                throw new IllegalStateException("The " + kind + " is closed");
            }
        }
    }

    private static final class ConnectionHandler extends Closeable {
        ConnectionHandler() {
            super("connection");
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "createQueueSession":
                    checkOpen();
                    // Transacted sessions are refused, unlike JMS providers, which support them.
                    if ((Boolean) args[0]) {
                        throw new JMSException("Transacted sessions are not supported");
                    }
                    return proxy(WLQueueSession.class, new SessionHandler());
                case "close":
                    // Sessions and senders from this connection stay open, unlike JMS, where
                    // closing a connection closes them too.
                    closed = true;
                    return null;
                default:
                    return objectMethod(proxy, method, args, "queue connection");
            }
        }
    }

    private static final class SessionHandler extends Closeable {
        long redeliveryDelay;

        SessionHandler() {
            super("session");
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "createObjectMessage":
                    checkOpen();
                    MessageHandler message = new MessageHandler();
                    if (args != null) {
                        message.setObject((Serializable) args[0]);
                    }
                    return proxy(ObjectMessage.class, message);
                case "setRedeliveryDelay":
                    checkOpen();
                    redeliveryDelay = (Long) args[0];
                    return null;
                case "createSender":
                    checkOpen();
                    // A null queue, which JMS allows for an unidentified producer, is refused here
                    // as well.
                    if (!(args[0] instanceof MemoryQueue)) {
                        throw new InvalidDestinationException("Not a queue of this provider: " + args[0]);
                    }
                    return proxy(WLMessageProducer.class, QueueSender.class,
                                 new SenderHandler(this, (MemoryQueue) args[0]));
                case "close":
                    closed = true;
                    return null;
                default:
                    return objectMethod(proxy, method, args, "queue session");
            }
        }
    }

    private static final class SenderHandler extends Closeable {
        private final SessionHandler session;
        private final MemoryQueue queue;
        private int redeliveryLimit = -1;

        SenderHandler(SessionHandler session, MemoryQueue queue) {
            super("sender");
            this.session = session;
            this.queue = queue;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "setRedeliveryLimit":
                    checkOpen();
                    redeliveryLimit = (Integer) args[0];
                    return null;
                case "send":
                    // Only send(Message) is served; the JMS overloads with delivery mode,
                    // priority, time to live or destination throw here.
                    if (args.length != 1) {
                        throw new UnsupportedOperationException("send with " + args.length + " arguments");
                    }
                    checkOpen();
                    session.checkOpen();
                    Message message = (Message) args[0];
                    if (!Proxy.isProxyClass(message.getClass())
                            || !(Proxy.getInvocationHandler(message) instanceof MessageHandler)) {
                        throw new JMSException("Not a message of this provider: " + message);
                    }
                    MessageHandler state = (MessageHandler) Proxy.getInvocationHandler(message);
                    state.redeliveryDelay = session.redeliveryDelay;
                    state.redeliveryLimit = redeliveryLimit;
                    queue.enqueue(message, state);
                    return null;
                case "close":
                    closed = true;
                    return null;
                default:
                    return objectMethod(proxy, method, args, "sender to " + queue);
            }
        }
    }

    /**
     * An object message; the object is serialized when set and read back, through the thread's
     * context class loader, on each get. Its redelivery settings come from the session and sender
     * at send time.
     */
    static final class MessageHandler implements InvocationHandler {
        final String id = "ID:" + MESSAGE_IDS.incrementAndGet();
        private byte[] body;
        int deliveryCount;
        long redeliveryDelay;
        int redeliveryLimit = -1;

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "setObject":
                    setObject((Serializable) args[0]);
                    return null;
                case "getObject":
                    return getObject();
                case "getIntProperty":
                    if (property(args[0]) == null) {
                        throw new NumberFormatException("No int property " + args[0]);
                    }
                    return property(args[0]);
                default:
                    return objectMethod(proxy, method, args, "object message " + id);
            }
        }

        private Integer property(Object name) {
            return DELIVERY_COUNT.equals(name) ? Integer.valueOf(deliveryCount)
                    : REDELIVERY_LIMIT.equals(name) ? Integer.valueOf(redeliveryLimit) : null;
        }

        void setObject(Serializable object) throws JMSException {
            if (object == null) {
                body = null;
                return;
            }
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                ObjectOutputStream out = new ObjectOutputStream(bytes);
                out.writeObject(object);
                out.close();
                body = bytes.toByteArray();
            } catch (IOException e) {
                MessageFormatException failure = new MessageFormatException("Cannot serialize " + object);
                failure.setLinkedException(e);
                failure.initCause(e);
                throw failure;
            }
        }

        private Serializable getObject() throws JMSException {
            if (body == null) {
                return null;
            }
            try {
                ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(body)) {
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        ClassLoader loader = Thread.currentThread().getContextClassLoader();
                        if (loader != null) {
                            try {
                                return Class.forName(desc.getName(), false, loader);
                            } catch (ClassNotFoundException e) {
                                // fall back to the stream's default resolution
                            }
                        }
                        return super.resolveClass(desc);
                    }
                };
                try {
                    return (Serializable) in.readObject();
                } finally {
                    in.close();
                }
            } catch (IOException | ClassNotFoundException e) {
                MessageFormatException failure = new MessageFormatException("Cannot read the message's object");
                failure.setLinkedException(e);
                failure.initCause(e);
                throw failure;
            }
        }
    }
}
