/*
 * Pairs a control ID with a local EJB handle so a control's events can be delivered back through
 * the bean's local object. The constructor is package-private. sendEvent resolves the handle to an
 * EJBLocalObject on every call. It then dispatches through that object as an EventDispatcher,
 * passing this handle as the event source.
 */
package weblogic.controls.ejb;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import javax.ejb.EJBLocalObject;

import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.events.EventDispatcher;
import org.apache.beehive.controls.api.events.EventRef;

import weblogic.ejb20.interfaces.LocalHandle;

/**
 * A local EJB concrete implementation of a {@link ControlHandle}.
 *
 */
public final class LocalControlHandleImpl implements ControlHandle, Serializable {

    private final String controlID;
    private final LocalHandle handle;

    LocalControlHandleImpl(String controlID, LocalHandle handle) {
        this.controlID = controlID;
        this.handle = handle;
    }

    public String getControlID() {
        return controlID;
    }

    /**
     * Send an event by dispatching it through the local EJB object, which must be an
     * {@link EventDispatcher}.
     */
    public Object sendEvent(EventRef event, Object[] args)
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        final EJBLocalObject elo = handle.getEJBLocalObject();
        // A null local object also fails this test, and then elo.getClass() in the message below
        // throws NullPointerException instead of this IllegalArgumentException.
        if (elo instanceof EventDispatcher) {
            return ((EventDispatcher)elo).dispatchEvent(this, event, args);
        } else {
            throw new IllegalArgumentException("The EJBLocalObject class "
                                               + elo.getClass().getName()
                                               + " is being used as a Controls Event Dispatcher, but it does"
                                               + " not extend org.apache.beehive.controls.api.events.EventDispatcher");
        }
    }
}
