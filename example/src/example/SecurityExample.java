package example;

import java.lang.reflect.InvocationTargetException;

import org.apache.beehive.controls.api.events.EventRef;

import weblogic.application.ApplicationAccess;
import weblogic.controls.jws.JwsControlHandle;
import weblogic.security.service.InMemoryRealm;
import weblogic.security.service.SecurityServiceManager;

/**
 * Calls the greeter's secured methods through the web service and sends its external callback
 * events through its handle, as each user, and prints what came back.
 */
public class SecurityExample
{
    public static void run() throws Exception
    {
        // Every user tries every operation and event, so the printed lines compare what each
        // user's roles allow.
        for (String user : new String[] {"alice", "bob", "opuser"})
        {
            for (String operation : new String[] {"adminOnly", "asOperator", "asPrincipal"})
                System.out.println(user + " " + operation + ": " + call(user, operation));
            for (String event : new String[] {"onAdminNotice", "onOperatorNotice"})
                System.out.println(user + " " + event + ": " + notice(user, event, "from " + user));
        }
    }

    /** Runs the operation as the user: its answer, or the exception's class and message. */
    public static String call(String user, String operation) throws Exception
    {
        try
        {
            // Only a SecurityException becomes text; any other failure propagates to the caller.
            return (String) ExampleServer.request(user, "security", operation);
        }
        catch (SecurityException e)
        {
            return "SecurityException: " + e.getMessage();
        }
    }

    /**
     * Sends the greeter's Notice event to the service through the control's handle as the user,
     * as an outside party calls back: the handler's answer, or the exception's class and message.
     */
    public static String notice(String user, String event, String text) throws Exception
    {
        return notice(ExampleServer.HELLO_URI, user, event, text);
    }

    /** The same, sent to the service deployed at uri. */
    public static String notice(String uri, String user, String event, String text) throws Exception
    {
        // The subject is pushed before the send and popped in finally, so the caller's subject
        // comes back even when the send fails.
        SecurityServiceManager.pushSubject(ExampleServer.KERNEL, InMemoryRealm.authenticate(user));
        // The current application is set for the duration of the send and cleared in finally.
        ApplicationAccess.getApplicationAccess().setCurrentApplication(ExampleServer.APP, "hello");
        try
        {
            // The third argument is the same "security" that call passes, so the event goes to the
            // service that call uses.
            return (String) new JwsControlHandle("greeter", uri, "security")
                .sendEvent(new EventRef(Greeter.Notice.class.getMethod(event, String.class)), new Object[] {text});
        }
        catch (InvocationTargetException e)
        {
            // The handler's own exception arrives as the cause; only its class and message are
            // reported.
            return e.getCause().getClass().getSimpleName() + ": " + e.getCause().getMessage();
        }
        finally
        {
            ApplicationAccess.getApplicationAccess().setCurrentApplication(null, null);
            SecurityServiceManager.popSubject(ExampleServer.KERNEL);
        }
    }
}
