// Stand-in for the application server's JMS queue.
package weblogic.jms.client;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;

/**
 * An in-memory queue. Messages go, on the queue's own thread, to the message listener deployed on
 * it; those sent before it is deployed wait. When the listener throws a RuntimeException the
 * message is delivered again after its redelivery delay with {@code JMSXDeliveryCount} one higher,
 * until its redelivery limit is spent; then it is dropped.
 */
public class MemoryQueue implements Queue {
    private static final Logger LOGGER = Logger.getLogger(MemoryQueue.class.getName());

    private final String name;
    private final List<Runnable> waiting = new ArrayList<Runnable>();
    private MessageListener listener;
    private ScheduledExecutorService deliveryThread;

    public MemoryQueue(String name) {
        this.name = name;
    }

    public String getQueueName() {
        return name;
    }

    /**
     * Deploys the listener that receives this queue's messages, as the container deploys a
     * message-driven bean. Delivery runs with the caller's context class loader.
     *
     * @throws IllegalStateException when a listener is already deployed
     */
    public synchronized void deploy(MessageListener messageListener) {
        if (listener != null) {
            throw new IllegalStateException("A listener is already deployed on queue " + name);
        }
        final ClassLoader loader = Thread.currentThread().getContextClassLoader();
        deliveryThread = Executors.newSingleThreadScheduledExecutor(task -> {
            Thread thread = new Thread(task, "queue-" + name);
            thread.setDaemon(true);
            thread.setContextClassLoader(loader);
            return thread;
        });
        listener = messageListener;
        for (Runnable delivery : waiting) {
            deliveryThread.execute(delivery);
        }
        waiting.clear();
    }

    synchronized void enqueue(Message message, JmsObjects.MessageHandler state) {
        Runnable delivery = () -> deliver(message, state);
        if (deliveryThread == null) {
            waiting.add(delivery);
        } else {
            deliveryThread.execute(delivery);
        }
    }

    private void deliver(Message message, JmsObjects.MessageHandler state) {
        state.deliveryCount++;
        try {
            listener.onMessage(message);
        } catch (RuntimeException e) {
            int redeliveries = state.deliveryCount - 1;
            if (state.redeliveryLimit < 0 || redeliveries < state.redeliveryLimit) {
                deliveryThread.schedule(() -> deliver(message, state), state.redeliveryDelay, TimeUnit.MILLISECONDS);
            } else {
                LOGGER.log(Level.WARNING, "Message " + state.id + " on queue " + name + " dropped after "
                                          + state.deliveryCount + " deliveries", e);
            }
        }
    }

    public String toString() {
        return "queue " + name;
    }
}
