package example;

/**
 * Starts the web service's reminder timer, whose timeout of 10 s in the source the module's
 * annotation overrides make 3 s, and prints what the control read and when it fired.
 */
public class AnnotationOverridesExample
{
    public static void run() throws Exception
    {
        // Taken before the request, so the printed seconds cover both starting the timer and
        // waiting for it to fire.
        long start = System.currentTimeMillis();
        System.out.println("reminder: " + ExampleServer.request("alice", "reminder-1", "startTimer", "reminder", "r1"));
        System.out.printf("reminder: %s after %.1f s%n", TimerExample.await("reminder-1", 1, 6000),
                          (System.currentTimeMillis() - start) / 1000.0);
    }
}
