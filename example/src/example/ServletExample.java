package example;

import java.io.IOException;
import java.io.StringWriter;
import java.util.concurrent.Callable;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import weblogic.controls.container.WlsServletBeanContext;
import weblogic.servlet.internal.HttpServletObjects;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * Does the servlet container's part for a servlet of the example's web module: each request runs
 * as its user inside a controls context begun with the request's servlet context, request and
 * response.
 */
public class ServletExample
{
    /**
     * One servlet context serves every request: application APP, context path /hello, realm
     * myrealm.
     */
    public static final WebAppServletContext CONTEXT = new WebAppServletContext(ExampleServer.APP, "/hello", "myrealm");

    /** The servlet: a client of the Greeter control. */
    public static class GreeterServlet extends HttpServlet
    {
        private static final long serialVersionUID = 1L;

        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
        {
            // Created per request, inside the controls context that serve has begun for it.
            Greeter greeter = new GreeterBean();
            response.getWriter().print(greeter.describeContainer());
            // A refused adminOnly still gives a body, with describeContainer's answer printed
            // first either way.
            try
            {
                response.getWriter().print(" admin: " + greeter.adminOnly());
            }
            catch (SecurityException e)
            {
                response.getWriter().print(" admin: refused: " + e.getMessage());
            }
        }
    }

    public static void run() throws Exception
    {
        for (String user : new String[] { "alice", "bob" })
            System.out.println("servlet " + user + ": " + request(user));
    }

    /** A GET of /hello/greeter as the user; the response body. */
    public static String request(String user) throws Exception
    {
        StringWriter body = new StringWriter();
        final ServletRequest request = HttpServletObjects.newRequest("GET", "/hello/greeter", user);
        // The response writes into body, which holds the response text once the request has been
        // served.
        final ServletResponse response = HttpServletObjects.newResponse(body);
        serve(user, CONTEXT, request, response, () -> {
            new GreeterServlet().service(request, response);
            // service returns void, so null is the Callable's result.
            return null;
        });
        return body.toString();
    }

    /** Runs the work for one request as the user, inside a controls context begun for the request. */
    public static <T> T serve(String user, ServletContext context, ServletRequest request, ServletResponse response,
                              Callable<T> work) throws Exception
    {
        // The user's subject is entered first, so the controls context begins and ends inside it.
        return EjbExample.as(user, () -> {
            WlsServletBeanContext controls = new WlsServletBeanContext();
            // Begun with this request's servlet context, request and response, so controls used in
            // work see them.
            controls.beginContext(context, request, response);
            try
            {
                return work.call();
            }
            finally
            {
                // Ended in finally, so a failing request does not leave its context on the thread.
                controls.endContext();
            }
        });
    }
}
