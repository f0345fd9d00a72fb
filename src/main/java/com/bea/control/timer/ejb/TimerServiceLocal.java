package com.bea.control.timer.ejb;

import java.io.Serializable;
import java.util.Date;

import javax.ejb.EJBLocalObject;

import org.apache.beehive.controls.api.context.ControlHandle;

/**
 * Local interface of the timer EJB that schedules the timers of TimerControls. Timers are known
 * by the id the create methods return; on timeout the control is called back through its handle.
 */
public interface TimerServiceLocal extends EJBLocalObject
{
    /**
     * Schedules a timer within the caller's transaction: it is dropped if that transaction does not commit.
     *
     * @param handle the handle of the control to call back
     * @param start the first timeout, or null to start after one period
     * @param period seconds between timeouts; 0 for a single timeout
     * @param coalesceEvents true to drop a missed timeout when the following one is already due
     * @param payload passed back with each timeout
     * @return the timer's id
     */
    String createTimerTransactional(ControlHandle handle, Date start, long period, boolean coalesceEvents, Serializable payload);

    /** Schedules a timer outside any transaction; as createTimerTransactional otherwise. */
    String createTimer(ControlHandle handle, Date start, long period, boolean coalesceEvents, Serializable payload);

    /**
     * Cancels within the caller's transaction; an unknown id is ignored.
     */
    void cancelTimerTransactional(String timerId);

    /**
     * Cancels outside any transaction, so the cancel stands even if the caller rolls back.
     */
    void cancelTimer(String timerId);

    /**
     * True while the container still holds the timer.
     */
    boolean isRunning(String timerId);

    /** The next timeout of a running timer, or null. */
    Date getNextTimeout(String timerId);
}
