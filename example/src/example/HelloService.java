package example;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.beehive.controls.api.events.EventHandler;

/**
 * The example application's web service: a conversational service with one control field.
 */
public class HelloService implements Serializable
{
    private static final long serialVersionUID = 1L;

    Greeter greeter;

    /** How many greetings the service's handler received. */
    int greetings;

    public String hello(String name)
    {
        return greeter.greet(name);
    }

    @EventHandler(field = "greeter", eventSet = Greeter.Callback.class, eventName = "onGreeting")
    public String greeterOnGreeting(String greeting)
    {
        greetings++;
        if (greeting.endsWith("nobody"))
            throw new IllegalStateException("nobody to greet");
        return "service heard '" + greeting + "' (" + greetings + ")";
    }

    public void deliver(String note, int failures)
    {
        greeter.deliver(note, failures);
        MessageBufferExample.ran("deliver(" + note + ", " + failures + ") returned");
    }

    public void announce(String notice)
    {
        greeter.announce(notice);
        MessageBufferExample.ran("announce(" + notice + ") returned");
    }

    @EventHandler(field = "greeter", eventSet = Greeter.Async.class, eventName = "onNotice")
    public void greeterOnNotice(String notice)
    {
        MessageBufferExample.ran("onNotice(" + notice + ")");
    }

    @EventHandler(field = "greeter", eventSet = Greeter.Async.class, eventName = "onAsyncFailure")
    public void greeterOnAsyncFailure(String method, Object[] args)
    {
        MessageBufferExample.ran("onAsyncFailure(" + method + ", " + Arrays.toString(args) + ")");
    }
}
