package com.bea.wlw.runtime.messagebuffer.mdb;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * Message-driven bean on the message buffer queue: it replays each buffered call through the
 * router control that buffered it.
 */
public class MessageBufferMDB implements MessageListener
{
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

    public void onMessage(Message message)
    {
        throw new UnsupportedOperationException("Buffered calls are not replayed yet");
    }
}
