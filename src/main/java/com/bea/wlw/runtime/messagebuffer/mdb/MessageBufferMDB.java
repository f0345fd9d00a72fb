package com.bea.wlw.runtime.messagebuffer.mdb;

import com.bea.control.MessageBufferException;
import com.bea.control.RetryException;
import com.bea.wlw.runtime.core.util.Duration;
import com.bea.wlw.runtime.interceptors.security.ControlSecurity;
import com.bea.wlw.runtime.messagebuffer.common.MessageBufferRequest;
import com.bea.wlw.runtime.messagebuffer.common.MessageBufferRouterControl;
import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.lang.reflect.Method;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.apache.beehive.controls.api.events.EventDispatchHelper;
import org.apache.beehive.controls.api.events.EventRef;

/**
 * Message-driven bean on the message buffer queue: it replays each buffered call through the
 * router control that buffered it.
 */
public class MessageBufferMDB extends ControlSecurity implements MessageListener
{
    private static final WlwLogger logger = WlwLogger.getInstance(MessageBufferMDB.class);

    // The provider puts on each message the redelivery limit its sender set, i.e. the retry count.
    private static final String REDELIVERY_LIMIT = "JMS_RedeliveryLimit";
    /**
     * Set by the provider; it counts the deliveries of this message, 1 on the first.
     */
    private static final String DELIVERY_COUNT = "JMSXDeliveryCount";

    private static final Method onBufferedCallEvent;
    private static final Method onFailureEvent;

    /**
     * Resolved once. A missing callback method fails loading of this class rather than each
     * message.
     */
    static
    {
        try
        {
            onBufferedCallEvent = MessageBufferRouterControl.BufferedInvokeCallback.class.getMethod("onBufferedCall",
                MessageBufferRequest.class);
            onFailureEvent = MessageBufferRouterControl.BufferedFailureCallback.class.getMethod("onFailure",
                MessageBufferRequest.class);
        }
        catch (NoSuchMethodException nsme)
        {
            throw new ExceptionInInitializerError(nsme);
        }
    }

    /**
     * This is static and volatile, so a bean created on any thread marks the buffer deployed for
     * all threads. Nothing here resets it.
     */
    private static volatile boolean _deployed;

    public MessageBufferMDB()
    {
        _deployed = true;
    }

    /**
     * True once the container has created the bean, so buffered calls have someone to replay them.
     */
    public static boolean isDeployed()
    {
        return _deployed;
    }

    /**
     * Raises the router's onBufferedCall for the request. A RetryException anywhere in the failure's
     * cause chain is thrown back, so the provider redelivers the message, while retries remain; any
     * other failure, or one with no retry left, raises the router's onFailure instead.
     */
    public void onMessage(Message message)
    {
        MessageBufferRequest request;
        int deliveries;
        int retryCount;
        try
        {
            request = (MessageBufferRequest) ((ObjectMessage) message).getObject();
            deliveries = message.getIntProperty(DELIVERY_COUNT);
            retryCount = message.getIntProperty(REDELIVERY_LIMIT);
        }
        catch (JMSException jmse)
        {
            throw new MessageBufferException(ControlResources.getString("buffer_deserialize_args_err"), jmse);
        }

        try
        {
            raise(onBufferedCallEvent, request);
            // Success ends here. Only a failure goes on to onFailure below.
            return;
        }
        catch (Exception e)
        {
            RetryException retry = findRetry(e);
            // A negative limit retries without end. With a limit of 3, failures on deliveries 1 to
            // 3 are redelivered and a failure on the fourth goes to onFailure.
            if (retry != null && (retryCount < 0 || deliveries <= retryCount))
            {
                // The wait runs on this listener thread, before the throw.
                waitBeyondMessageDelay(retry, request);
                throw retry;
            }
            // the failure is the application's now, through onFailure; log its root cause in one line
            Throwable cause = e;
            while (cause.getCause() != null)
                cause = cause.getCause();
            logger.warn(ControlResources.getString("buffer_cant_call_buffered_method", request.getDescription()) + " " + cause);
        }

        try
        {
            raise(onFailureEvent, request);
        }
        catch (Exception e)
        {
            // A failure of onFailure itself is only logged, and onMessage then returns normally.
            logger.error(ControlResources.getString("buffer_cant_call_onasync", request.getDescription()), e);
        }
    }

    /**
     * Sends the router event through the request's router handle, as the subject that made the call.
     */
    private void raise(Method event, MessageBufferRequest request) throws Exception
    {
        // The subject is popped in finally, so the caller's subject does not stay on this thread
        // even when the event throws.
        pushSubject(request.getSubject());
        try
        {
            new EventDispatchHelper().dispatchEvent(request.getRouterControlHandle(), new EventRef(event),
                new Object[] { request });
        }
        finally
        {
            popSubject();
        }
    }

    private static RetryException findRetry(Throwable t)
    {
        for (; t != null; t = t.getCause())
            if (t instanceof RetryException)
                return (RetryException) t;
        return null;
    }

    /**
     * The provider redelivers after the message's own delay (the request's retry delay); a longer
     * delay asked by the RetryException is honoured by waiting the difference here before asking for
     * redelivery, a shorter one cannot shorten it.
     */
    private static void waitBeyondMessageDelay(RetryException retry, MessageBufferRequest request)
    {
        String delay = retry.getRetryDelay();
        if (delay == null || RetryException.DEFAULT_DELAY.equals(delay))
            return;
        // The request's delay is taken in seconds. Example: "30 s" asked against a request delay
        // of 10 waits 20 seconds.
        long extraSeconds = new Duration(delay).convertToSeconds(null) - request.getRetryDelay();
        if (extraSeconds <= 0)
            return;
        try
        {
            Thread.sleep(extraSeconds * 1000);
        }
        catch (InterruptedException ie)
        {
            // The interrupt flag is restored, and redelivery is still asked for.
            Thread.currentThread().interrupt();
        }
    }
}
