/*
 * Pairs a control ID with a remote EJB Handle so a control's events can be delivered back through
 * the bean's EJBObject. sendEvent resolves the handle on every call and dispatches through the
 * object as an EventDispatcherRemote, passing this handle as the event source.
 */
package weblogic.controls.ejb;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import javax.ejb.EJBObject;
import javax.ejb.Handle;

import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.events.EventDispatcherRemote;
import org.apache.beehive.controls.api.events.EventRef;

/**
 * A remote EJB concrete implementation of a {@link ControlHandle}.
 *
 */
public final class RemoteControlHandleImpl implements ControlHandle, Serializable {

    private final String controlID;
    private final Handle handle;

    RemoteControlHandleImpl(String controlID, Handle handle) {
        this.controlID = controlID;
        this.handle = handle;
    }

    public String getControlID() {
        return controlID;
    }

    /**
     * Send an event by dispatching it through the remote EJB object, which must be an
     * {@link EventDispatcherRemote}.  Remote failures are wrapped in an InvocationTargetException.
     */
    public Object sendEvent(EventRef event, Object[] args)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        try {
            final EJBObject eo = handle.getEJBObject();
            if (eo instanceof EventDispatcherRemote) {
                return ((EventDispatcherRemote) eo).dispatchEvent(this, event, args);
            } else {
                // The message names the remote interface taken from the home's metadata, which
                // takes further remote calls that can also throw RemoteException.
                throw new IllegalArgumentException("The EJBObject class "
                        + eo.getEJBHome().getEJBMetaData().getRemoteInterfaceClass().getName()
                        + " is being used as a Controls Event Dispatcher, but it does"
                        + " not extend org.apache.beehive.controls.api.events.EventDispatcherRemote");
            }
        } catch (RemoteException e) {
            // A RemoteException from resolving the handle, dispatching or building the message is
            // wrapped as the cause here. The IllegalArgumentException thrown above is not a
            // RemoteException, so it passes through unwrapped.
            throw new InvocationTargetException(e);
        }
    }
}
