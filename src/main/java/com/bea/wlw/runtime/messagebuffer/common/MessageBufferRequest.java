package com.bea.wlw.runtime.messagebuffer.common;

import com.bea.control.MessageBufferException;
import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Method;

import org.apache.beehive.controls.api.bean.ControlBean;
import org.apache.beehive.controls.api.context.ControlContainerContext;
import org.apache.beehive.controls.api.context.ControlHandle;

import weblogic.controls.container.ContainerInfo;
import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * A MessageBufferRequest represents a control method call that is being
 * buffered for delivery via JMS. This class is serializable.
 */
public class MessageBufferRequest implements Serializable {
    private static final WlwLogger logger =
        WlwLogger.getInstance( MessageBufferRequest.class );

    /**
     * Instances travel inside a JMS ObjectMessage, so the serialized form must stay readable by
     * the receiving side.
     */
    private static final long serialVersionUID = 1L;

    // The handle of the router control through which the call was buffered.
    private ControlHandle routerControlHandle;
    private String description;

    // The handle of the target control used to make the call, serialized when
    // no nesting context was recorded. Null when the nesting context locates
    // the target.
    private byte[] targetControlHandleBytes;

    // The target control bean's nesting context - a ControlContainerContext. We save
    // this nesting context so that we can later 'find' the same (or enclosing) control
    // for making a method call. E.g., the nesting context for a Notify control during
    // an async queue request. That can be used to 'find' the same controlID on the
    // queue processing side of things.
    //
    // Note that whether a control bean is stateful or stateless, if this
    // byte[] is present, then the request was deemed invoked in a nested
    // context, and therefore, buffered.
    private byte[] targetControlBeanNestingContextBytes;

    // The control ID - what id did the targeted control bean initially
    // have when the call was submitted to the message router.
    private String targetControlId;

    // The method name - what method is targeted in this message.
    private String targetedMethodName;
    // The name of the event-set class, if any.
    private String targetedEventSetName;

    private byte[] targetedMethodArgsTypesBytes;
    private byte[] targetedMethodArgsBytes;

    private long retryDelay;

    private AuthenticatedSubject subject;

    public MessageBufferRequest( ControlBean routerCtl, ControlBean targetedControlBean, AuthenticatedSubject subject,
                                 String eventSetName, Method method, Object[] args, long retryDelay,
                                 byte[] invokingContext ) {
        String targetBeanName = targetedControlBean.getClass().getName();
        this.description =
            MessageBufferRequest.getRequestDescription( targetedControlBean, eventSetName, method );

        this.routerControlHandle = routerCtl.getControlBeanContext().getControlHandle();

        // If the targetedControlBean is stateful, then we need to capture its control
        // handle to re-find the same stateful control bean on the server side. If
        // the targetControlBeanNestingContextBytes is non-null, then we will use
        // that to re-lookup the control bean.
        this.targetControlBeanNestingContextBytes = invokingContext;

        // A stateful target records its handle bytes only when no invoking context is supplied;
        // otherwise the context alone locates it.
        if ( this.isStatefulContainer( targetedControlBean ) && targetControlBeanNestingContextBytes == null ) {
            ControlHandle handle = targetedControlBean.getControlBeanContext().getControlHandle();
            this.targetControlHandleBytes = serializeToBytes( handle, targetBeanName );
        } else {
            // See if we should be capturing bean nesting context/id so we can locate the same bean
            // on the server side.
            if ( targetControlBeanNestingContextBytes == null ) {
                // No nesting context was supplied, so fall back to the target's control handle.
                logger.warn( ControlResources.getString( "buffer_no_ccc" ) );
                // A stateless target with no nesting context is found again by its handle. With a
                // nesting context the handle bytes stay null, and getTargetControlBean uses the
                // context instead.
                ControlHandle handle =
                    targetedControlBean.getControlBeanContext().getControlHandle();
                this.targetControlHandleBytes = serializeToBytes( handle, targetBeanName );
            }
        }

        // We always need to capture this info regardless of whether the targeted control bean
        // is stateful or stateless, and regardless of whether or not we are doing a nested
        // buffered call.
        this.targetControlId = targetedControlBean.getControlID();
        this.targetedEventSetName = eventSetName;
        this.targetedMethodName = method.getName();
        // Null args or parameter types are stored as null bytes rather than as a serialized null,
        // and come back as null.
        this.targetedMethodArgsBytes = serializeToBytes( args, targetBeanName );
        this.targetedMethodArgsTypesBytes =
            serializeToBytes( method.getParameterTypes(), targetBeanName );

        this.retryDelay = retryDelay;
        this.subject = subject;
    }

    public static String getRequestDescription( ControlBean targetedControlBean,
                                                String eventSetName, Method method ) {
        // Builds "bean class.method", with the event-set name inserted when present. For example,
        // "a.Foo" with event set "Ev" and method "run" gives "a.Foo.Ev.run", or "a.Foo.run"
        // without an event set.
        String reqDesc = targetedControlBean.getClass().getName() + ".";
        if ( eventSetName != null ) {
            reqDesc += eventSetName + ".";
        }
        reqDesc += method.getName();

        return reqDesc;
    }

    /**
     * A handle that is not a ContainerInfo is treated as stateless.
     */
    private boolean isStatefulContainer( ControlBean targetedControlBean ) {
        boolean isStateful = false;
        ControlHandle handle = targetedControlBean.getControlBeanContext().getControlHandle();
        if ( handle instanceof ContainerInfo ) {
            isStateful = ( (ContainerInfo) handle ).isStateful();
        }
        return isStateful;
    }

    private byte[] serializeToBytes( Object obj, String targetBeanName )
                                                                        throws MessageBufferException {
        byte[] bytes = null;

        // A null input returns null without writing anything.
        if ( obj != null ) {
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream( baos );
                oos.writeObject( obj );

                bytes = baos.toByteArray();

                oos.reset();
                oos.close();
            } // catch the exception here so we know which object we couldn't
              // serialize
              catch ( Exception e ) {
                // The message names both the failing object and the target bean class, so the log
                // shows which value could not be serialized.
                String msg = ControlResources.getString( "buffer_cant_serialize_call", obj,
                                                         targetBeanName );
                logger.error( msg );
                throw new MessageBufferException( msg, e );
            }
        }

        return bytes;
    }

    private Object deserializeFromBytes( byte[] bytes ) throws MessageBufferException {
        Object obj = null;
        if ( bytes != null ) {
            try {
                ByteArrayInputStream bais = new ByteArrayInputStream( bytes );
                // The read goes through MessageBufferObjectInputStream rather than a plain
                // ObjectInputStream.
                MessageBufferObjectInputStream ois = new MessageBufferObjectInputStream( bais );
                obj = ois.readObject();
                ois.close();
            } catch ( Exception e ) {
                throw new MessageBufferException( ControlResources.getString( "buffer_deserialize_args_err" ),
                                                  e );
            }
        }
        return obj;
    }

    public ControlHandle getRouterControlHandle() {
        return routerControlHandle;
    }

    public ControlHandle getTargetControlHandle() {
        // Returns null when no handle bytes were recorded, which is the case when the target is
        // located through its nesting context.
        ControlHandle handle = null;

        try {
            if ( targetControlHandleBytes != null ) {
                assert ( targetControlBeanNestingContextBytes == null ) : "Buffer req should have target handle OR bean, not both!";
                handle = (ControlHandle) deserializeFromBytes( targetControlHandleBytes );
            }
        }
        // log this before exiting for the benefit of the dev-time server
        // consoles and logs
        catch ( MessageBufferException mbe ) {
            // Logged here before rethrowing, so the failure appears in the server logs even if a
            // caller swallows it.
            logger.error( ControlResources.getString( "buffer_cant_get_control_handle" ) );
            throw mbe;
        }
        return handle;
    }

    public ControlBean getTargetControlBean() {
        ControlBean controlBean = null;

        if ( targetControlBeanNestingContextBytes != null ) {
            assert ( targetControlHandleBytes == null ) : "Buffer req should have target handle OR bean, not both!";
            try {
                ControlContainerContext nestingContext =
                    (ControlContainerContext) deserializeFromBytes( targetControlBeanNestingContextBytes );
                // The bean is found again by the control ID recorded at construction. A missing
                // bean is reported as an error below, never returned as null.
                controlBean = nestingContext.getBean( targetControlId );
            }
            // log this before exiting for the benefit of the dev-time
            // server consoles and logs
            catch ( MessageBufferException mbe ) {
                logger.error( ControlResources.getString( "buffer_cant_get_control_bean" ) );
                throw mbe;
            }
            if ( controlBean == null ) {
                throw new MessageBufferException( ControlResources.getString( "buffer_deserialization_error",
                                                                              targetControlId ) );
            }
        }

        // Returns null when no nesting context was recorded.
        return controlBean;
    }

    public Method getTargetedMethod( ControlBean theBean ) {
        Method method = null;
        try {
            // Null type bytes give a null array, which getMethod treats as a method with no
            // parameters.
            Class[] argTypes = (Class[]) deserializeFromBytes( targetedMethodArgsTypesBytes );
            // With an event set, the method is resolved on the named class through the thread's
            // context class loader. getMethod also finds public inherited methods.
            if ( getTargetedEventSetName() != null ) {
                method =
                    Thread.currentThread().getContextClassLoader().loadClass( getTargetedEventSetName() ).getMethod( targetedMethodName,
                                                                                                                     argTypes );
            } else {
                // getMethod also finds the public methods a superclass bean declares.
                method = theBean.getClass().getMethod( targetedMethodName, argTypes );
            }
        } catch ( ClassNotFoundException cnfe ) {
            String msg = ControlResources.getString( "buffer_lookup_buffered_method_err" );
            throw new MessageBufferException( msg, cnfe );
        } catch ( NoSuchMethodException nsme ) {
            String msg = ControlResources.getString( "buffer_lookup_buffered_method_err" );
            throw new MessageBufferException( msg, nsme );
        }
        return method;
    }

    public void setTargetedMethodName( String targetedMethodName ) {
        this.targetedMethodName = targetedMethodName;
    }

    public Object[] getArgs() {
        // The bytes are deserialized on every call, so each call returns a new array of new
        // argument objects.
        Object[] args = (Object[]) deserializeFromBytes( targetedMethodArgsBytes );
        return args;
    }

    public String getDescription() {
        return description;
    }

    /**
     * @return the targetedEventSetName
     */
    public String getTargetedEventSetName() {
        return targetedEventSetName;
    }

    /**
     * @param targetedEventSetName
     *            the targetedEventSetName to set
     */
    public void setTargetedEventSetName( String targetedEventSetName ) {
        this.targetedEventSetName = targetedEventSetName;
    }

    /**
     * @return the subject
     */
    public AuthenticatedSubject getSubject() {
        return subject;
    }

    /**
     * @param subject
     *            the subject to set
     */
    public void setSubject( AuthenticatedSubject subject ) {
        this.subject = subject;
    }

    public long getRetryDelay() {
        return retryDelay;
    }
}
