package weblogic.controls.ejb;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.Arrays;

import javax.ejb.EnterpriseBean;
import javax.ejb.EntityBean;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.context.ControlThreadContext;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bea.wlw.util.internal.ControlResources;

import example.EjbExample;
import example.ExampleServer;
import example.Greeter;
import example.GreeterSession;
import example.GreeterSessionBean;
import weblogic.ejb.container.interfaces.EJBProxyBean;
import weblogic.ejb.container.internal.SessionContextImpl;

public class EjbContainerTest
{
    @BeforeClass
    public static void deploy()
    {
        ExampleServer.deploy(new File("example/app"));
    }

    @Test
    public void businessMethodRunsItsControlInTheBeansContext() throws Exception
    {
        // The control runs as the bean's caller and is reached through a local handle.
        assertEquals("ejb caller=alice handle=LocalControlHandleImpl", EjbExample.as("alice", EjbExample.create(false)::hello));
        // Nothing is left on the thread after the business method returns.
        assertNull(ControlThreadContext.getContext());
    }

    @Test
    public void eventThroughTheHandleReachesTheBeansHandler() throws Exception
    {
        // create(false) gives a local handle and create(true) a remote one. Events sent through
        // either reach the session bean's handler.
        ControlHandle local = EjbExample.create(false).greeterHandle();
        assertTrue(local instanceof LocalControlHandleImpl);
        assertEquals("session bean heard 'hi'", EjbExample.sendGreeting(local, "hi"));
        ControlHandle remote = EjbExample.create(true).greeterHandle();
        assertTrue(remote instanceof RemoteControlHandleImpl);
        assertEquals("greeter", remote.getControlID());
        assertEquals("session bean heard 'there'", EjbExample.sendGreeting(remote, "there"));
    }

    @Test
    public void securedControlMethodChecksTheCaller() throws Exception
    {
        GreeterSession.Local bean = EjbExample.create(false);
        assertEquals("admin only", EjbExample.as("alice", bean::adminOnly));
        try
        {
            // bob is refused with a SecurityException carrying the control security message.
            EjbExample.as("bob", bean::adminOnly);
            fail();
        }
        catch (SecurityException expected)
        {
            assertEquals(ControlResources.getString("crtl_sec_method_violation", "bob", "adminOnly", Greeter.class.getName()),
                         expected.getMessage());
        }
    }

    @Test
    public void instrumentedBeanRules() throws Exception
    {
        // instrumentBean returns a wrapper that still implements Probe, so the calls below go
        // through it.
        EnterpriseBean bean = new ControlInterceptorImpl().instrumentBean(new ProbeBean());
        Probe probe = (Probe) bean;
        // Before setSessionContext, the call runs with no controls context.
        assertNull("no controls context before the EJB context is set", probe.context(false));
        ((SessionBean) bean).setSessionContext(new SessionContextImpl("example", null, null));
        assertTrue(probe.context(false) instanceof EJBBeanContext);
        try
        {
            // A checked exception from the bean comes back unwrapped, with its own message.
            probe.context(true);
            fail();
        }
        catch (IOException expected)
        {
            assertEquals("probe failed", expected.getMessage());
        }
        // The context is ended even when the call throws.
        assertNull(ControlThreadContext.getContext());

        // Entity beans are returned as they are, not wrapped.
        EntityBean entity = (EntityBean) Proxy.newProxyInstance(getClass().getClassLoader(),
                                                                new Class[] { EntityBean.class }, (p, m, a) -> null);
        assertSame(entity, new ControlInterceptorImpl().instrumentBean(entity));
    }

    public interface Probe
    {
        Object context(boolean fail) throws IOException;
    }

    /**
     * Reports the controls context that is current while its method runs, or throws when asked to.
     */
    public static class ProbeBean implements SessionBean, Probe
    {
        public Object context(boolean fail) throws IOException
        {
            if (fail)
                throw new IOException("probe failed");
            return ControlThreadContext.getContext();
        }

        public void setSessionContext(SessionContext context) { }

        public void ejbRemove() { }

        public void ejbActivate() { }

        public void ejbPassivate() { }
    }

    @Test
    public void beanWhoseSuperclassAlsoImplementsSessionBeanListsEachInterfaceOnce() throws Exception
    {
        EnterpriseBean bean = new ControlInterceptorImpl().instrumentBean(new DupGreeterBean());
        // SessionBean is declared by both DupGreeterBean and GreeterSessionBean, but must appear
        // only once, after EJBProxyBean.
        assertEquals(Arrays.asList(EJBProxyBean.class, SessionBean.class, GreeterSession.class),
                     Arrays.asList(bean.getClass().getInterfaces()));
        SessionContextImpl context = new SessionContextImpl("example", null, null);
        context.setViews(bean, GreeterSession.Local.class, null);
        ((SessionBean) bean).setSessionContext(context);
        GreeterSession.Local local = (GreeterSession.Local) context.getEJBLocalObject();
        assertEquals("ejb caller=alice handle=LocalControlHandleImpl", EjbExample.as("alice", local::hello));
        assertNull(ControlThreadContext.getContext());
    }

    /**
     * Adds nothing but a second declaration of SessionBean.
     */
    public static class DupGreeterBean extends GreeterSessionBean implements SessionBean
    {
    }
}
