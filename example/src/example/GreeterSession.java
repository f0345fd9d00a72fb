package example;

import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;

import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.events.EventDispatcher;
import org.apache.beehive.controls.api.events.EventDispatcherRemote;

/**
 * The business methods of the example's session bean, and its local and remote interfaces.
 */
public interface GreeterSession extends EventDispatcher
{
    String hello();

    String adminOnly();

    ControlHandle greeterHandle();

    public interface Local extends EJBLocalObject, GreeterSession
    {
    }

    /**
     * Extends EventDispatcherRemote rather than GreeterSession, so remote clients get event
     * dispatch but not the business methods.
     */
    public interface Remote extends EJBObject, EventDispatcherRemote
    {
    }
}
