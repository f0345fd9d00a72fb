package weblogic.controls.container;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Proxy;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.bean.ControlBean;
import org.apache.beehive.controls.api.context.ControlThreadContext;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bea.wlw.runtime.interceptors.security.WlsServletContainerSecurityInterceptorImpl;
import com.bea.wlw.util.internal.ControlResources;

import example.ExampleServer;
import example.Greeter;
import example.GreeterBean;
import example.ServletExample;
import weblogic.security.service.ContextHandler;
import weblogic.servlet.internal.HttpServletObjects;

public class ServletContainerTest
{
    /**
     * Shared so the handler test can check that the very same objects come back.
     */
    private static final HttpServletRequest REQUEST = HttpServletObjects.newRequest("GET", "/hello/x", "alice");
    private static final HttpServletResponse RESPONSE = HttpServletObjects.newResponse(new StringWriter());

    @BeforeClass
    public static void deploy()
    {
        ExampleServer.deploy(new File("example/app"));
    }

    @Test
    public void requestRunsItsControlsInTheServletContext() throws Exception
    {
        // alice may call adminOnly. bob is refused with the control security message naming him,
        // the method and the Greeter interface.
        assertEquals("servlet caller=alice uri=/hello/greeter contextPath=/hello admin: admin only",
                     ServletExample.request("alice"));
        assertEquals("servlet caller=bob uri=/hello/greeter contextPath=/hello admin: refused: "
                     + ControlResources.getString("crtl_sec_method_violation", "bob", "adminOnly", Greeter.class.getName()),
                     ServletExample.request("bob"));
        // The servlet request leaves no controls context on the thread.
        assertNull(ControlThreadContext.getContext());
    }

    @Test
    public void securityContextHandlerCarriesTheHttpRequestAndResponse() throws Exception
    {
        ContextHandler handler = ServletExample.serve("alice", ServletExample.CONTEXT, REQUEST, RESPONSE, () -> {
            GreeterBean greeter = new GreeterBean();
            assertEquals("admin only", greeter.adminOnly());
            // The subclass reaches the protected getContextHandler from outside its package.
            return new WlsServletContainerSecurityInterceptorImpl() {
                ContextHandler of(ControlBean cb) { return getContextHandler(cb, new Object[0]); }
            }.of(greeter);
        });
        // The handler must carry the request and response objects themselves, not equal copies.
        assertSame(REQUEST, handler.getValue("com.bea.contextelement.servlet.HttpServletRequest"));
        assertSame(RESPONSE, handler.getValue("com.bea.contextelement.servlet.HttpServletResponse"));
    }

    @Test
    public void securityCheckNeedsAnHttpRequestAndTheServersServletContext() throws Exception
    {
        // The proxy request is a ServletRequest but not an HttpServletRequest, and the proxy
        // context is not the server's own.
        assertFails("Cannot obtain http-servlet-request", ServletExample.CONTEXT, proxy(ServletRequest.class));
        assertFails("Cannot obtain servlet-response context", proxy(ServletContext.class), REQUEST);
    }

    private static void assertFails(String message, ServletContext context, ServletRequest request) throws Exception
    {
        try
        {
            ServletExample.serve("alice", context, request, RESPONSE, () -> new GreeterBean().adminOnly());
            fail();
        }
        catch (ControlException expected)
        {
            assertEquals(message, expected.getMessage());
        }
    }

    private static <T> T proxy(Class<T> type)
    {
        // Every method of the proxy returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (p, m, a) -> null));
    }
}
