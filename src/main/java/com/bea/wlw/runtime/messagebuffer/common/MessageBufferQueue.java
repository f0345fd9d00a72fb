package com.bea.wlw.runtime.messagebuffer.common;

import com.bea.control.MessageBufferException;
import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import weblogic.jms.extensions.WLMessageProducer;
import weblogic.jms.extensions.WLQueueSession;

/**
 * This class is used to send messages to the MessageBufferQueue.
 */
public class MessageBufferQueue {

    private static final WlwLogger logger = WlwLogger.getInstance( MessageBufferQueue.class );

    private static final String MESSAGE_BUFFER_QUEUE_JNDI =
        "java:comp/env/jms/com.bea.wlw.MessageBufferQueue";
    private static final String DEFAULT_QUEUE_CONNECTION_FACTORY =
        "java:comp/env/jms/com.bea.wlw.QCF";

    private QueueConnection qConnection;
    private WLQueueSession qSession;
    private WLMessageProducer qSender;

    public MessageBufferQueue() {
    }

    /**
     * Send a queue message to the MessageBufferQueue
     * 
     * @param aRequest
     *            MessageBufferRequest containing the invocation request
     * @param retryCount
     *            Number of retries to keep trying to deliver the
     *            message
     * @param retryDelay
     *            Seconds to wait between retries
     */
    public void bufferRequest( MessageBufferRequest aRequest, int retryCount, long retryDelay ) {
        try {
            // Reuses the existing sender on later calls. It builds new JMS objects only after a
            // failure or close() has cleared them.
            init();
            Message requestMessage = qSession.createObjectMessage( aRequest );
            // The caller's retryDelay is in seconds but the JMS redelivery delay is in
            // milliseconds, so 5 becomes 5000. Both redelivery settings are applied before send so
            // the message carries them.
            qSession.setRedeliveryDelay( retryDelay * 1000 );
            qSender.setRedeliveryLimit( retryCount );
            qSender.send( requestMessage );
        } catch ( JMSException jmse ) {
            // Dropping every JMS object here leaves qSender null, so the next bufferRequest
            // rebuilds the connection instead of reusing a broken one.
            close();
            String err = ControlResources.getString( "buffer_cant_connect_to_queue" );
            throw new MessageBufferException( err, jmse );
        }
    }

    /**
     * Initializes JMS objects if they haven't yet been created
     */
    protected void init() {
        // qSender is created last, so a null sender means setup never finished. close() first
        // releases any connection or session left from a partial attempt.
        if ( qSender == null ) {
            close();
            Context ctx = null;
            try {
                // Look up the JMS resources for the MessageBuffer Queue
                ctx = new InitialContext();

                // Get the Queue Connection Factory from JNDI
                QueueConnectionFactory qConnectionFactory =
                    (QueueConnectionFactory) ctx.lookup( DEFAULT_QUEUE_CONNECTION_FACTORY );
                // Create a JMS connection from the QueueConnectionFactory
                qConnection = qConnectionFactory.createQueueConnection();
                // Create a JMS session from the JMS connection
                qSession = (WLQueueSession) qConnection.createQueueSession( false,
                                                                            Session.AUTO_ACKNOWLEDGE );

                // Look up the sending queue via JNDI
                Queue queue = (Queue) ctx.lookup( MESSAGE_BUFFER_QUEUE_JNDI );
                // Create a sender for the JMS session and queue
                qSender = (WLMessageProducer) qSession.createSender( queue );
            } catch ( Exception e ) {
                // Any lookup, cast or JMS failure releases whatever was created, so the fields are
                // either all set or all null.
                close();
                String err = ControlResources.getString( "buffer_cant_queue_request" );
                throw new MessageBufferException( err, e );
            } finally {
                // The naming context is only needed for the lookups. It is always closed, and a
                // failure to close it does not affect the JMS objects already obtained.
                try {
                    if ( ctx != null ) {
                        ctx.close();
                    }
                } catch ( NamingException ne ) { // IGNORE
                }
            }
        }
    }

    /**
     * Closes all JMS objects currently open
     */
    public void close() {
        // Resources are released in reverse order of creation: sender, session, then connection.
        // Each field is nulled even when its close throws, so init() will rebuild it.
        if ( qSender != null ) {
            try {
                qSender.close();
            } catch ( JMSException jmse ) {
                logger.error( ControlResources.getString( "buffer_cant_release_jms_rsc" ), jmse );
            }
            qSender = null;
        }
        if ( qSession != null ) {
            try {
                qSession.close();
            } catch ( JMSException jmse ) {
                logger.error( ControlResources.getString( "buffer_cant_release_jms_rsc" ), jmse );
            }
            qSession = null;
        }
        if ( qConnection != null ) {
            try {
                qConnection.close();
            } catch ( JMSException jmse ) {
                logger.error( ControlResources.getString( "buffer_cant_release_jms_rsc" ), jmse );
            }
            qConnection = null;
        }
    }
}
