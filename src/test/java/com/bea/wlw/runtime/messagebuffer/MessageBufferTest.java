package com.bea.wlw.runtime.messagebuffer;

import static org.junit.Assert.*;

import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.FeatureDescriptor;
import java.beans.Introspector;
import java.beans.MethodDescriptor;
import java.beans.PropertyDescriptor;
import java.io.File;
import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.beehive.controls.api.bean.ControlBean;
import org.apache.beehive.controls.api.context.ControlHandle;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bea.control.MessageBufferException;
import com.bea.wlw.runtime.interceptors.security.LoudHello;
import com.bea.wlw.runtime.messagebuffer.common.MessageBufferRequest;
import com.bea.wlw.runtime.messagebuffer.common.MessageBufferRouterControlBean;
import com.bea.wlw.util.internal.ControlResources;

import example.ExampleServer;
import example.GreeterBean;
import example.MessageBufferExample;
import weblogic.controls.container.ContainerInfo;
import weblogic.controls.container.WlsControlContainerContext;
import weblogic.wsee.jws.container.ContainerFactory;

/**
 * Runs buffered control calls through the deployed example and checks, in order, the entries the
 * example adds to RUNS. Each entry is a description and a time, and gaps of 1000 or more mark the
 * retry delay.
 */
public class MessageBufferTest
{
    /**
     * Runs once for the class. RUNS is static and shared, so a test that leaves entries unread
     * shifts what the next test takes.
     */
    @BeforeClass
    public static void deploy() throws Exception
    {
        ExampleServer.deploy(new File("example/app"));
        MessageBufferExample.deploy();
    }

    @Test
    public void bufferedCallReturnsFirstThenRunsOnceInItsConversation() throws Exception
    {
        // The buffered call answers null at once, and "returned" comes before "run 1", so the
        // caller never waits for the run.
        assertNull(ExampleServer.request("alice", "buffer-main", "deliver", "main", 0));
        assertEquals(Arrays.asList("deliver(main, 0) returned", "deliver(main, 0) run 1 in buffer-main as alice"),
                     whats(take(2)));
        // Waits 1.2 seconds for a stray second run, and none may arrive.
        assertNull("ran again", MessageBufferExample.RUNS.poll(1200, TimeUnit.MILLISECONDS));
    }

    @Test
    public void retriesComeAfterTheDelayAndTheLastFailureReachesTheHandler() throws Exception
    {
        ExampleServer.request("alice", "buffer-retry", "deliver", "retried", 2);
        ExampleServer.request("bob", "buffer-lost", "deliver", "lost", 5);
        // Nine entries: four for "retried" and five for "lost". The two conversations interleave,
        // so each is checked after filtering by its note.
        List<Map.Entry<String, Long>> runs = take(9);
        List<Map.Entry<String, Long>> retried = only("retried", runs);
        assertEquals(Arrays.asList("deliver(retried, 2) returned", "deliver(retried, 2) run 1 in buffer-retry as alice",
                                   "deliver(retried, 2) run 2 in buffer-retry as alice",
                                   "deliver(retried, 2) run 3 in buffer-retry as alice"), whats(retried));
        // Compares run 2 with run 1 and run 3 with run 2. Entry 0 is the "returned" line, which
        // has no delay before it.
        for (int i = 2; i < 4; i++)
            assertTrue(retried.get(i).getValue() - retried.get(i - 1).getValue() >= 1000);
        // With 5, all three runs fail and the failure handler follows. With 2, the third run ends
        // the sequence without it.
        assertEquals(Arrays.asList("deliver(lost, 5) returned", "deliver(lost, 5) run 1 in buffer-lost as bob",
                                   "deliver(lost, 5) run 2 in buffer-lost as bob", "deliver(lost, 5) run 3 in buffer-lost as bob",
                                   "onAsyncFailure(deliver, [lost, 5])"), whats(only("lost", runs)));
    }

    @Test
    public void bufferedCallbackReachesTheHandlerLater() throws Exception
    {
        ExampleServer.request("alice", "buffer-news", "announce", "news");
        assertEquals(Arrays.asList("announce(news) returned", "onNotice(news)"), whats(take(2)));
    }

    @Test
    public void bufferingNeedsAContainerThatSupportsIt() throws Exception
    {
        // Two handle shapes are tried: a plain ControlHandle, and one that is also a ContainerInfo
        // but answers false to every call except getControlID. Both must refuse buffering.
        for (final Class[] handleTypes : new Class[][] { { ControlHandle.class }, { ControlHandle.class, ContainerInfo.class } })
        {
            WlsControlContainerContext context = new WlsControlContainerContext()
            {
                public ControlHandle getControlHandle(ControlBean bean)
                {
                    return (ControlHandle) Proxy.newProxyInstance(getClass().getClassLoader(), handleTypes,
                        (proxy, method, args) -> method.getName().equals("getControlID") ? bean.getControlID() : false);
                }
            };
            // The context is ended in finally so no thread context is left over for later tests.
            context.beginContext();
            try
            {
                new GreeterBean(context, "greeter", null).deliver("x", 0);
                fail();
            }
            catch (MessageBufferException expected)
            {
                assertEquals(ControlResources.getString("buffer_not_supported_in_this_container", "deliver",
                                                        GreeterBean.class.getName()), expected.getMessage());
            }
            finally
            {
                context.endContext();
            }
        }
    }

    @Test
    public void aStatefulTargetBufferedWithANestingContextIsLocatedThroughTheContextAlone() throws Exception
    {
        WlsControlContainerContext context = new WlsControlContainerContext()
        {
            public ControlHandle getControlHandle(ControlBean bean)
            {
                // The handler is cast to an intersection with Serializable so the proxy handle can
                // be serialized.
                return (ControlHandle) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class[] { ControlHandle.class, ContainerInfo.class },
                    (InvocationHandler & Serializable) (proxy, method, args) -> method.getName().equals("isStateful") ? true : null);
            }
        };
        GreeterBean greeter = new GreeterBean(context, "greeter", null);
        MessageBufferRequest request = new MessageBufferRequest(new MessageBufferRouterControlBean(context, "router", null),
            greeter, null, null, GreeterBean.class.getMethod("deliver", String.class, int.class),
            new Object[] { "x", 0 }, 0, new byte[] { 1 });
        // With a stateful target and a ContainerInfo context, the request holds no handle of its
        // own.
        assertNull(request.getTargetControlHandle());
    }

    @Test
    public void bufferingIsNotAvailableWithoutTheMdb() throws Exception
    {
        // the MDB is deployed in this class loader for good, so the example runs again in a loader of its own
        String[] entries = System.getProperty("java.class.path").split(File.pathSeparator);
        // Each class-path entry becomes a URL. With the platform loader as parent, none of the
        // test's classes are shared, so the example and its MDB load afresh.
        URL[] urls = new URL[entries.length];
        for (int i = 0; i < urls.length; i++)
            urls[i] = new File(entries[i]).toURI().toURL();
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try (URLClassLoader fresh = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()))
        {
            // Set so that code looking classes up through the context loader sees the fresh
            // copies.
            Thread.currentThread().setContextClassLoader(fresh);
            Class<?> server = fresh.loadClass(ExampleServer.class.getName());
            // Called by reflection, because the fresh ExampleServer is a different class from the
            // one imported here.
            server.getMethod("deploy", File.class).invoke(null, new File("example/app"));
            server.getMethod("request", String.class, String.class, String.class, Object[].class)
                .invoke(null, "alice", "buffer-none", "deliver", new Object[] { "none", 0 });
            fail();
        }
        catch (InvocationTargetException expected)
        {
            // Compared by name, because the exception class from the fresh loader is not equal to
            // MessageBufferException here.
            assertEquals(MessageBufferException.class.getName(), expected.getCause().getClass().getName());
            assertEquals(ControlResources.getString("buffer_not_available"), expected.getCause().getMessage());
        }
        finally
        {
            // Restored even on failure, or later tests would load through the closed loader.
            Thread.currentThread().setContextClassLoader(previous);
        }
    }

    @Test
    public void beanInfoDescribesTheRouterControl() throws Exception
    {
        BeanInfo info = Introspector.getBeanInfo(MessageBufferRouterControlBean.class);
        MethodDescriptor bufferCall = Arrays.stream(info.getMethodDescriptors())
            .filter(d -> d.getName().equals("bufferCall")).findFirst().get();
        assertEquals(Arrays.asList("request", "retryCount", "retryDelay"),
                     names(bufferCall.getParameterDescriptors()));
        PropertyDescriptor implementation = Arrays.stream(info.getPropertyDescriptors())
            .filter(d -> d.getName().equals("controlImplementation")).findFirst().get();
        assertEquals("setControlImplementation", implementation.getWriteMethod().getName());
        List<String> events = new ArrayList<String>();
        for (EventSetDescriptor d : info.getEventSetDescriptors())
            events.add(d.getName() + ": " + d.getListenerType().getSimpleName() + "." + d.getListenerMethods()[0].getName()
                       + " " + d.getAddListenerMethod().getName() + " " + d.getGetListenerMethod().getName());
        // Event sets come back in no fixed order, so they are sorted before comparing.
        events.sort(null);
        assertEquals(Arrays.asList(
            "bufferedFailureCallback: BufferedFailureCallback.onFailure addBufferedFailureCallbackListener getBufferedFailureCallbackListeners",
            "bufferedInvokeCallback: BufferedInvokeCallback.onBufferedCall addBufferedInvokeCallbackListener getBufferedInvokeCallbackListeners"),
            events);
    }

    /** The next n things the example saw run. */
    private static List<Map.Entry<String, Long>> take(int n) throws InterruptedException
    {
        List<Map.Entry<String, Long>> runs = new ArrayList<Map.Entry<String, Long>>();
        while (runs.size() < n)
        {
            // Each poll waits up to 10 seconds. On timeout, the failure message lists what did
            // arrive.
            Map.Entry<String, Long> run = MessageBufferExample.RUNS.poll(10, TimeUnit.SECONDS);
            assertNotNull("only " + runs, run);
            runs.add(run);
        }
        return runs;
    }

    private static List<Map.Entry<String, Long>> only(String note, List<Map.Entry<String, Long>> runs)
    {
        List<Map.Entry<String, Long>> mine = new ArrayList<Map.Entry<String, Long>>(runs);
        // Keeps entries whose description has the note right after "(" or "[". This covers both
        // "deliver(lost, …)" and "onAsyncFailure(deliver, [lost, …])".
        mine.removeIf(run -> !run.getKey().contains("[" + note) && !run.getKey().contains("(" + note));
        return mine;
    }

    private static List<String> whats(List<Map.Entry<String, Long>> runs)
    {
        List<String> whats = new ArrayList<String>();
        // Drops the times, leaving the descriptions in order.
        runs.forEach(run -> whats.add(run.getKey()));
        return whats;
    }

    private static List<String> names(FeatureDescriptor[] descriptors)
    {
        List<String> names = new ArrayList<String>();
        for (FeatureDescriptor d : descriptors)
            names.add(d.getName());
        return names;
    }

    @Test
    public void aBufferedMethodTheExtensionsBeanInheritsRunsLaterRetriesAndFailsAsADeclaredOne() throws Exception
    {
        String uri = LoudHello.deploy(LoudHello.class);
        // Called as bob through the web-service container, in conversation buffer-loud.
        LoudHello.as("bob", () -> ContainerFactory.getContainer(uri, "buffer-loud")
            .invoke("deliver", new Object[] { "loud", 5 }, Map.of()));
        List<Map.Entry<String, Long>> runs = take(5);
        assertEquals(Arrays.asList("deliver(loud, 5) returned", "deliver(loud, 5) run 1 in buffer-loud as bob",
                                   "deliver(loud, 5) run 2 in buffer-loud as bob", "deliver(loud, 5) run 3 in buffer-loud as bob",
                                   "onAsyncFailure(deliver, [loud, 5])"), whats(runs));
        // Only the first retry gap is checked here.
        assertTrue(runs.get(2).getValue() - runs.get(1).getValue() >= 1000);
    }
}
