package example;

import java.util.List;

/**
 * Starts the web service's timer control in a conversation, once and then repeating, and prints
 * the timeout events the service received.
 */
public class TimerExample
{
    public static void run() throws Exception
    {
        long start = System.currentTimeMillis();
        System.out.println("timer:    " + ExampleServer.request("alice", "timer-1", "startTimer", "timer", "p1"));
        // One timeout is expected; 5000 ms leaves room after the field's 2 s timeout.
        List<String> seen = await("timer-1", 1, 5000);
        System.out.printf("timer:    %s after %.1f s, then %s%n", seen, (System.currentTimeMillis() - start) / 1000.0,
                          ExampleServer.request("alice", "timer-1", "timerState", "timer"));

        // Timeout "1 s", repeats every 1 second, and 0 leaves the timeout date alone.
        ExampleServer.request("alice", "timer-2", "configureTimer", "timer", "1 s", 1L, 0L);
        System.out.println("repeats:  " + ExampleServer.request("alice", "timer-2", "startTimer", "timer", "tick"));
        // Two timeouts show that it repeats; the timer is stopped afterwards so the conversation
        // stops receiving events.
        seen = await("timer-2", 2, 5000);
        ExampleServer.request("alice", "timer-2", "stopTimer", "timer");
        System.out.println("repeats:  " + seen + ", stopped: " + ExampleServer.request("alice", "timer-2", "timerState", "timer"));
    }

    /** The timeouts the conversation's service received, once there are n or the wait is over. */
    public static List<String> await(String conversation, int n, long waitMillis) throws Exception
    {
        long end = System.currentTimeMillis() + waitMillis;
        List<String> seen;
        // Polls every 50 ms; when the time runs out it returns the shorter list rather than
        // failing.
        while ((seen = (List<String>) ExampleServer.request("alice", conversation, "timeouts")).size() < n
               && System.currentTimeMillis() < end)
            Thread.sleep(50);
        return seen;
    }
}
