package com.bea.wlw.runtime.messagebuffer.common;

import org.apache.beehive.controls.api.bean.ControlInterface;
import org.apache.beehive.controls.api.events.EventSet;

/**
 * 
 * Method calls made on this control may be buffered in the event of a
 * destination failure.
 * 
 */
@ControlInterface()
public interface MessageBufferRouterControl {

    /**
     * Callback invoked when a call has been buffered.
     */
    @EventSet()
    public interface BufferedInvokeCallback {
        /**
         * This method will be invoked if a method call has been buffered.
         */
        void onBufferedCall( MessageBufferRequest request );
    }

    /**
     * This is the second event set, raised when delivery of a buffered call fails.
     * BufferedInvokeCallback is raised when a call is buffered. Listeners receive the same
     * MessageBufferRequest that was passed to bufferCall, so they can read its description or
     * retry it.
     */
    @EventSet
    public interface BufferedFailureCallback {
        /*
         * This method is invoked if delivery of the buffered call fails.
         */
        void onFailure( MessageBufferRequest request );
    }

    /**
     * Buffers the method call described by the given request.
     * 
     * @param request
     *            The {@link MessageBufferRequest} containing the method to call
     * @param retryCount
     *            The number of times to retry delivery to a destination before
     *            declaring failure
     * @param retryDelay
     *            The duration of time to wait between delivery attempts
     */
    public void bufferCall( MessageBufferRequest request, int retryCount, long retryDelay );

}
