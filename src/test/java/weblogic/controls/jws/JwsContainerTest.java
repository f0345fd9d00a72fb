package weblogic.controls.jws;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.lang.reflect.InvocationTargetException;

import org.apache.beehive.controls.api.context.ControlThreadContext;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bea.wlw.util.internal.ControlResources;

import example.ExampleServer;
import example.HelloService;
import weblogic.wsee.connection.Connection;
import weblogic.wsee.connection.transport.ServerTransport;
import weblogic.wsee.jws.container.Container;
import weblogic.wsee.jws.container.ContainerFactory;
import weblogic.wsee.message.soap.SoapMessageContext;
import weblogic.wsee.ws.WsEndpoint;
import weblogic.wsee.ws.WsPort;
import weblogic.wsee.ws.dispatch.Dispatcher;

public class JwsContainerTest
{
    @BeforeClass
    public static void deploy()
    {
        ExampleServer.deploy(new File("example/app"));
    }

    @Test
    public void controlSeesTheRequestThroughItsContainerContext() throws Exception
    {
        // One line holds everything the control saw. The handle is the service URI plus "#" and
        // the conversation id.
        String seen = (String) ExampleServer.request("alice", "jws-1", "hello", "world");
        assertEquals("caller=alice admin=true helper=alice/true client=example server contextPath=/hello"
                     + " handle=/hello/HelloService#jws-1 answer=service heard 'hello world' (1)", seen);
        // Same conversation, new request: caller and admin follow the current request, not the
        // first one.
        assertTrue(((String) ExampleServer.request("bob", "jws-1", "hello", "again")).contains("caller=bob admin=false"));
    }

    @Test
    public void handlerFailureComesBackAsInvocationTargetException() throws Exception
    {
        String seen = (String) ExampleServer.request("alice", "jws-2", "hello", "nobody");
        // A handler that throws is seen by the service as an InvocationTargetException carrying
        // the handler's message.
        assertTrue(seen, seen.endsWith("answer=" + InvocationTargetException.class.getSimpleName() + ": nobody to greet"));
    }

    @Test
    public void handleKeepsOneLeadingSlash()
    {
        // A missing slash is added and surrounding spaces are trimmed. Two leading slashes are
        // refused.
        assertEquals("/svc", new JwsControlHandle("c", "svc", null).getServiceURI());
        assertEquals("/svc", new JwsControlHandle("c", " /svc ", "x").getServiceURI());
        try
        {
            new JwsControlHandle("c", "//svc", null);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
            assertTrue(expected.getMessage().contains("2 leading slashes"));
        }
    }

    @Test
    public void beginContextNeedsAMessageContext() throws Exception
    {
        Container container = ContainerFactory.getContainer(ExampleServer.HELLO_URI, "jws-3");
        try
        {
            // A container with no current message makes beginContext throw.
            new JwsControlContainerContext(container).beginContext();
            fail();
        }
        catch (IllegalStateException expected)
        {
            assertEquals(ControlResources.getString("jws_no_msg_ctx"), expected.getMessage());
        }
    }

    @Test
    public void invokeStateRoundTrip() throws Exception
    {
        Container container = ContainerFactory.getContainer(ExampleServer.HELLO_URI, "jws-4");
        ControlListener listener = new ControlListener(container);
        SoapMessageContext message = new SoapMessageContext();
        // The dispatcher ties the message to HelloService at HELLO_URI, which
        // getControlClientClassName reports below.
        message.setDispatcher(new Dispatcher(new WsPort(new WsEndpoint(HelloService.class)),
                                             new Connection(new ServerTransport(ExampleServer.HELLO_URI))));
        listener.preInvoke(message);
        try
        {
            // Round trip through Java serialization. After initializeInvokeState, the copy is the
            // thread's context and points again at the current message and container.
            byte[] state = listener.getControlContainerContext().serializeState();
            JwsControlContainerContext copy = (JwsControlContainerContext)
                new ObjectInputStream(new ByteArrayInputStream(state)).readObject();
            copy.initializeInvokeState();
            assertSame(copy, ControlThreadContext.getContext());
            assertSame(message, copy.getCurrentMessageContext());
            assertSame(container, copy.getCurrentJwsContext());
            assertEquals(HelloService.class.getName(), copy.getControlClientClassName());
            assertNotNull(copy.getBean("greeter"));
            // The copy's context is ended before postInvoke. postInvoke runs in finally, so the
            // thread is cleared even when an assertion fails.
            copy.endContext();
        }
        finally
        {
            listener.postInvoke();
        }
        assertNull(ControlThreadContext.getContext());
    }
}
