/*
 * Acts as the control container context for controls running inside a JWS invocation.
 * beginContext(WlMessageContext) records the JWS class name, pushes an ExecutionContext holding a
 * weak reference to the message context, and then starts the base container context. endContext
 * undoes these steps in reverse. getControlHandle, getContextPath, getControlClientClassName and
 * the message-context service all read the top of that stack. The instance can be serialized with
 * serializeState and later re-attached through initializeInvokeState, which takes the JwsContext
 * and current message from another JwsControlContainerContext already active on the thread.
 */
package weblogic.controls.jws;

import com.bea.control.callbacks.CallbackControlContainerContext;
import com.bea.control.container.ControlContainerSecurityService;
import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Stack;

import org.apache.beehive.controls.api.bean.ControlBean;
import org.apache.beehive.controls.api.context.ControlContainerContext;
import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.context.ControlThreadContext;

import weblogic.controls.container.ExtendedTransactionService;
import weblogic.controls.container.InvokeStateSerializable;
import weblogic.controls.container.WebContainerContextProvider;
import weblogic.controls.container.WebContainerContextService;
import weblogic.controls.container.WebControlContainerContext;
import weblogic.controls.container.WlsControlContainerContext;
import weblogic.wsee.jws.JwsContext;
import weblogic.wsee.message.WlMessageContext;

/**
 * The JwsControlContainerContext is the Control Container Context for controls
 * being used in JWS implementation beans (Java Web Services).
 */
public class JwsControlContainerContext
        extends WlsControlContainerContext
        implements WebControlContainerContext, InvokeStateSerializable, CallbackControlContainerContext, ControlContainerSecurityService {
    // stack of the current execution contexts. If it is empty,
    // this most likely means that you are not running within a jws.
    private transient Stack<ExecutionContext> _contextStack;
    /**
     * Supplied at construction and replaced in initializeInvokeState by the JwsContext of the
     * context active on the thread; getCurrentJwsContext returns it to the security service.
     */
    private JwsContext jwsContext;

    /**
     * Cached callback context path. getContextPath stores whatever the message property holds, so
     * while that property is null the value is looked up again on each call.
     */
    private String _contextPath = null;

    /**
     * True from a beginContext(WlMessageContext) until the matching endContext, and endContext
     * does nothing while it is false. The field is not transient, so its value is kept in the
     * bytes written by serializeState and decides whether initializeInvokeState acts.
     */
    private boolean _begun = false;

    /**
     * Set on each beginContext(WlMessageContext), cleared by the no-argument beginContext, and
     * otherwise derived lazily in getControlClientClassName.
     */
    private String _jwsClientClassName = null;
    /**
     * Holds no state of its own; each call looks up the context bound to the current thread rather
     * than this instance.
     */
    private ControlContainerSecurityService ccss = new JwsControlContainerSecurityService();

    private static final WlwLogger _logger =
            WlwLogger.getInstance( JwsControlContainerContext.class );

    public JwsControlContainerContext( JwsContext jwsContext ) {
        this.jwsContext = jwsContext;
    }

    protected void configureServices() {
        super.configureServices();

        // One provider instance answers all three service classes, and it returns null unless the
        // requesting BeanContextServices is a JwsControlContainerContext.
        JwsServiceProvider provider = new JwsServiceProvider();
        addService( WlMessageContext.class, provider );
        addService( JwsContext.class, provider );
        addService( ExtendedTransactionService.class, provider );

        // Provide the WebControlContainerContextService
        WebContainerContextProvider wccProvider = new WebContainerContextProvider();
        addService( WebContainerContextService.class, wccProvider );
    }

    /**
     * Override beginContext() so that it will fail when called programmatically
     * since jwsClientClassName does not get initialized from this call.
     */
    public void beginContext() {
        // Always fails. Without a WlMessageContext there is no JWS class name or message to push,
        // so the name is cleared and IllegalStateException is thrown instead of starting a
        // context.
        String message = ControlResources.getString( "jws_no_msg_ctx" );
        _jwsClientClassName = null;
        _logger.error( message );
        throw new IllegalStateException( message );

    }

    /**
     * When we pass through being a receiver within the JWS pipeline, we
     * need to establish ourselves as the ControlContainerContext.
     *
     * @param context the WlMessageContext from which we are about to be invoked
     */
    public void beginContext( WlMessageContext context ) {

        // The JWS class is reached through the dispatcher, port and endpoint; if any link is
        // missing the call fails here, before anything is pushed or begun.
        _jwsClientClassName = context.getDispatcher().getWsPort().getEndpoint().getJwsClass().getName();
        if ( _logger.isDebugEnabled() ) {
            String message = ControlResources.getString( "jws_ccc_begin_context",
                                                         _jwsClientClassName,
                                                         Integer.valueOf( hashCode() ) );
            _logger.debug( message );
        }
        // The execution context is pushed before super.beginContext, so services resolved while
        // the base context starts already see the current message.
        pushContext( new ExecutionContext( context, _jwsClientClassName ) );
        super.beginContext();
        _begun = true;
    }

    /**
     * Ends the context begun by beginContext(WlMessageContext), if any.
     */
    public void endContext() {
        if ( _begun ) {
            if ( _logger.isDebugEnabled() ) {
                String message = ControlResources.getString( "jws_ccc_end_context",
                                                             Integer.valueOf( hashCode() ) );
                _logger.debug( message );
            }
            // Reverses beginContext: the base context is ended first, then the execution context
            // is popped and the flag is cleared. A second endContext call is therefore a no-op.
            super.endContext();
            popContext();
            _begun = false;
        }
    }

    /**
     * When the proxy for a control is transmitted through the pipeline, this
     * method is called in order to generate the callback implementation which
     * will be invoked when events are fired on the control instance.
     *
     * @param bean the control for which a control handle is being requested
     * @return a ControlHandle which will normally have the target service's
     *         URL as the endpoint during transmission. This ensures that the
     *         response to the callback is properly routed to the service where
     *         the control originated.
     */
    public ControlHandle getControlHandle( ControlBean bean ) {
        // Returns null and logs a warning when the stack is empty or when the weakly held message
        // context has already been collected.
        ExecutionContext context = peekContext();
        if ( context != null && context.getMessageContext() != null ) {
            WlMessageContext wlmc = context.getMessageContext();
            String contextPath = (String) wlmc.getProperty( JwsControlHandle.CONTROL_CALLBACK_CONTEXT_PATH );
            String conversationId = (String) wlmc.getProperty( "weblogic.wsee.conversation.ConversationId" );
            String uri = getServiceUri( wlmc );
            JwsControlHandle ch = new JwsControlHandle( bean.getControlID(), uri, conversationId );
            if ( contextPath != null ) {
                ch.setContextPath( contextPath );
                if ( _logger.isDebugEnabled() ) {
                    String message = ControlResources.getString( "jws_ccc_ch_contextpath", contextPath );
                    _logger.debug( message );
                }
            }
            // Only String-valued message properties are copied into the handle. For example, a
            // property "a" mapped to "x" is kept, while one mapped to an Integer is dropped.
            // JwsControlHandle.sendEvent later replays these entries into its local request.
            Hashtable<String, Object> additionalProps = new Hashtable<String,Object>();
            Iterator iter = wlmc.getPropertyNames();
            while ( iter.hasNext() ) {
                String key = (String) iter.next();
                Object value = wlmc.getProperty( key );
                if ( value instanceof String ) {
                    additionalProps.put( key, wlmc.getProperty( key ) );
                }
            }

            ch.setMessageContextState( additionalProps );
            return ch;
        } else {
            if ( _logger.isWarnEnabled() ) {
                String message = ControlResources.getString( "jws_ccc_not_jwscall" );
                _logger.warn( message );
            }
        }
        return null;
    }

    private String getServiceUri( WlMessageContext wlmc ) {
        // The transport's service URI wins, and the CONTROL_CALLBACK_SERVICE_URI message property
        // is used only when the transport reports null. The JwsControlHandle constructor then adds
        // a leading slash when one is missing.
        String uri = wlmc.getDispatcher().getConnection().getTransport().getServiceURI();
        if ( uri == null ) {
            uri = (String) wlmc.getProperty( JwsControlHandle.CONTROL_CALLBACK_SERVICE_URI );
            if ( _logger.isDebugEnabled() ) {
                String message = ControlResources.getString( "jws_ccc_uri", uri );
                _logger.debug( message );
            }
        }
        return uri;
    }

    WlMessageContext getCurrentMessageContext() {
        // Null when the stack is empty or its message context has been collected;
        // JwsMessageContextService turns that null into an IllegalStateException.
        return peekContext() == null ? null : peekContext().getMessageContext();
    }

    JwsContext getCurrentJwsContext() {
        return jwsContext;
    }

    public String getContextPath() {
        if ( _contextPath == null ) {
            ExecutionContext context = peekContext();
            if ( context == null || context.getMessageContext() == null ) {
                if ( _logger.isWarnEnabled() ) {
                    String message = ControlResources.getString( "jws_ccc_not_jwscall" );
                    _logger.warn( message );
                }
                return null;
            }
            WlMessageContext wlmc = context.getMessageContext();
            _contextPath = (String) wlmc.getProperty( JwsControlHandle.CONTROL_CALLBACK_CONTEXT_PATH );
        }

        return _contextPath;
    }

    public byte[] serializeState() {
        // Resources held by the base context are released before the whole object is written. The
        // context stack is transient, so it is not in the bytes, and getContextStack recreates an
        // empty one after reading.
        super.releaseResources();
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream( baos );
            oos.writeObject( this );
            byte[] bytes = baos.toByteArray();
            oos.reset();
            oos.close();
            return bytes;
        } catch ( IOException e ) {
            String message = ControlResources.getString( "wls_ccc_unable_serialize_state" );
            _logger.error( message, e );
            throw new RuntimeException( message, e );
        }
    }

    public void initializeInvokeState() throws IllegalStateException {
        // Requires the thread's current context to be another JwsControlContainerContext with a
        // non-empty stack, and throws IllegalStateException when the context is of any other kind.
        if ( _begun ) {
            ControlContainerContext ccc = ControlThreadContext.getContext();
            if ( !( ccc instanceof JwsControlContainerContext ) ) {
                String message = ControlResources.getString( "jws_no_jws_ccc" );
                _logger.error( message );
                throw new IllegalStateException( message );
            }
            JwsControlContainerContext containingContext = (JwsControlContainerContext) ccc;
            jwsContext = containingContext.jwsContext;
            // The containing context's top entry is copied as a new entry with the same message
            // and JWS class name. This instance then becomes the thread's current context through
            // ControlThreadContext.beginContext.
            ExecutionContext containingExeContext = containingContext.peekContext();
            WlMessageContext msgContext = containingExeContext.getMessageContext();
            String containingJwsClassName = containingExeContext.getJWSClassName();
            pushContext( new ExecutionContext( msgContext, containingJwsClassName ) );
            ControlThreadContext.beginContext( this );
        }
    }

    /**
     * All stack access goes through these methods, which are synchronized on this instance. The
     * stack is created lazily because the transient field is null after deserialization.
     */
    private synchronized void pushContext( ExecutionContext context ) {
        getContextStack().push( context );
    }

    private synchronized void popContext() {
        // Popping an empty stack throws EmptyStackException; endContext only calls this while
        // _begun is set.
        getContextStack().pop();
    }

    private synchronized ExecutionContext peekContext() {
        return getContextStack().isEmpty() ? null : getContextStack().peek();
    }

    private synchronized Stack<ExecutionContext> getContextStack() {
        if ( _contextStack == null ) {
            _contextStack = new Stack<ExecutionContext>();
        }
        return _contextStack;
    }

    //=================== Inner Classes ==============================

    private static class ExecutionContext {
        private ExecutionContext( WlMessageContext wlmc, String jwsClassName ) {
            // The message context is held weakly, so getMessageContext returns null once nothing
            // else references it, and every caller checks for that.
            _ctxRef = new WeakReference<WlMessageContext>( wlmc );
            _jwsClass = jwsClassName;
        }

        public WlMessageContext getMessageContext() {
            return _ctxRef.get();
        }

        public String getJWSClassName() {
            return _jwsClass;
        }

        private WeakReference<WlMessageContext> _ctxRef;
        private String _jwsClass;
    }

    public String getControlClientClassName() {
        if ( _jwsClientClassName == null ) {
            ExecutionContext context = peekContext();
            if ( context == null || context.getMessageContext() == null ) {
                if ( _logger.isWarnEnabled() ) {
                    String message = ControlResources.getString( "jws_ccc_not_jwscall" );
                    _logger.warn( message );
                }
                return null;
            }
            WlMessageContext wlmc = context.getMessageContext();
            // Cached after the first successful lookup; beginContext(WlMessageContext) overwrites
            // it and the no-argument beginContext clears it.
            _jwsClientClassName = wlmc.getDispatcher().getWsPort().getEndpoint().getJwsClass().getName();
        }
        return _jwsClientClassName;
    }

    public boolean isCallerInRole(String roleName) {
        return ccss.isCallerInRole(roleName);
    }

    public Principal getCallerPrincipal() {
        return ccss.getCallerPrincipal();
    }
}
