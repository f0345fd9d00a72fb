package example;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBContext;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.beehive.controls.api.bean.ControlImplementation;
import org.apache.beehive.controls.api.context.Context;
import org.apache.beehive.controls.api.context.ControlBeanContext;
import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.events.EventRef;

import com.bea.control.RetryException;
import com.bea.control.util.SecurityHelper;

import weblogic.controls.container.WebContainerContextService;
import weblogic.controls.jws.JwsControlHandle;
import weblogic.wsee.jws.JwsContext;
import weblogic.wsee.message.WlMessageContext;

/**
 * Serializable, so the control's state, _deliveries included, goes with it when the control is
 * serialized.
 */
@ControlImplementation
public class GreeterImpl implements Greeter, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Set by the controls runtime; every method here reaches its services and handle through it.
     */
    @Context
    ControlBeanContext _context;

    public String greet(String name)
    {
        // greet uses all three services without null checks, so it works only where the container
        // provides each of them.
        JwsContext jws = _context.getService(JwsContext.class, null);
        WlMessageContext message = _context.getService(WlMessageContext.class, null);
        WebContainerContextService web = _context.getService(WebContainerContextService.class, null);
        JwsControlHandle handle = (JwsControlHandle) _context.getControlHandle();
        String answer;
        try
        {
            // The greeting goes out through the control's handle to its client; the returned
            // string is the client's answer.
            answer = (String) handle.sendEvent(new EventRef(Callback.class.getMethod("onGreeting", String.class)),
                                               new Object[] { "hello " + name });
        }
        catch (Exception e)
        {
            // A failed event becomes part of the answer instead of failing greet.
            answer = e.getClass().getSimpleName() + ": " + e.getCause().getMessage();
        }
        return "caller=" + jws.getCallerPrincipal().getName() + " admin=" + jws.isCallerInRole("admin")
            + " helper=" + SecurityHelper.getCallerPrincipal().getName() + "/" + SecurityHelper.isCallerInRole("admin")
            + " client=" + message.getProperty("example.client") + " contextPath=" + web.getContextPath()
            + " handle=" + handle.getServiceURI() + "#" + handle.getConversationID() + " answer=" + answer;
    }

    public void required(String failure) throws Exception { TransactionExample.see(failure); }
    public void requiresNew(String failure) throws Exception { TransactionExample.see(failure); }
    public void mandatory(String failure) throws Exception { TransactionExample.see(failure); }
    public void never(String failure) throws Exception { TransactionExample.see(failure); }
    public void notSupported(String failure) throws Exception { TransactionExample.see(failure); }
    public void supports(String failure) throws Exception { TransactionExample.see(failure); }

    public String adminOnly() { return "admin only"; }
    public String asOperator() { return SecurityHelper.getCallerPrincipal().getName(); }
    public String asPrincipal() { return SecurityHelper.getCallerPrincipal().getName(); }

    public String describeContainer()
    {
        EJBContext ejb = _context.getService(EJBContext.class, null);
        if (ejb != null)
            return "ejb caller=" + ejb.getCallerPrincipal().getName()
                + " handle=" + _context.getControlHandle().getClass().getSimpleName();
        // Without an EJB context the control is taken to run in a servlet, and the request and the
        // servlet context must both be there.
        HttpServletRequest request = (HttpServletRequest) _context.getService(ServletRequest.class, null);
        return "servlet caller=" + request.getRemoteUser() + " uri=" + request.getRequestURI()
            + " contextPath=" + _context.getService(ServletContext.class, null).getContextPath();
    }

    /** How often deliver ran, per note. */
    private final Map<String, Integer> _deliveries = new HashMap<String, Integer>();

    public void deliver(String note, int failures)
    {
        // Counts runs per note: the first call stores 1, and each later one adds 1.
        int run = _deliveries.merge(note, 1, Integer::sum);
        MessageBufferExample.ran("deliver(" + note + ", " + failures + ") run " + run + " in "
            + ((JwsControlHandle) _context.getControlHandle()).getConversationID() + " as "
            + _context.getService(JwsContext.class, null).getCallerPrincipal().getName());
        // With failures 1: run 1 asks for a retry, and run 2 returns normally.
        if (run <= failures)
            throw new RetryException(note + " failed " + run + " times");
    }

    public void announce(String notice)
    {
        try
        {
            _context.getControlHandle().sendEvent(new EventRef(Async.class.getMethod("onNotice", String.class)),
                                                  new Object[] { notice });
        }
        catch (Exception e)
        {
            // announce declares no checked exceptions, so failures of the method lookup and of
            // sendEvent are wrapped.
            throw new IllegalStateException(e);
        }
    }
}
