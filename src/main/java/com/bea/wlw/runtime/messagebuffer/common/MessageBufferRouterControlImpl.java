/*
 * Implements the router control. bufferCall hands a request to a MessageBufferQueue for later
 * delivery, and the two callbacks run when that request is delivered (onBufferedCall) or has
 * failed (onFailure). Both callbacks find the target bean, either carried by the request or, when
 * none is carried, looked up by ControlID in the current thread's container context. They restore
 * or begin the bean's nesting context, act on the bean, and end that context in finally. A
 * per-thread list of request descriptions is pushed on entry and popped on exit, so
 * isInBufferedCall can report whether a description is being processed on the current thread.
 * Failures surface as MessageBufferException.
 */
package com.bea.wlw.runtime.messagebuffer.common;

import com.bea.control.MessageBufferException;
import com.bea.control.callbacks.MessageBufferFailure;
import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.beans.beancontext.BeanContext;
import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.LinkedList;

import org.apache.beehive.controls.api.bean.ControlBean;
import org.apache.beehive.controls.api.bean.ControlImplementation;
import org.apache.beehive.controls.api.bean.Threading;
import org.apache.beehive.controls.api.bean.ThreadingPolicy;
import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.context.ControlThreadContext;
import org.apache.beehive.controls.api.events.EventDispatchHelper;
import org.apache.beehive.controls.api.events.EventRef;
import org.apache.beehive.controls.api.events.EventSet;
import org.apache.beehive.controls.runtime.bean.ControlContainerContext;

import weblogic.controls.container.InvokeStateSerializable;

/**
 * Declared multi-threaded; the per-call tracking state is held in a ThreadLocal, so concurrent
 * callbacks do not share one active-method list.
 */
@ControlImplementation
@Threading(value = ThreadingPolicy.MULTI_THREADED)
public class MessageBufferRouterControlImpl
    implements MessageBufferRouterControl, MessageBufferRouterControl.BufferedInvokeCallback,
    MessageBufferRouterControl.BufferedFailureCallback,
    Serializable {

    private static final WlwLogger logger = WlwLogger
        .getInstance(MessageBufferRouterControlImpl.class);

    /**
     * Opens a fresh queue for each call and closes it in finally, even when bufferRequest throws.
     * If the queue constructor itself throws, msgBufferQueue stays null and close is skipped.
     * retryCount and retryDelay are passed through unchanged.
     */
    public void bufferCall(MessageBufferRequest request, int retryCount, long retryDelay) {

        if (logger.isDebugEnabled()) {
            logger.debug(ControlResources.getString("buffer_rtrctl_enter_buffercall", request
                .getDescription()));
        }

        MessageBufferQueue msgBufferQueue = null;

        try {
            msgBufferQueue = new MessageBufferQueue();
            msgBufferQueue.bufferRequest(request, retryCount, retryDelay);
        } finally {
            if (msgBufferQueue != null) {
                msgBufferQueue.close();
            }
        }
        if (logger.isDebugEnabled()) {
            logger.debug(ControlResources.getString("buffer_rtrctl_exit_buffercall", request
                .getDescription()));
        }
    }
    
    //Keeps track of methods currently executed (or in a recursive loop) as asynchronous buffered calls
    private static ThreadLocal activeBufferedMethods = new ThreadLocal() {
        // Each thread gets its own empty list the first time it calls get.
        protected Object initialValue() {
            return new LinkedList<String>();
        }
    };
    
    /**
     * Removes the most recent push, so pushes and pops must pair in nesting order. On an empty
     * list removeLast throws NoSuchElementException, which the callbacks' finally blocks catch and
     * log.
     */
    public static void popBufferedMethod() {
        
            LinkedList<String> activeMethods = ((LinkedList<String>) activeBufferedMethods.get());
            activeMethods.removeLast();
    }
    
    public static void pushBufferedMethod(String method) {
        LinkedList<String> activeMethods = ((LinkedList<String>) activeBufferedMethods.get());
        activeMethods.addLast(method);
    }
    
    /**
     * contains compares with equals across the whole list, so any nesting depth matches: after
     * pushes "A" then "B", isInBufferedCall("A") is true.
     */
    public static boolean isInBufferedCall(String method) {
        LinkedList<String> activeMethods = ((LinkedList<String>) activeBufferedMethods.get());
        return activeMethods.contains(method);
    }

    /**
     * The callback method for BufferedInvokeCallback used to asynchronously
     * execute buffered method.
     * <p>
     * 
     * @param request
     *                    the MessageBufferRequest that was passed to the buffered
     *                    method
     */
    public void onBufferedCall(MessageBufferRequest request) {
        if (logger.isDebugEnabled()) {
            logger.debug(ControlResources.getString("buffer_rtrctl_enter_onbufferedcall", request
                .getDescription()));
        }

        ControlContainerContext nestingContext = null;
        Object[] args = null;

        try {
            // The push sits inside the try, so the matching pop in finally runs on every exit path
            // after it.
            pushBufferedMethod(request.getDescription());
            
            //get arguments to call buffered method
            args = request.getArgs();
            //get the ControlBean on which the buffered method will be invoked
            ControlBean targetedBean = request.getTargetControlBean();
            ControlHandle targetedHandle = request.getTargetControlHandle();
            
            //if targetedBean is null, then this is a stateful request and the 
            //targeted bean is looked up by the ControlID in 
            //request.getTargetControlHandle()
            boolean stateful = (targetedBean == null);
            // On the stateful path nestingContext stays null, so no context is ended afterwards,
            // and the handle from the request is kept for dispatch.
            if (stateful) {
                ControlContainerContext context = 
                    (ControlContainerContext) ControlThreadContext.getContext();
                targetedBean = 
                    context.getBean(targetedHandle.getControlID());
            } else {
                BeanContext beanContext = targetedBean.getBeanContext();
                // Only a ControlContainerContext parent is restored; otherwise nestingContext
                // stays null and endContext is never called.
                if (beanContext != null && beanContext instanceof ControlContainerContext) {
                    //if not stateful, restore the invoke state of the nesting context
                    //or begin it when that is not possible
                    nestingContext = (ControlContainerContext) beanContext;
                    // Restoring the saved invoke state is preferred; when the context cannot do
                    // that, a new context is begun instead and a warning is logged.
                    if (nestingContext instanceof InvokeStateSerializable) {
                        ((InvokeStateSerializable) nestingContext).initializeInvokeState();
                    } else {
                        logger.warn(
                                ControlResources.getString("buffer_cant_return_to_exe_state"));
                        nestingContext.beginContext();
                    }
                }
                
                // The handle is taken from the live bean so that event dispatch targets this exact
                // instance.
                targetedHandle = targetedBean.getControlBeanContext().getControlHandle();
            }

            //get method to invoke
            Method method = request.getTargetedMethod(targetedBean);
            
            // A non-null event set name means the request recorded an event firing, so it is
            // dispatched again to the bean's listeners through the handle. Otherwise the stored
            // arguments are passed to a reflective call of the method.
            if (request.getTargetedEventSetName() != null) {
                //find and invoke related event 
                new EventDispatchHelper().dispatchEvent(targetedHandle, new EventRef(method), args);
            } else {
                //invoke buffered method
                method.invoke(targetedBean, args);
            }
            
            if (logger.isDebugEnabled()) {
                logger.debug(ControlResources.getString("buffer_rtrctl_exit_onbufferedcall", 
                        request.getDescription()));
            }
            
        } catch (MessageBufferException mbe) {
            // Rethrown as is so it is not wrapped a second time by the general catch below; this
            // catch must stay ahead of catch (Exception).
            throw mbe;
        } catch (Exception e) {
            // Every other failure is wrapped together with the request description, including
            // InvocationTargetException from method.invoke and lookup errors.
            String msg = ControlResources.getString("buffer_cant_call_buffered_method", 
                    request.getDescription());
            throw new MessageBufferException(msg, e);
        } finally {
            // The nested finally makes sure the context is ended even when pop fails. A pop
            // failure is only logged, so it does not hide an exception already in flight.
            try {
                popBufferedMethod();
            } catch (Exception e) {
                logger.warn(ControlResources.getString("buffer_unexpected_exception"), e);
            } finally {
                if (nestingContext != null) {
                    //end context
                    try {
                        // A failure while ending the context is logged and not thrown, so it
                        // cannot replace the outcome of the call.
                        nestingContext.endContext();
                    } catch (Exception e) {
                        logger.error(
                                ControlResources.getString("buffer_error_ending_control_context"), e);
                    }
                }
            }
        }
    }

	/**
	 * The callback method required to implement BufferedFailureCallback.
	 * <p>
	 * 
	 * @param request
	 *            the MessageBufferRequest that was passed to the buffered method
	 */
    public void onFailure(MessageBufferRequest request) {
        if (logger.isDebugEnabled()) {
            logger.debug(ControlResources.getString("buffer_rtrctl_enter_onfailure", request
                .getDescription()));
        }

        ControlContainerContext nestingContext = null;

        try {
            
            // Paired with popBufferedMethod in finally, exactly as in onBufferedCall.
            pushBufferedMethod(request.getDescription());
            //get the ControlBean on which the buffered method will be invoked
            ControlBean targetedBean = request.getTargetControlBean(); 
            ControlHandle targetedHandle = request.getTargetControlHandle();
            
            //if targetedBean is null, then this is a stateful request and the 
            //targeted bean is looked up by the ControlID in 
            //request.getTargetControlHandle()
            if (targetedBean == null) {
                ControlContainerContext context = 
                    (ControlContainerContext) ControlThreadContext.getContext();
                targetedBean = 
                    context.getBean(targetedHandle.getControlID());
            } else {
                BeanContext beanContext = targetedBean.getBeanContext();
                if (beanContext != null && beanContext instanceof ControlContainerContext) {
                    //restore the invoke state of the nesting context or begin it
                    nestingContext = (ControlContainerContext) beanContext;
                    if (nestingContext instanceof InvokeStateSerializable) {
                        ((InvokeStateSerializable) nestingContext).initializeInvokeState();
                    } else {
                        logger.warn(
                                ControlResources.getString("buffer_cant_return_to_exe_state"));
                        nestingContext.beginContext();
                    }
                }
                // The handle is refreshed from the live bean so the failure event reaches this
                // instance's listeners.
                targetedHandle = targetedBean.getControlBeanContext().getControlHandle();
            }
            
            //get method to invoke
            Method method = request.getTargetedMethod(targetedBean);
            
            //find the MessageBufferFailure event set interface declaring "onAsyncFailure"
            Class asyncFailureCBClass = findOnAsyncFailureCBClass(targetedBean.getControlInterface());
            
            //no callback is made if no such event set exists
            if (asyncFailureCBClass != null) {
                //get arguments used to call buffered method
                Object[] args = request.getArgs();
                //call onAsyncFailure
                Object[] callbackArgs = { method.getName(), args };
                // The failure callback receives the buffered method's name and its original
                // arguments: a buffered foo(1, "x") arrives as ("foo", [1, "x"]).
                Class[] callbackArgTypes = { String.class, Object[].class };
                
                // getMethod throws NoSuchMethodException when the event set interface lacks this
                // exact (String, Object[]) signature, and the general catch below then wraps it.
                Method callbackMethod = asyncFailureCBClass.getMethod("onAsyncFailure", callbackArgTypes);
                new EventDispatchHelper().dispatchEvent(
                        targetedHandle,
                    new EventRef(callbackMethod),
                    callbackArgs);
            }
            
            // The exit message is logged even when no failure event set was found and nothing was
            // dispatched.
            if (logger.isDebugEnabled()) {
                logger.debug(ControlResources.getString("buffer_rtrctl_exit_onfailure", request.getDescription()));
            }
        } catch (MessageBufferException mbe) {
            throw mbe;
        } catch (IllegalArgumentException iae) {
            // Gets its own message about the event set; this catch must come before catch
            // (Exception) or it would never be reached.
            String msg = ControlResources.getString("buffer_cant_call_onasync_eventset", 
                    request.getDescription());
            throw new MessageBufferException(msg, iae);
        } catch (Exception e) {
            String msg = ControlResources.getString("buffer_cant_call_onasync", request.getDescription());
            throw new MessageBufferException(msg, e);
        } finally {
            try {
                popBufferedMethod();
            } catch (Exception e) {
                logger.warn(ControlResources.getString("buffer_unexpected_exception"), e);
            } finally {
                if (nestingContext != null) {
                    try {
                        nestingContext.endContext();
                    } catch (Exception e) {
                        logger.error(
                                ControlResources.getString("buffer_error_ending_control_context"), e);
                    }
                }
            }
        }
    }
    
    /**
     * Searches depth first: it checks the interface's own nested types, then recurses into each
     * superinterface in getInterfaces order and returns the first match. For an interface A
     * extending B and C, where both B and C declare a matching set, B's set is returned. It
     * returns null when nothing in the hierarchy matches.
     */
    private Class findOnAsyncFailureCBClass(Class controlInterface) {
        Class cbClass = getOnAsyncFailureCBClass(controlInterface);
        
        if (cbClass == null) {
            //look in parent interfaces of controlInterface
            Class[] ifaces = controlInterface.getInterfaces();
            for(Class parentIFace : ifaces) {
                cbClass = (findOnAsyncFailureCBClass(parentIFace));
                if (cbClass != null) {
                    return cbClass;
                }
            }
        } else {
            return cbClass;
        }  
        
        return cbClass;
    }
    
    private Class getOnAsyncFailureCBClass(Class controlInterface) {
        Class[] declaredClasses = controlInterface.getDeclaredClasses();
        for(Class declaredClass : declaredClasses) {
            if (declaredClass.isInterface() && (MessageBufferFailure.class.isAssignableFrom(declaredClass)) 
                    && declaredClass.getAnnotation(EventSet.class) != null) {
                return declaredClass;
            }
        }
        return null;
    }
}
