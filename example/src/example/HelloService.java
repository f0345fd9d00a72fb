package example;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.beehive.controls.api.events.EventHandler;

import com.bea.control.ExternalCallbackTarget;
import com.bea.control.TimerControl;
import com.bea.control.util.SecurityHelper;

/**
 * The example application's web service: a conversational service with control fields.
 */
public class HelloService implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Roles that may send external callbacks through this field; a handler whose CallbackSecurity
     * names no roles gets these.
     */
    @ExternalCallbackTarget.CallbackSecurity(rolesAllowed = "operator")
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
        // Counted before the check, so a refused "nobody" greeting still raises the count shown by
        // later greetings.
        greetings++;
        // Any greeting ending in "nobody", such as "hello nobody", makes the handler throw instead
        // of answering.
        if (greeting.endsWith("nobody"))
            throw new IllegalStateException("nobody to greet");
        return "service heard '" + greeting + "' (" + greetings + ")";
    }

    // Transactions: the greeter's method of each attribute, as a client calls it.
    public void required(String failure) throws Exception { greeter.required(failure); }
    public void requiresNew(String failure) throws Exception { greeter.requiresNew(failure); }
    public void mandatory(String failure) throws Exception { greeter.mandatory(failure); }
    public void never(String failure) throws Exception { greeter.never(failure); }
    public void notSupported(String failure) throws Exception { greeter.notSupported(failure); }
    public void supports(String failure) throws Exception { greeter.supports(failure); }

    // Security: the subject the greeter's method ran as, then the caller's subject after it.
    public String adminOnly() { return greeter.adminOnly() + ", then " + SecurityHelper.getCallerPrincipal().getName(); }
    /**
     * The caller's principal is read after the greeter returns, so the output shows whether the
     * greeter's subject stayed in effect.
     */
    public String asOperator() { return greeter.asOperator() + ", then " + SecurityHelper.getCallerPrincipal().getName(); }
    public String asPrincipal() { return greeter.asPrincipal() + ", then " + SecurityHelper.getCallerPrincipal().getName(); }

    /**
     * Names admin, which replaces the field's operator role for this event.
     */
    @ExternalCallbackTarget.CallbackSecurity(rolesAllowed = "admin")
    @EventHandler(field = "greeter", eventSet = Greeter.Notice.class, eventName = "onAdminNotice")
    public String greeterOnAdminNotice(String text)
    {
        return "admin notice '" + text + "' reached the service";
    }

    /** Names no roles, so those of the greeter field apply. */
    @ExternalCallbackTarget.CallbackSecurity
    @EventHandler(field = "greeter", eventSet = Greeter.Notice.class, eventName = "onOperatorNotice")
    public String greeterOnOperatorNotice(String text)
    {
        return "operator notice '" + text + "' reached the service";
    }

    @EventHandler(field = "greeter", eventSet = Greeter.Notice.class, eventName = "onTransactedNotice")
    public String greeterOnTransactedNotice(String text) throws Exception
    {
        // null asks for no failure, so this only records the transaction the handler runs in.
        TransactionExample.see(null);
        return "transacted notice '" + text + "' reached the service";
    }

    public void deliver(String note, int failures)
    {
        greeter.deliver(note, failures);
        // Logged when the call returns to the client; the buffered runs are logged separately, so
        // their times can be compared.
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
        // Arrays.toString prints the arguments' values rather than the array's identity.
        MessageBufferExample.ran("onAsyncFailure(" + method + ", " + Arrays.toString(args) + ")");
    }

    /**
     * 2 s is the timeout that TimerExample's single start waits for.
     */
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
        // A null payload leaves the payload the timer already holds.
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
        // Zero or negative leaves the repeat interval unchanged; the value is passed on as a long
        // of seconds.
        if (repeatsEverySeconds > 0)
            timer(field).setRepeatsEvery(repeatsEverySeconds);
        // Epoch milliseconds; zero or negative leaves the timeout date unset.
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
        // A copy, so the caller's list does not change as later timeouts arrive.
        return new ArrayList<String>(timeouts);
    }

    private TimerControl timer(String field)
    {
        // Any name other than "reminder", null included, selects timer.
        return "reminder".equals(field) ? reminder : timer;
    }

    @EventHandler(field = "timer", eventSet = TimerControl.Callback.class, eventName = "onTimeout")
    public void timerOnTimeout(long millis, Serializable payload)
    {
        // The prefix keeps the two timers' events apart in one list; payload "p1" gives "timer
        // p1".
        timeouts.add("timer " + payload);
    }

    @EventHandler(field = "reminder", eventSet = TimerControl.Callback.class, eventName = "onTimeout")
    public void reminderOnTimeout(long millis, Serializable payload)
    {
        timeouts.add("reminder " + payload);
    }
}
