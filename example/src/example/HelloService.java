package example;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.beehive.controls.api.events.EventHandler;

import com.bea.control.TimerControl;

/**
 * The example application's web service: a conversational service with control fields.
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

    @TimerControl.TimerSettings(timeout = "2 s")
    TimerControl timer;

    /** 10 s in the source; the module's annotation overrides make it 3 s. */
    @TimerControl.TimerSettings(timeout = "10 s")
    TimerControl reminder;

    /** The timeout events received, as "field payload". */
    List<String> timeouts = new ArrayList<String>();

    /** Sets the payload (unless null) of the timer field named and starts it. */
    public String startTimer(String field, String payload)
    {
        if (payload != null)
            timer(field).setPayload(payload);
        timer(field).start();
        return timerState(field);
    }

    public void stopTimer(String field)
    {
        timer(field).stop();
    }

    /** Changes the settings through the deprecated setters, and the date; null or 0 leaves one alone. */
    public void configureTimer(String field, String timeout, long repeatsEverySeconds, long timeoutAtMillis)
    {
        if (timeout != null)
            timer(field).setTimeout(timeout);
        if (repeatsEverySeconds > 0)
            timer(field).setRepeatsEvery(repeatsEverySeconds);
        if (timeoutAtMillis > 0)
            timer(field).setTimeoutAt(new Date(timeoutAtMillis));
    }

    public String timerState(String field)
    {
        TimerControl t = timer(field);
        return "running=" + t.isRunning() + " timeout=" + t.getTimeout() + " repeatsEvery=" + t.getRepeatsEvery();
    }

    public List<String> timeouts()
    {
        return new ArrayList<String>(timeouts);
    }

    private TimerControl timer(String field)
    {
        return "reminder".equals(field) ? reminder : timer;
    }

    @EventHandler(field = "timer", eventSet = TimerControl.Callback.class, eventName = "onTimeout")
    public void timerOnTimeout(long millis, Serializable payload)
    {
        timeouts.add("timer " + payload);
    }

    @EventHandler(field = "reminder", eventSet = TimerControl.Callback.class, eventName = "onTimeout")
    public void reminderOnTimeout(long millis, Serializable payload)
    {
        timeouts.add("reminder " + payload);
    }
}
