package example;

import org.apache.beehive.controls.api.bean.ControlInterface;
import org.apache.beehive.controls.api.events.EventSet;

import com.bea.control.annotations.Security;

/**
 * The example application's own control: it greets, and reports what its container told it.
 */
@ControlInterface
public interface Greeter
{
    @EventSet(unicast = true)
    public interface Callback
    {
        /** Raised through the control's handle; the client's answer comes back. */
        String onGreeting(String greeting);
    }

    /** Greets the caller and describes the services the control saw. */
    String greet(String name);

    /** Describes the caller and the request as the control's EJB or servlet container context reports them. */
    String describeContainer();

    /** Runs for callers in role admin only. */
    @Security(rolesAllowed = "admin")
    String adminOnly();
}
