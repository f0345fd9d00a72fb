package com.bea.wlw.runtime.messagebuffer.interceptor;

import com.bea.control.MessageBufferException;
import com.bea.control.annotations.MessageBuffer;
import com.bea.wlw.runtime.core.util.Duration;
import com.bea.wlw.runtime.interceptors.security.ControlSecurity;
import com.bea.wlw.runtime.messagebuffer.common.MessageBufferRequest;
import com.bea.wlw.runtime.messagebuffer.common.MessageBufferRouterControl;
import com.bea.wlw.runtime.messagebuffer.common.MessageBufferRouterControlImpl;
import com.bea.wlw.runtime.messagebuffer.mdb.MessageBufferMDB;
import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.io.Serializable;
import java.lang.reflect.Method;

import org.apache.beehive.controls.api.bean.ControlBean;
import org.apache.beehive.controls.api.bean.Controls;
import org.apache.beehive.controls.api.context.ControlBeanContext;
import org.apache.beehive.controls.api.context.ControlContainerContext;
import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.context.ControlThreadContext;
import org.apache.beehive.controls.spi.svc.Interceptor;
import org.apache.beehive.controls.spi.svc.InterceptorPivotException;

import weblogic.controls.container.ContainerInfo;
import weblogic.controls.container.InvokeStateSerializable;

/**
 * This is the Message Buffer interceptor, which is used to intercept
 * method calls to <code>MessageBuffer</code> controls, and
 * send them to the <code>MessageBufferRouterControl</code>
 * so that they can be buffered.
 */
public class MessageBufferInterceptorImpl
        extends ControlSecurity
        implements Serializable, Interceptor
{
    private static final WlwLogger logger = WlwLogger.getInstance(MessageBufferInterceptorImpl.class);

    private MessageBufferRouterControl routerControl;

    private static final String BUFFERING_CALLBACK_CONTROL_ID = "WLW_RT[MSG_BUF_ROUTER_CONTROL]";

    //--------------------------------------------------------------------------
    /**
     * Construct the interceptor, and lookup the MessageBufferRouterControl.
     */
    public MessageBufferInterceptorImpl()
    {
        // With no thread context the router control stays null, and any later buffered call fails
        // when bufferCall reaches it.
        ControlContainerContext ctx = ControlThreadContext.getContext();
        try
        {
            // Create the MDB router control.
            if (ctx != null)
            {
                // The router is looked up by a fixed control ID first, so all interceptors in one
                // container context share a single router bean.
                this.routerControl = (MessageBufferRouterControl)
                        ctx.getBean(BUFFERING_CALLBACK_CONTROL_ID);

                if (this.routerControl == null)
                {
                    // The router is created by class name through the context class loader, so a
                    // missing bean class surfaces as ClassNotFoundException.
                    this.routerControl = (MessageBufferRouterControl)
                        Controls.instantiate(Thread.currentThread().getContextClassLoader(),
                            "com.bea.wlw.runtime.messagebuffer.common.MessageBufferRouterControlBean",
                            null, ctx, BUFFERING_CALLBACK_CONTROL_ID);
                }
            }
        }
        catch (ClassNotFoundException cnfe)
        {
            String msg = ControlResources.getString("buffer_cant_create_router_control");
            // A missing router class is rethrown unchecked, so constructing the interceptor fails
            // rather than leaving a half-built instance.
            throw new MessageBufferException(msg, cnfe);
        }
    }

    //--------------------------------------------------------------------------
    // Interceptor methods.
    //--------------------------------------------------------------------------
    /**
     * Interception point for normal method calls to Message Buffer methods.
     */
    public void preInvoke(ControlBean targetCB, Method m, Object[] args)
            throws InterceptorPivotException {

        try {
            // The router replays a buffered call through the same bean, so this check stops the
            // replay from being buffered again in a loop.
            if (MessageBufferRouterControlImpl.isInBufferedCall(MessageBufferRequest.getRequestDescription(targetCB, null, m))) {
                // If we're already in the router control, this is
                // being called because we're actually retrying a buffered
                // method call. Just return so that the method gets called
                // normally (i.e., unbuffered).
                return;
            }

            // This assumes every intercepted method carries MessageBuffer; a method without it
            // would throw NullPointerException here, and the catch below would rethrow it.
            MessageBuffer mb = m.getAnnotation(MessageBuffer.class);
            if (mb.enable() == false) {
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug(ControlResources.getString("buffer_intercepted_call_to_buffer", targetCB.getClass().getName() + "." + m.getName()));
            }

            // When buffering succeeds, control falls through to the pivot exception, so the real
            // method is never run on this thread.
            bufferCall(targetCB, null, m, mb, args);
        } catch (Exception e) {
            logger.error(ControlResources.getString("buffer_error_buffering_call", targetCB.getClass().getName() + "." + m.getName()), e);
            // Runtime failures propagate to the caller, while checked exceptions are only logged
            // and the call is still reported as buffered.
            if (e instanceof RuntimeException) {
                throw (RuntimeException)e;
            }
        }

        // Throw the InterceptorPivotException in order to return without
        // actually invoking the method.
        // Note: this is not an error/exception case!
        throw new InterceptorPivotException(getClass().getName(), "Method call has been buffered.");
    }

    /**
     * Interception point for normal method calls to Message Buffer methods.
     */
    public void postInvoke(ControlBean targetCB, Method m, Object[] args,
                           Object retval, Throwable t) {
        // do nothing.
    }

    //--------------------------------------------------------------------------
    /**
     * Interception point for callback events.
     */
    public void preEvent(ControlBean targetCB, Class eventSet, Method m,
                         Object[] args) throws InterceptorPivotException {

        try {
            // The event-set name goes into the request description, so a callback is told apart
            // from a plain method call with the same name.
            if (MessageBufferRouterControlImpl.isInBufferedCall(MessageBufferRequest.getRequestDescription(targetCB, eventSet.getName(), m))) {
                // If we're already in the router control, this is
                // being called because we're actually retrying a buffered
                // method call. Just return so that the method gets called
                // normally (i.e., unbuffered).
                return;
            }

            // As in preInvoke, the annotation must be present, or the resulting
            // NullPointerException is rethrown.
            MessageBuffer mb = m.getAnnotation(MessageBuffer.class);
            if (mb.enable() == false) {
                return;
            }

            if (logger.isDebugEnabled()) {
                logger.debug(ControlResources.getString("buffer_intercepted_callback_to_buffer", targetCB.getClass().getName() + "." + eventSet.getName() + "." + m.getName()));
            }

            // Unlike preInvoke, the event-set name is passed so the router can redeliver the event
            // to the right callback interface.
            bufferCall(targetCB, eventSet.getName(), m, mb, args);
        } catch (Exception e) {
            logger.error(ControlResources.getString("buffer_error_buffering_call", targetCB.getClass().getName() + "." + eventSet.getName() + "." + m.getName()), e);

            if (e instanceof RuntimeException) {
                throw (RuntimeException) e;
            }
        }

        // Throw the InterceptorPivotException in order to return without
        // actually invoking the method.
        // Note: this is not an error/exception case!
        throw new InterceptorPivotException(getClass().getName(), "Method call has been buffered.");
    }

    /**
     * Interception point for callback events.
     */
    public void postEvent(ControlBean targetCB, Class eventSet, Method m,
                          Object[] args, Object retVal, Throwable t) {
        // do nothing.
    }

    //--------------------------------------------------------------------------
    // Helper methods
    //--------------------------------------------------------------------------
    /**
     * Buffer a method call by creating a MessageBufferRequest for it, and then
     * delegating to the MessageBufferRouterControl.
     *
     * @param targetCB
     * @param eventSetName null if this is a regular control method
     * @param m Method onto which we'll apply the <code>MessageBuffer</code> annotation.
     * @param mb
     * @param args
     */
    private void bufferCall(ControlBean targetCB, String eventSetName, Method m, MessageBuffer mb, Object[] args)
    {
        // Containers that cannot buffer fail here, before any state is serialized or a request is
        // queued.
        verifyBufferingIsAllowed(targetCB, m.getName(), targetCB.getClass().getName());

        // State is taken from the router's context, not the target's, and is null whenever the
        // container is stateful.
        byte[] invokeState = getInvokeStateAsBytes(((ControlBean)routerControl).getControlBeanContext());
        // The retry delay is turned into whole seconds once and used both in the request and in
        // the router call, so the two cannot disagree.
        long retryDelay = (new Duration(mb.retryDelay())).convertToSeconds(null);
        MessageBufferRequest request =
                new MessageBufferRequest((ControlBean) routerControl,
                        targetCB,
                        getCurrentSubject(),
                        eventSetName,
                        m,
                        args,
                        retryDelay,
                        invokeState);

        // The retry count goes to the router unchanged; this class sets no limit on it.
        routerControl.bufferCall(request, mb.retryCount(), retryDelay);
    }

    //--------------------------------------------------------------------------
    protected void verifyBufferingIsAllowed(ControlBean targetCB, String operationName, String controlName)
    {
        // ensure that we have a ContainerInfo and that container supports buffering
        ControlHandle handle = targetCB.getControlBeanContext().getControlHandle();
        // A handle that is null or not a ContainerInfo is treated the same as a container that
        // does not support buffering.
        if ((handle != null) &&
            (handle instanceof ContainerInfo) &&
            ((ContainerInfo)handle).isBufferingSupported())
        {
            // Buffering is only available if the message buffer MDB has been deployed.
            if (!MessageBufferMDB.isDeployed())
            {
                String msg = ControlResources.getString("buffer_not_available");
                logger.fatal(msg);
                throw new MessageBufferException(msg);
            }
        }
        else
        {
            String msg = ControlResources.getString("buffer_not_supported_in_this_container",
                    operationName, controlName);
            throw new MessageBufferException(msg);
        }
    }

    //--------------------------------------------------------------------------
    protected byte[] getInvokeStateAsBytes(ControlBeanContext cbc)
    {
        byte[] invokeState = null;

        // if this control's container is not stateful, then we will need to serialize
        // the state attached to the context in order to replicate its state for this call
        ControlHandle handle = cbc.getControlHandle();
        // Stateful containers and handles that are not ContainerInfo yield null, since the
        // replayed call needs no copied state there.
        if ((handle != null) && (handle instanceof ContainerInfo))
        {
            boolean isStatefulInvocation = ((ContainerInfo)handle).isStateful();
            if (!isStatefulInvocation)
            {
                ControlContainerContext containerContext = ControlThreadContext.getContext();
                // When the context cannot serialize its state, the call is still buffered without
                // state and only a warning is logged.
                if (containerContext instanceof InvokeStateSerializable)
                {
                    // serialize any state here
                    invokeState = ((InvokeStateSerializable)containerContext).serializeState();
                }
                else
                {
                    if (logger.isWarnEnabled())
                    {
                        logger.warn(ControlResources.getString("buffer_call_no_state"));
                    }
                }
            }
        }

        return invokeState;
    }

}
