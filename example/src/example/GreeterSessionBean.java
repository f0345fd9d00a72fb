package example;

import java.lang.reflect.InvocationTargetException;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.beehive.controls.api.bean.ControlBean;
import org.apache.beehive.controls.api.bean.Controls;
import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.context.ControlThreadContext;
import org.apache.beehive.controls.api.events.EventHandler;
import org.apache.beehive.controls.api.events.EventRef;

/**
 * The example application's session bean: it uses the Greeter control, and events sent through
 * the control's handle come back to it through its EJB object.
 */
public class GreeterSessionBean implements SessionBean, GreeterSession
{
    private static final long serialVersionUID = 1L;

    Greeter greeter;

    /** Runs inside the bean's controls context, so the control joins it. */
    public void setSessionContext(SessionContext context)
    {
        try
        {
            // Passing this lets the controls library set up the bean's control fields, such as
            // greeter, before any business method reads them.
            Controls.initializeClient(null, this, null);
        }
        catch (ClassNotFoundException e)
        {
            // ClassNotFoundException is checked and setSessionContext declares none, so it leaves
            // wrapped in an EJBException.
            throw new EJBException(e);
        }
    }

    public String hello()
    {
        return greeter.describeContainer();
    }

    public String adminOnly()
    {
        return greeter.adminOnly();
    }

    public ControlHandle greeterHandle()
    {
        // The cast holds only while greeter is a control bean; events sent through this handle
        // come back to this bean.
        return ((ControlBean) greeter).getControlBeanContext().getControlHandle();
    }

    /** Events arriving through the bean's objects go to its controls context. */
    public Object dispatchEvent(ControlHandle handle, EventRef event, Object[] args)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
        // Uses the context current on this thread, so it must run while the bean's controls
        // context is active.
        return ControlThreadContext.getContext().dispatchEvent(handle, event, args);
    }

    @EventHandler(field = "greeter", eventSet = Greeter.Callback.class, eventName = "onGreeting")
    public String greeterOnGreeting(String greeting)
    {
        return "session bean heard '" + greeting + "'";
    }

    public void ejbRemove() { }

    public void ejbActivate() { }

    public void ejbPassivate() { }
}
