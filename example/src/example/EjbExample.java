package example;

import java.util.concurrent.Callable;

import javax.ejb.EnterpriseBean;
import javax.ejb.SessionBean;

import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.events.EventRef;

import weblogic.controls.ejb.ControlInterceptorImpl;
import weblogic.ejb.container.internal.SessionContextImpl;
import weblogic.security.service.InMemoryRealm;
import weblogic.security.service.SecurityServiceManager;

/**
 * Does the EJB container's part for the example's session bean: instruments a bean instance,
 * gives it its session context, then calls it as two users and sends an event through its
 * control's handle.
 */
public class EjbExample
{
    public static void run() throws Exception
    {
        GreeterSession.Local bean = create(false);
        // Only alice is mapped to admin, so bob's adminOnly call is the one expected to end in a
        // SecurityException.
        for (String user : new String[] { "alice", "bob" })
        {
            System.out.println("ejb " + user + ": " + as(user, bean::hello));
            try
            {
                System.out.println("ejb " + user + " admin: " + as(user, bean::adminOnly));
            }
            catch (SecurityException e)
            {
                System.out.println("ejb " + user + " admin: refused: " + e.getMessage());
            }
        }
        System.out.println("ejb event: " + sendGreeting(bean.greeterHandle(), "hello bean"));
    }

    /** A session bean instance as the container makes it, with a remote object too if asked; its local object. */
    public static GreeterSession.Local create(boolean remote) throws Exception
    {
        // Instrumented first, so the views and the session context below belong to the
        // instrumented instance, not the raw bean.
        EnterpriseBean bean = new ControlInterceptorImpl().instrumentBean(new GreeterSessionBean());
        SessionContextImpl context = new SessionContextImpl(ExampleServer.APP, null, null);
        // With remote false no remote interface is passed, so only the local view is set up.
        context.setViews(bean, GreeterSession.Local.class, remote ? GreeterSession.Remote.class : null);
        ((SessionBean) bean).setSessionContext(context);
        return (GreeterSession.Local) context.getEJBLocalObject();
    }

    /** Runs a call to the bean as the user. */
    public static <T> T as(String user, Callable<T> call) throws Exception
    {
        // Popped in finally, so the user's subject is gone again after the call whether it returns
        // or throws.
        SecurityServiceManager.pushSubject(ExampleServer.KERNEL, InMemoryRealm.authenticate(user));
        try
        {
            return call.call();
        }
        finally
        {
            SecurityServiceManager.popSubject(ExampleServer.KERNEL);
        }
    }

    /** Raises the control's onGreeting event through its handle, as a later callback would. */
    public static Object sendGreeting(ControlHandle handle, String greeting) throws Exception
    {
        return handle.sendEvent(new EventRef(Greeter.Callback.class.getMethod("onGreeting", String.class)),
                                new Object[] { greeting });
    }
}
