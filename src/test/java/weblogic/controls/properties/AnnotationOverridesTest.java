package weblogic.controls.properties;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.AnnotatedElement;
import java.nio.charset.StandardCharsets;

import org.apache.beehive.controls.api.properties.PropertyKey;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bea.control.TimerControl;
import com.bea.control.TimerControlBean;

import example.ExampleServer;
import example.HelloService;
import weblogic.controls.jws.ControlListener;
import weblogic.controls.jws.JwsControlContainerContext;
import weblogic.j2ee.descriptor.wl.AnnotationOverridesBean;
import weblogic.metadata.management.AnnotationOverridesFinder;
import weblogic.wsee.jws.container.ContainerFactory;

public class AnnotationOverridesTest
{
    /**
     * Runtime retention keeps the source values visible to reflection; with the default class
     * retention getAnnotation would return null.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface Greeting
    {
        String text() default "hi";
    }

    @Greeting(text = "class")
    static class Greeter
    {
        @Greeting(text = "greet")
        public void greet() { }

        @Greeting(text = "wave")
        public void wave() { }
    }

    static class Child extends Greeter { }

    @BeforeClass
    public static void deploy()
    {
        ExampleServer.deploy(new File("example/app"));
    }

    /**
     * Runs after every test, so a test that publishes overrides of its own, directly or through
     * read(), is always followed by publishing the example app's again.
     */
    @After
    public void publishExampleOverrides()
    {
        ExampleServer.publishOverrides(new File("example/app"));
    }

    @Test
    public void moduleOverrideIsWhatTheTimerReads() throws Exception
    {
        assertEquals("running=true timeout=3 repeatsEvery=PT0S",
                     ExampleServer.request("alice", "ao-1", "startTimer", "reminder", "r"));
        ExampleServer.request("alice", "ao-1", "stopTimer", "reminder");
    }

    @Test
    public void newVersionIsReadAtTheNextResourceAcquisition() throws Exception
    {
        // Before the new version the reminder field reports timeout=-1; the overrides published
        // next make the timer started afterwards report 1.
        assertTrue(((String) ExampleServer.request("alice", "ao-2", "timerState", "reminder")).contains("timeout=-1"));
        // The second argument is the application-scoped set; null publishes module overrides only.
        AnnotationOverridesFinder.setAnnotationOverrides(
            overrides(annotated(HelloService.class, field("reminder", timerSettings("timeout", "1 s")))), null);
        assertEquals("running=true timeout=1 repeatsEvery=PT0S",
                     ExampleServer.request("alice", "ao-2", "startTimer", "reminder", "r"));
        ExampleServer.request("alice", "ao-2", "stopTimer", "reminder");
    }

    @Test
    public void appScopedIsPreferredAndMissingMembersKeepTheSource() throws Exception
    {
        AnnotatedElement timer = HelloService.class.getDeclaredField("timer");
        AnnotationOverridesBean module = overrides(annotated(HelloService.class,
            field("timer", timerSettings("repeatsEvery", "4 s"))));
        AnnotationOverridesBean app = overrides(annotated(HelloService.class,
            field("timer", timerSettings("timeout", "5 s", "repeatsEvery", "6 s"))));
        // The app set wins where it names a member: timeout 5 s with no module set, and
        // repeatsEvery 6 s over the module's 4 s.
        assertEquals("5 s", read(timer, null, app, TimerControl.TimerSettings.class, "timeout"));
        assertEquals("6 s", read(timer, module, app, TimerControl.TimerSettings.class, "repeatsEvery"));
        // With no app set, the module set lacks timeout, so the source value 2 s stays, while its
        // repeatsEvery 4 s applies.
        assertEquals("2 s", read(timer, module, null, TimerControl.TimerSettings.class, "timeout"));
        assertEquals("4 s", read(timer, module, null, TimerControl.TimerSettings.class, "repeatsEvery"));
        // Neither set names the reminder field, so its source timeout 10 s is read.
        assertEquals("10 s", read(HelloService.class.getDeclaredField("reminder"), module, app,
                                  TimerControl.TimerSettings.class, "timeout"));
    }

    @Test
    public void methodAndClassOverridesApplyToThemOnly() throws Exception
    {
        // One class-level Greeting override plus one for method greet only; wave is not named, so
        // it keeps its source text.
        AnnotationOverridesBean module = overrides(annotated(Greeter.class, annotation(Greeting.class, "text", "CLASS")
            + "<method><method-name>greet</method-name>" + annotation(Greeting.class, "text", "GREET") + "</method>"));
        assertEquals("CLASS", read(Greeter.class, module, null, Greeting.class, "text"));
        assertEquals("GREET", read(Greeter.class.getMethod("greet"), module, null, Greeting.class, "text"));
        assertEquals("wave", read(Greeter.class.getMethod("wave"), module, null, Greeting.class, "text"));
        assertNull(read(Child.class, module, null, Greeting.class, "text"));
    }

    @Test
    public void aPropertyMapReadsThePublishedOverridesAfterSerialization() throws Exception
    {
        AnnotationOverridesFinder.setAnnotationOverrides(
            overrides(annotated(HelloService.class, field("timer", timerSettings("timeout", "7 s")))), null);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream flushes its buffered data before toByteArray is taken; without it the
        // copy could be incomplete.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes))
        {
            out.writeObject(new WlwPropertyMap(HelloService.class.getDeclaredField("timer")));
        }
        // The map is copied through serialization after the 7 s overrides were published and must
        // still give 7 s.
        WlwPropertyMap map = (WlwPropertyMap) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("7 s", map.getProperty(new PropertyKey(TimerControl.TimerSettings.class, "timeout")));
    }

    /** The value read from the cache of the given overrides, checked against reading the published ones. */
    private static Object read(AnnotatedElement element, AnnotationOverridesBean module, AnnotationOverridesBean app,
                               Class<?> propertySet, String member)
    {
        PropertyKey key = new PropertyKey(propertySet, member);
        CachedPropertyMap cached = new CachedPropertyMap(element, module, app);
        cached.setReadFromCache(true);
        Object value = cached.getProperty(key);
        // Leaves these overrides published for the rest of the calling test.
        AnnotationOverridesFinder.setAnnotationOverrides(module, app);
        assertEquals(value, new CachedPropertyMap(element, null, null).getProperty(key));
        return value;
    }

    private static AnnotationOverridesBean overrides(String classes) throws Exception
    {
        String xml = "<annotation-overrides>" + classes + "</annotation-overrides>";
        return ExampleServer.readOverrides(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    private static String annotated(Class<?> type, String content)
    {
        return "<annotated-class><annotated-class-name>" + type.getName() + "</annotated-class-name>" + content
            + "</annotated-class>";
    }

    private static String field(String name, String annotations)
    {
        return "<field><field-name>" + name + "</field-name>" + annotations + "</field>";
    }

    private static String timerSettings(String... membersAndValues)
    {
        return annotation(TimerControl.TimerSettings.class, membersAndValues);
    }

    private static String annotation(Class<?> type, String... membersAndValues)
    {
        StringBuilder xml = new StringBuilder("<annotation><annotation-class-name>" + type.getName() + "</annotation-class-name>");
        // Arguments alternate member name and value; an odd count throws
        // ArrayIndexOutOfBoundsException at the last name.
        for (int i = 0; i < membersAndValues.length; i += 2)
            xml.append("<member><member-name>" + membersAndValues[i] + "</member-name><member-value>"
                       + membersAndValues[i + 1] + "</member-value></member>");
        return xml.append("</annotation>").toString();
    }

    @Test
    public void aNewVersionReplacesWhatTheBeansOfAConversationHold() throws Exception
    {
        // Module set: reminder 3 s, timer 4 s; app set: reminder 5 s. The app value wins for
        // reminder, the module value applies to timer.
        AnnotationOverridesFinder.setAnnotationOverrides(overrides(annotated(HelloService.class,
            field("reminder", timerSettings("timeout", "3 s")) + field("timer", timerSettings("timeout", "4 s")))),
            overrides(annotated(HelloService.class, field("reminder", timerSettings("timeout", "5 s")))));
        assertEquals("running=true timeout=5 repeatsEvery=PT0S", startAndStop("ao-3", "reminder"));
        assertEquals("running=true timeout=4 repeatsEvery=PT0S", startAndStop("ao-3", "timer"));
        // The new version drops the app set and the timer override, keeping reminder at 3 s.
        AnnotationOverridesFinder.setAnnotationOverrides(
            overrides(annotated(HelloService.class, field("reminder", timerSettings("timeout", "3 s")))), null);
        // a bean made in the conversation's context for the reminder field, as a client's control fields are
        JwsControlContainerContext context =
            new ControlListener(ContainerFactory.getContainer(ExampleServer.HELLO_URI, "ao-3")).getControlContainerContext();
        // A bean built after the new version was published must see 3 s from its first resource
        // acquisition.
        TimerControlBean late = new TimerControlBean(context, "late", null);
        context.getBeanAnnotationMap(late, HelloService.class.getDeclaredField("reminder"));
        assertFalse(late.isRunning()); // the bean's resource acquisition
        assertEquals("3 s", late.getTimerSettingTimeout());
        assertEquals("running=true timeout=3 repeatsEvery=PT0S", startAndStop("ao-3", "reminder"));
        // With no override left for timer, the beans of ao-3 fall back to the source value 2 s
        // instead of keeping 4 s.
        assertEquals("running=true timeout=2 repeatsEvery=PT0S", startAndStop("ao-3", "timer"));
    }

    /** The timer state the started timer field reports; the timer is then stopped. */
    private static Object startAndStop(String conversation, String field) throws Exception
    {
        Object state = ExampleServer.request("alice", conversation, "startTimer", field, "r");
        ExampleServer.request("alice", conversation, "stopTimer", field);
        return state;
    }
}
