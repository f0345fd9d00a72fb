package com.bea.control.timer;

import com.bea.control.TimerControl;
import com.bea.wlw.runtime.core.util.Duration;
import com.bea.wlw.util.Logger;
import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Date;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.bean.ControlBean;
import org.apache.beehive.controls.api.bean.ControlImplementation;
import org.apache.beehive.controls.api.context.Context;
import org.apache.beehive.controls.api.context.ControlBeanContext;
import org.apache.beehive.controls.api.context.ControlHandle;

import weblogic.controls.container.ContainerInfo;

/**
 * Base class for the TimerControl implementation class in implementations.
 */
@ControlImplementation
public abstract class TimerControlImpl
    implements TimerControl, Serializable
{
    static final long serialVersionUID = 172769005490504896L;

    /**
     * Sets the date at which this timer will next timeout. If unset, the
     * timeout setting is used to compute the date when the timer is started.
     */
    public void setTimeoutAt(Date date)
    {
        _expiration = date;
    }

    /**
     * Gets the date at which this timer will next timeout. For timers
     * configured to repeat, the date is queried from the scheduler each time.
     * If no timeout is known, a date of 0 milliseconds is returned.
     */
    public Date getTimeoutAt()
    {
        TimerSettings props =
            _context.getControlPropertySet(TimerSettings.class);

        // for repeats timers, update the next timeout value each time it is
        // requested since it may have changed
        if (getSeconds(props.repeatsEvery(), props.repeatsEverySeconds()) > 0)
        {
            // The scheduler is the authority for repeating timers, so the cached value from start
            // is overwritten on every call.
            _nextTimeout = getNextScheduledTimeout(_timerId);
        }
        // A stopped or never-started timer has no timeout; callers get the epoch rather than null.
        if (_nextTimeout == null)
        {
            return new Date(0);
        }
        return _nextTimeout;
    }

    /**
     * Starts this timer. Starting an already running timer will have no
     * effect.
     */
    public void start()
    {
        // The current time is captured before any checks so a computed expiration is relative to
        // the moment start was called.
        Date now = new Date();
        // isRunning also clears a stale timer id when the scheduler no longer knows it, so a fired
        // one-shot timer can be started again.
        if (isRunning())
        {
            String msg = ControlResources.getString("timer_control_already_running");
            _logger.info(msg);
            return;
        }

        ControlHandle handle = _context.getControlHandle();
        // Timeouts are delivered back through the control handle; without one there is no way to
        // raise the event.
        if (handle == null)
        {
            String msg = ControlResources.getString("timer_control_container_callback_not_supported");
            throw new ControlException(msg);
        }

        if (handle instanceof ContainerInfo)
        {
            ContainerInfo cinfo = (ContainerInfo) handle;
            // Only stateful containers are refused here; handles that are not ContainerInfo pass
            // through unchecked.
            if (!cinfo.isStateful())
            {
                String msg = ControlResources.getString("timer_control_not_in_conversation");
                throw new ControlException(msg);
            }
        }

        TimerSettings props =
            _context.getControlPropertySet(TimerSettings.class);
        boolean transactional = props.transactional();
        boolean coalesceEvents = props.coalesceEvents();
        long timeoutInSeconds =
            getSeconds(props.timeout(), props.timeoutSeconds());
        long repeatsEveryInSeconds =
            getSeconds(props.repeatsEvery(), props.repeatsEverySeconds());
        // A negative repeat period is clamped to 0, which the scheduler receives as a
        // non-repeating timer.
        if (repeatsEveryInSeconds < 0)
            repeatsEveryInSeconds = 0L;

        // compute the expiration from the timeout if no date was set
        Date expiration = _expiration;
        // An explicit date from setTimeoutAt wins over the timeout setting; it is kept across
        // restarts until set again.
        if (expiration == null)
        {
            Duration timeout = new Duration(timeoutInSeconds);
            expiration = timeout.computeDate(now);
        }

        // The cached next timeout starts as the first expiration; for repeating timers
        // getTimeoutAt later replaces it with the scheduler's value.
        _nextTimeout = expiration;

        _timerId =
            scheduleTimer(handle,
                          expiration,
                          repeatsEveryInSeconds,
                          coalesceEvents,
                          transactional,
                          _data);
    }

    /**
     * Stops this timer. Stopping a timer that is not running will have no
     * effect.
     */
    public void stop()
    {
        // The scheduler is only asked to cancel when it still reports the timer as running; the
        // local state is cleared either way.
        if (isRunning())
            cancelTimer(_timerId);
        _timerId = null;
        _nextTimeout = null;
    }

    /**
     * @return	true if the timer is currently running
     */
    public boolean isRunning()
    {
        // A null id means never started or already stopped, so the scheduler is not consulted.
        if (_timerId == null)
            return false;
        boolean running = isCurrentlyRunning(_timerId);
        // Forgetting the id of a finished timer keeps later calls from querying the scheduler
        // again.
        if (!running)
            _timerId = null;
        return running;
    }

    /**
     * Stops this timer and starts it again.
     */
    public void restart()
    {
        // Stop first so start does not see a running timer and return without rescheduling.
        stop();
        start();
    }

    /**
     * Sets the serializable data object to pass to the TimeoutEvent. A
     * ControlException is thrown if the timer is running.
     */
    public void setPayload(Serializable data)
    {
        // The payload is handed to the scheduler at start, so changing it while running would not
        // reach the pending event.
        if (isRunning())
        {
            String msg = ControlResources.getString("timer_control_payload_error");
            throw new ControlException(msg);
        }
        _data = data;
    }

    /**
     * Returns the serializable data object to pass to the TimeoutEvent.
     */
    public Serializable getPayload()
    {
        return _data;
    }

    /**
     * Returns the id used by cancelTimer, isCurrentlyRunning and getNextScheduledTimeout; a repeat
     * of 0 means fire once.
     */
    protected abstract String scheduleTimer(ControlHandle holder,
                                            Date when,
                                            long repeatsEveryInSeconds,
                                            boolean coalesceEvents,
                                            boolean transactional,
                                            Serializable payload)
        throws ControlException;

    protected abstract void cancelTimer(String timerId)
        throws ControlException;

    protected abstract boolean isCurrentlyRunning(String timerId);

    protected abstract Date getNextScheduledTimeout(String timerId);

    /**
     * Sets the repeats every wait period as an XML Duration by delegating
     * to the control bean.
     *
     * @param repeats	an XML Duration representing real dates / times
     *
     * @see com.bea.wlw.runtime.core.util.Duration
     */
    @Deprecated
    public void setRepeatsEvery(String repeats)
    {
        delegateCall("setTimerSettingRepeatsEvery",
                     String.class,
                     repeats);
    }

    /**
     * Gets the duration used to calculate the amount of time to wait between
     * each event of this timer. The seconds setting takes precedence over
     * the XML Duration setting.
     *
     * @return	an XML Duration indicating the real wait period
     *
     * @see com.bea.wlw.runtime.core.util.Duration
     */
    public String getRepeatsEvery()
    {
        TimerSettings props =
            _context.getControlPropertySet(TimerSettings.class);

        Duration repeats = null;
        // Same precedence as getSeconds: a positive seconds value beats the duration string.
        if (props.repeatsEverySeconds() > 0)
            repeats = new Duration(props.repeatsEverySeconds());
        else if (props.repeatsEvery() != null)
            repeats = new Duration(props.repeatsEvery());

        // When neither setting is present, repeats stays null and this line throws
        // NullPointerException.
        return "P" + repeats.toString();
    }

    /**
     * Sets the timeout as an XML Duration by delegating to the control bean.
     */
    @Deprecated
    public void setTimeout(String timeout)
    {
        delegateCall("setTimerSettingTimeout",
                     String.class,
                     timeout);
    }

    /**
     * Sets the amount of time to wait between each event of this timer by
     * delegating to the control bean.
     *
     * @param repeatsEvery	the amount of time to wait between each event
     *						for this repeating timer.
     *
     * @see com.bea.wlw.runtime.core.util.Duration
     */
    @Deprecated
    public void setRepeatsEvery(long repeatsEvery)
    {
        delegateCall("setTimerSettingRepeatsEverySeconds",
                     long.class,
                     repeatsEvery);
    }

    /**
     * Sets whether or not missed events should be coalesced into a single
     * TimeoutEvent by delegating to the control bean.
     *
     * @param coalesceEvents	whether or not to coalesce missed events.
     */
    @Deprecated
    public void setCoalesceEvents(boolean coalesceEvents)
    {
        delegateCall("setTimerSettingCoalesceEvents",
                     boolean.class,
                     coalesceEvents);
    }

    /**
     * Gets whether or not missed events should be coalesced into a single
     * TimeoutEvent.
     *
     * @return	whether missed events are coalesced or not
     */
    @Deprecated
    public boolean getCoalesceEvents()
    {
        TimerSettings props =
            _context.getControlPropertySet(TimerSettings.class);
        return props.coalesceEvents();
    }

    /**
     * Sets the amount of time to elapse before the first event of this
     * timer by delegating to the control bean.
     *
     * @param timeout	the amount of time to elapse before the first
     *					event of this timer.
     *
     * @see com.bea.wlw.runtime.core.util.Duration
     */
    @Deprecated
    public void setTimeout(long timeout)
    {
        delegateCall("setTimerSettingTimeoutSeconds",
                     long.class,
                     timeout);
    }

    /**
     * @return		the number of seconds remaining until this timer is
     * scheduled to trigger next, or -1 if the timer is not running
     */
    public long getTimeout()
    {
        long lRemainingTimeout = -1;
        if (isRunning())
        {
            // getTimeoutAt is used so repeating timers report the scheduler's next firing time.
            long timeoutAt = getTimeoutAt().getTime();
            lRemainingTimeout = timeoutAt - System.currentTimeMillis();
            // round the time to the nearest second
            lRemainingTimeout = (lRemainingTimeout + 499) / 1000;
        }
        return lRemainingTimeout;
    }

    /**
     * Returns the total number of seconds this duration represents using
     * 365 days in a year, 30 days in a month and 24 hours in a day.
     * If the long seconds field is positive, it takes precedence over the
     * XML duration.
     *
     * @param duration	the XML Duration to calculate the seconds value
     * @param seconds	the long amount of seconds, takes precedence if set
     */
    private long getSeconds(String duration, long seconds)
    {
        // Only a positive seconds value takes precedence; 0 or negative falls back to the duration
        // string.
        if (seconds > 0)
            return seconds;

        if (duration != null && duration.length() > 0)
        {
            // A year counts as 365 days and a month as 30, e.g. "1Y1M2DT3H" gives
            // ((397*24+3)*60)*60 = 34311600 seconds.
            Duration dur = new Duration(duration);
            long secs = dur.getYears();
            secs *= 365;
            secs += dur.getMonths() * 30L;
            secs += dur.getDays();
            secs *= 24;
            secs += dur.getHours();
            secs *= 60;
            secs += dur.getMinutes();
            secs *= 60;
            secs += dur.getSeconds();
            return secs;
        }
        // Neither setting present means zero seconds, which start turns into an immediate
        // expiration.
        return 0;
    }

    /**
     * This method is used to delegate the deprecated configuration calls to
     * the setters of the control bean through reflection.
     */
    private void delegateCall(String method, Class type, Object value)
    {
        try
        {
            ControlBean bean = _context.getControlBean();
            // The lookup needs the exact parameter type, so primitive setters are matched with
            // long.class or boolean.class, not the wrapper.
            Method m = bean.getClass().getMethod(method, type);
            m.invoke(bean, value);
        }
        catch (Exception ex)
        {
            String msg = ControlResources.getString("timer_control_delegate_fail", method);
            _logger.error(msg, ex);
            // Reflection failures, including exceptions thrown by the setter itself, are logged
            // and rethrown as ControlException.
            throw new ControlException(msg, ex);
        }
    }

    /**
     * The control bean context, injected by the initializer.
     */
    @Context
    ControlBeanContext _context;

    protected static final Logger _logger =
        WlwLogger.getInstance(TimerControlImpl.class);

    private Date _expiration;
    private String _timerId;
    private Serializable _data;
    private Date _nextTimeout = null;
}
