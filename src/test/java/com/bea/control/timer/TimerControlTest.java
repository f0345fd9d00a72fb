package com.bea.control.timer;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;
import java.util.Date;

import javax.naming.InitialContext;
import javax.transaction.UserTransaction;

import org.apache.beehive.controls.api.ControlException;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bea.control.timer.ejb.TimerServiceLocal;
import com.bea.control.timer.ejb.TimerServiceLocalHome;
import com.bea.wlw.util.internal.ControlResources;

import example.ExampleServer;
import example.TimerExample;
import weblogic.transaction.TransactionHelper;

public class TimerControlTest
{
    @BeforeClass
    public static void deploy() throws Exception
    {
        // The example application is deployed once for all tests. Each test uses its own
        // conversation id, so timers and events stay apart.
        ExampleServer.deploy(new File("example/app"));
        // the first timer of the JVM loads what timers use; the timings below start warm
        request("tc-0", "startTimer", "timer", null);
        // Stopped so the warm-up timer fires into no later test.
        request("tc-0", "stopTimer", "timer");
    }

    private static Object request(String conversation, String operation, Object... args) throws Exception
    {
        return ExampleServer.request("alice", conversation, operation, args);
    }

    /**
     * fail() throws an AssertionError, which is not caught here, so only a ControlException's
     * message is returned. The return after it only satisfies the compiler.
     */
    private static String failure(String conversation, String operation, Object... args) throws Exception
    {
        try
        {
            request(conversation, operation, args);
            fail();
            return null;
        }
        catch (ControlException expected)
        {
            return expected.getMessage();
        }
    }

    @Test
    public void timerFromTheFieldSettingsCallsTheServiceBack() throws Exception
    {
        long start = System.currentTimeMillis();
        assertEquals("running=true timeout=2 repeatsEvery=PT0S", request("tc-1", "startTimer", "timer", "p1"));
        assertEquals(Arrays.asList("timer p1"), TimerExample.await("tc-1", 1, 4000));
        long elapsed = System.currentTimeMillis() - start;
        // With the field's 2 s timeout, 1900–3000 ms allows for scheduling slack on either side.
        assertTrue("fired after " + elapsed + " ms", elapsed >= 1900 && elapsed < 3000);
        // A fired one-shot timer reports not running with timeout -1.
        assertEquals("running=false timeout=-1 repeatsEvery=PT0S", request("tc-1", "timerState", "timer"));
    }

    @Test
    public void repeatingTimerFromItsDateFiresUntilStopped() throws Exception
    {
        long start = System.currentTimeMillis();
        // There is no timeout text, a 1 s repeat, and a first timeout 200 ms from now, which the
        // state reports as timeout=0.
        request("tc-2", "configureTimer", "timer", null, 1L, start + 200);
        assertEquals("running=true timeout=0 repeatsEvery=PT1S", request("tc-2", "startTimer", "timer", "tick"));
        // the date wins over the field's 2 s: the second timeout comes before the first would
        assertEquals(Arrays.asList("timer tick", "timer tick"), TimerExample.await("tc-2", 2, 1900));
        request("tc-2", "stopTimer", "timer");
        assertEquals("running=false timeout=-1 repeatsEvery=PT1S", request("tc-2", "timerState", "timer"));
    }

    @Test
    public void settingsThroughTheBeanAndARunningTimer() throws Exception
    {
        request("tc-3", "configureTimer", "timer", "3 s", 5L, 0L);
        assertEquals("running=true timeout=3 repeatsEvery=PT5S", request("tc-3", "startTimer", "timer", "a"));
        // After 700 ms, 2.3 s remain, which is reported in whole seconds as 2.
        Thread.sleep(700);
        // counting down, and not started again
        assertEquals("running=true timeout=2 repeatsEvery=PT5S", request("tc-3", "startTimer", "timer", null));
        // A new payload while the timer runs is refused.
        assertEquals(ControlResources.getString("timer_control_payload_error"), failure("tc-3", "startTimer", "timer", "b"));
        request("tc-3", "stopTimer", "timer");
        assertEquals("running=false timeout=-1 repeatsEvery=PT5S", request("tc-3", "timerState", "timer"));
    }

    @Test
    public void timerNeedsAConversation() throws Exception
    {
        assertEquals(ControlResources.getString("timer_control_not_in_conversation"), failure(null, "startTimer", "timer", "x"));
    }

    @Test
    public void timerCreatedInATransactionThatRollsBackIsDropped() throws Exception
    {
        // The timer service is called directly, past the control, to test transactions.
        TimerServiceLocal timers = ((TimerServiceLocalHome) new InitialContext().lookup(
            "example." + TimerServiceLocalHome.class.getName())).create();
        Date later = new Date(System.currentTimeMillis() + 60000);
        UserTransaction tx = TransactionHelper.getTransactionHelper().getUserTransaction();
        tx.begin();
        // Only the timer made by the transactional call is expected to vanish on rollback. The
        // other, made inside the same transaction, survives.
        String dropped = timers.createTimerTransactional(null, later, 0, true, "x");
        String kept = timers.createTimer(null, later, 0, true, "y");
        assertTrue(timers.isRunning(dropped));
        tx.rollback();
        assertFalse(timers.isRunning(dropped));
        assertEquals(later, timers.getNextTimeout(kept));
        timers.cancelTimer(kept);
        assertFalse(timers.isRunning(kept));
        // A cancelled timer has no next timeout.
        assertNull(timers.getNextTimeout(kept));
    }

    @Test
    public void timeoutInMonthsCountsThirtyDaysEach() throws Exception
    {
        request("tc-5", "configureTimer", "timer", "1 month", 0L, 0L);
        // One month counts as 30 × 24 × 3600 = 2,592,000 seconds.
        assertEquals("running=true timeout=" + 30 * 24 * 3600 + " repeatsEvery=PT0S", request("tc-5", "startTimer", "timer", "m"));
        // Nothing may fire within the first 500 ms.
        assertEquals(Arrays.asList(), TimerExample.await("tc-5", 1, 500));
        request("tc-5", "stopTimer", "timer");
    }
}
