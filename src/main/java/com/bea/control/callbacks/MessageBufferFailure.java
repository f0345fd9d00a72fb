package com.bea.control.callbacks;

import org.apache.beehive.controls.api.events.EventSet;

/**
 * Event interface that is triggered when an async invocation passing through the
 * message buffering interceptor results in a failure.
 *
 * @see org.apache.beehive.controls.api.events.EventSet
 */
@EventSet
public interface MessageBufferFailure
{
    /**
     * Callback for an asynchronous invocation failure.
     *
     * @param method      the name of the method called.
     * @param args        the arguments passed to the call.
     */
    public void onAsyncFailure(String method, Object[] args);
}
