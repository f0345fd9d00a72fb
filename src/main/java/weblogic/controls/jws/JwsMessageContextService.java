/*
 * Stands in for a WlMessageContext handed to controls as a service. It forwards every accessor and
 * mutator to the message context on top of the JwsControlContainerContext's execution stack at the
 * time of each call. Nothing but the container context is kept, so the same service object follows
 * whichever message is current. When built with a null container context, the first call binds to
 * the JwsControlContainerContext on the current thread.
 */
package weblogic.controls.jws;

import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.util.Iterator;

import org.apache.beehive.controls.api.context.ControlContainerContext;
import org.apache.beehive.controls.api.context.ControlThreadContext;

import weblogic.wsee.message.MsgHeaders;
import weblogic.wsee.message.WlMessageContext;
import weblogic.wsee.ws.dispatch.Dispatcher;

/**
 * This impl class will allow controls to access message-specific properties
 * from the JWS
 *
 * @see weblogic.wsee.message.WlMessageContext
 */
class JwsMessageContextService extends WlMessageContext {
    /**
     * Transient, so it is null after deserialization, and getControlContainerContext then resolves
     * it again from the thread.
     */
    private transient JwsControlContainerContext _context;

    private static final WlwLogger logger =
      WlwLogger.getInstance( JwsMessageContextService.class );

    JwsMessageContextService( JwsControlContainerContext context ) {
        _context = context;
    }

    public Dispatcher getDispatcher() {
        return getMessageContext().getDispatcher();
    }

    /**
     * Ignored; the dispatcher always comes from the current message context.
     */
    public void setDispatcher( Dispatcher dispatcher ) { }

    public Throwable getFault() {
        return getMessageContext().getFault();
    }

    public void setFault( Throwable th ) {
        getMessageContext().setFault( th );
    }

    public boolean hasFault() {
        return getMessageContext().hasFault();
    }

    public MsgHeaders getHeaders() {
        return getMessageContext().getHeaders();
    }

    public void setHeaders( MsgHeaders headers ) {
        getMessageContext().setHeaders( headers );
    }

    public void setProperty( String key, Object value ) {
        getMessageContext().setProperty( key, value );
    }

    public Object getProperty( String key ) {
        return getMessageContext().getProperty( key );
    }

    public void removeProperty( String key ) {
        getMessageContext().removeProperty( key );
    }

    public boolean containsProperty( String key ) {
        return getMessageContext().containsProperty( key );
    }

    public Iterator getPropertyNames() {
        return getMessageContext().getPropertyNames();
    }

    private JwsControlContainerContext getControlContainerContext() {
        if ( _context == null ) {
            // Throws IllegalStateException when the thread's context is not a
            // JwsControlContainerContext; once found, the context is kept for later calls.
            ControlContainerContext current = ControlThreadContext.getContext();
            if ( ! ( current instanceof JwsControlContainerContext ) ) {
                String message = ControlResources.getString( "jws_mcs_no_ccc" );
                logger.error( message );
                throw new IllegalStateException( message );
            }
            _context = (JwsControlContainerContext) current;
        }
        return _context;
    }

    private WlMessageContext getMessageContext() {
        // Throws IllegalStateException instead of returning null when no JWS message is in
        // progress or its weakly held context is gone, so every delegating method fails the same
        // way.
        WlMessageContext result = getControlContainerContext().getCurrentMessageContext();
        if ( result == null ) {
            String message = ControlResources.getString( "jws_mcs_no_mc" );
            logger.error( message );
            throw new IllegalStateException( message );
        }
        return result;
    }
}
