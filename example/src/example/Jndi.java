package example;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import weblogic.jms.client.MemoryQueue;
import weblogic.jms.client.MemoryQueueConnectionFactory;

/**
 * The example server's naming service: simple-jndi's in-memory contexts.
 */
public final class Jndi
{
    private Jndi()
    {
    }

    /**
     * Every InitialContext shares one in-memory tree, with '/' between names; closing a context
     * (MessageBufferQueue closes its own after each lookup) must leave the shared tree alone.
     */
    public static void useMemoryContexts()
    {
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.osjava.sj.MemoryContextFactory");
        // Shared, so every new InitialContext sees the bindings made through earlier ones.
        System.setProperty("org.osjava.sj.jndi.shared", "true");
        // With '/' as the delimiter, a name such as java:comp/env/jms/... is split on slashes.
        System.setProperty("org.osjava.sj.delimiter", "/");
        System.setProperty("org.osjava.sj.jndi.ignoreClose", "true");
    }

    /**
     * Binds the message buffer's connection factory and queue under java:comp/env/jms, unless they
     * are bound already, and returns the queue.
     */
    public static synchronized MemoryQueue bindMessageBufferQueue() throws NamingException
    {
        // Set here as well, so binding does not depend on useMemoryContexts having been called
        // first.
        useMemoryContexts();
        Context jms = new InitialContext();
        // Each level is looked up and only created when missing, so repeated calls reuse the
        // existing subcontexts.
        for (String name : new String[] { "java:comp", "env", "jms" })
        {
            try
            {
                jms = (Context) jms.lookup(name);
            }
            catch (NameNotFoundException e)
            {
                jms = jms.createSubcontext(name);
            }
        }
        try
        {
            // Already bound: the same queue comes back, and the method's lock keeps two first
            // calls from binding twice.
            return (MemoryQueue) jms.lookup("com.bea.wlw.MessageBufferQueue");
        }
        catch (NameNotFoundException e)
        {
            MemoryQueue queue = new MemoryQueue("MSG_BUFFER_QUEUE");
            // The factory is bound only together with a new queue, so both are bound exactly once.
            jms.bind("com.bea.wlw.QCF", new MemoryQueueConnectionFactory());
            jms.bind("com.bea.wlw.MessageBufferQueue", queue);
            return queue;
        }
    }
}
