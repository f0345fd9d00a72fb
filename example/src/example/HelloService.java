package example;

import java.io.Serializable;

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
}
