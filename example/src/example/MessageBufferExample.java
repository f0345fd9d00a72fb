package example;

import java.util.AbstractMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.NamingException;

import com.bea.wlw.runtime.messagebuffer.mdb.MessageBufferMDB;

import weblogic.jms.client.MemoryQueue;

/**
 * Message buffering in the example: buffered calls of the Greeter control and a buffered callback,
 * replayed by the message-buffer MDB on the queue, with their retries and their failure.
 */
public class MessageBufferExample
{
    /** What ran, in order: each buffered call's return, each real run, each handled event, with its time in ms. */
    public static final BlockingQueue<Map.Entry<String, Long>> RUNS = new LinkedBlockingQueue<Map.Entry<String, Long>>();

    private static MemoryQueue queue;

    static void ran(String what)
    {
        // Each entry pairs the event text with now(), so run can print its offset from the start.
        RUNS.add(new AbstractMap.SimpleEntry<String, Long>(what, now()));
    }

    public static long now()
    {
        // nanoTime has no fixed origin; only differences between two now() values have meaning.
        return TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
    }

    /** Binds the message buffer queue in JNDI and deploys the MDB on it, once. */
    public static synchronized void deploy() throws NamingException
    {
        // Guarded so that repeated runs put only one MDB on the queue.
        if (queue == null)
        {
            queue = Jndi.bindMessageBufferQueue();
            queue.deploy(new MessageBufferMDB());
        }
    }

    public static void run() throws Exception
    {
        deploy();
        long start = now();
        ExampleServer.request("alice", "buffer-1", "deliver", "parcel", 2);
        ExampleServer.request("bob", "buffer-2", "deliver", "letter", 5);
        ExampleServer.request("alice", "buffer-3", "announce", "news");
        // parcel: returned, 3 runs; letter: returned, 3 runs, onAsyncFailure; news: returned, onNotice
        for (int i = 0; i < 11; i++)
        {
            // 11 entries: parcel gives 1 return plus 3 runs, letter 1 plus 3 plus onAsyncFailure,
            // and news 1 plus onNotice, so 4 + 5 + 2.
            Map.Entry<String, Long> run = RUNS.poll(10, TimeUnit.SECONDS);
            // No entry within 10 s means a call never ran, and run stops there.
            if (run == null)
                throw new IllegalStateException("a buffered call did not run");
            System.out.printf("buffer: +%.1f s %s%n", (run.getValue() - start) / 1000.0, run.getKey());
        }
    }
}
