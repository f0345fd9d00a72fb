/*
 * Implements JwsContext by forwarding each call to whatever JwsContext the linked
 * JwsControlContainerContext reports as current, so one service object serves successive
 * invocations. The container context comes from the constructor or, when that is null, from
 * ControlThreadContext on first use, and is then kept in _context. Every forwarded method goes
 * through getJwsContext. Each one therefore logs an error and throws IllegalStateException when
 * there is no suitable container context or no current JwsContext.
 */
package weblogic.controls.jws;

import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.security.Principal;
import java.util.Date;

import javax.xml.rpc.handler.MessageContext;

import org.apache.beehive.controls.api.context.ControlContainerContext;
import org.apache.beehive.controls.api.context.ControlThreadContext;
import org.w3c.dom.Element;

import weblogic.wsee.jws.JwsContext;
import weblogic.wsee.jws.Protocol;
import weblogic.wsee.jws.ServiceHandle;
import weblogic.wsee.jws.util.Logger;

/**
 * Implementation of {@link weblogic.wsee.jws.JwsContext} for the Controls container.
 *
 */
public class JwsContextService implements JwsContext {

    // The ControlContainerContext that this context refers to.  We must use
    // this if we have one, because only that one knows about JwsContext
    // instances that are nested.
    JwsControlContainerContext _context;

    // The logger.
    private static final WlwLogger _logger = WlwLogger.getInstance(JwsContextService.class);

    /**
     * Initialize the JwsContextService with a specific ControlContainerContext.
     * @param context The ControlContainerContext.
     */
    JwsContextService(JwsControlContainerContext context) {
        // A null context is allowed here; getControlContainerContext then fills it in from the
        // calling thread on first use.
        this._context = context;
    }

    /**
     * {@inheritDoc}
     */
    public boolean isFinished() {
        // The JwsContext is looked up again on each call rather than held, so this reads the state
        // of whichever context is current at call time.
        return getJwsContext().isFinished();
    }

    /**
     * {@inheritDoc}
     */
    public void finishConversation() {
        getJwsContext().finishConversation();
    }

    /**
     * {@inheritDoc}
     */
    public void setMaxAge(Date age) throws IllegalStateException, IllegalArgumentException {
        getJwsContext().setMaxAge(age);
    }

    /**
     * {@inheritDoc}
     */
    public void setMaxAge(String duration) throws IllegalStateException, IllegalArgumentException {
        // Any parsing and checking of the duration string is done by the current JwsContext; this
        // wrapper adds only the IllegalStateException raised when none is current.
        getJwsContext().setMaxAge(duration);
    }

    /**
     * {@inheritDoc}
     */
    public long getMaxAge() throws IllegalStateException {
        return getJwsContext().getMaxAge();
    }

    /**
     * {@inheritDoc}
     */
    public long getCurrentAge() throws IllegalStateException {
        return getJwsContext().getCurrentAge();
    }

    /**
     * {@inheritDoc}
     */
    public void resetIdleTime() throws IllegalStateException {
        getJwsContext().resetIdleTime();
    }

    /**
     * {@inheritDoc}
     */
    public void setMaxIdleTime(long idleTime) throws IllegalStateException, IllegalArgumentException {
        getJwsContext().setMaxIdleTime(idleTime);
    }

    /**
     * {@inheritDoc}
     */
    public void setMaxIdleTime(String duration) throws IllegalStateException, IllegalArgumentException {
        getJwsContext().setMaxIdleTime(duration);
    }

    /**
     * {@inheritDoc}
     */
    public long getMaxIdleTime() throws IllegalStateException {
        return getJwsContext().getMaxIdleTime();
    }

    /**
     * {@inheritDoc}
     */
    public long getCurrentIdleTime() throws IllegalStateException {
        return getJwsContext().getCurrentIdleTime();
    }

    /**
     * {@inheritDoc}
     */
    public Principal getCallerPrincipal() {
        return getJwsContext().getCallerPrincipal();
    }

    /**
     * {@inheritDoc}
     */
    public boolean isCallerInRole(String roleName) {
        return getJwsContext().isCallerInRole(roleName);
    }

    /**
     * {@inheritDoc}
     */
    public ServiceHandle getService() {
        return getJwsContext().getService();
    }

    /**
     * {@inheritDoc}
     */
    public Logger getLogger(String name) {
        return getJwsContext().getLogger(name);
    }

    /**
     * {@inheritDoc}
     */
    public Element[] getInputHeaders() {
        return getJwsContext().getInputHeaders();
    }

    /**
     * {@inheritDoc}
     */
    public void setUnderstoodInputHeaders(boolean understood) {
        getJwsContext().setUnderstoodInputHeaders(understood);
    }

    /**
     * {@inheritDoc}
     */
    public boolean getUnderstoodInputHeaders() {
        return getJwsContext().getUnderstoodInputHeaders();
    }

    /**
     * {@inheritDoc}
     */
    public void setOutputHeaders(Element[] headers) {
        getJwsContext().setOutputHeaders(headers);
    }

    /**
     * {@inheritDoc}
     */
    public Protocol getProtocol() {
        return getJwsContext().getProtocol();
    }

    /**
     * {@inheritDoc}
     */
    public MessageContext getMessageContext() {
        return getJwsContext().getMessageContext();
    }

    // Utility method to get the JwsControlContainerContext instance.
    private JwsControlContainerContext getControlContainerContext() {
        // Only a call that finds _context null does the thread lookup; once it succeeds, this
        // class never resets the field.
        if (this._context == null) {
            // Check if the container is a JwsControlContainerContext.  If so, get the JwsContext instance.
            final ControlContainerContext current = ControlThreadContext.getContext();
            // instanceof is also false when the thread has no context at all, so a null result and
            // a container context of another type get the same error.
            if (!(current instanceof JwsControlContainerContext)) {
                final String message = ControlResources.getString("jws_no_jws_ccc");
                _logger.error(message);
                throw new IllegalStateException(message);
            }
            // The cached context is reused on later calls even if the thread's current container
            // context changes afterwards.
            this._context = (JwsControlContainerContext) current;
        }
        return this._context;
    }

    // Utility method to get the JwsContext instance.
    private JwsContext getJwsContext() {
        final JwsControlContainerContext activeContext = getControlContainerContext();

        // Get the current JwsContext instance.
        final JwsContext result = activeContext.getCurrentJwsContext();
        // A container context can exist with no JwsContext active in it; failing here keeps the
        // forwarded methods from hitting a NullPointerException.
        if (result == null) {
            final String message = ControlResources.getString("jws_no_jws_context");
            _logger.error(message);
            throw new IllegalStateException(message);
        }
        return result;
    }
}
