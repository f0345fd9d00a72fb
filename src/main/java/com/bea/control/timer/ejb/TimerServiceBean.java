package com.bea.control.timer.ejb;

import com.bea.control.timer.CallbackDispatcher;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;
import java.util.function.Supplier;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.ejb.TimerService;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

import org.apache.beehive.controls.api.context.ControlHandle;

import weblogic.transaction.TransactionHelper;

/**
 * The stateless session bean behind TimerServiceLocal. Each timer is a timer of the container's
 * timer service whose info holds the timer's id, the control's handle, the payload, the period
 * and whether missed timeouts are coalesced, so any instance can answer for any timer. On
 * timeout the control is called back through its handle.
 */
public class TimerServiceBean implements SessionBean, TimedObject
{
    private static final long serialVersionUID = 1L;

    private SessionContext _context;

    public void setSessionContext(SessionContext context)
    {
        _context = context;
    }

    public void ejbCreate() { }
    public void ejbRemove() { }
    public void ejbActivate() { }
    public void ejbPassivate() { }

    public String createTimerTransactional(ControlHandle handle, Date start, long period, boolean coalesceEvents,
                                           Serializable payload)
    {
        // The period arrives in seconds and is kept in milliseconds: 30 becomes 30000.
        TimerInfo info = new TimerInfo(handle, payload, period * 1000, coalesceEvents);
        // With no start, the first timeout is one period from now; for a single timeout (period 0)
        // that is now.
        if (start == null)
            start = new Date(System.currentTimeMillis() + info.period);
        TimerService timers = _context.getTimerService();
        // A positive period makes an interval timer; any other period makes a single-action timer.
        if (info.period > 0)
            timers.createTimer(start, info.period, info);
        else
            timers.createTimer(start, info);
        // The id comes from TimerInfo, so later calls find the timer only by scanning the infos.
        return info.id;
    }

    public String createTimer(final ControlHandle handle, final Date start, final long period,
                              final boolean coalesceEvents, final Serializable payload)
    {
        // Because the caller's transaction is suspended, the timer stays even if that transaction
        // rolls back.
        return outsideTransaction(() -> createTimerTransactional(handle, start, period, coalesceEvents, payload));
    }

    public void cancelTimerTransactional(String timerId)
    {
        Timer timer = findTimer(timerId);
        // An unknown or already finished id is ignored.
        if (timer != null)
            timer.cancel();
    }

    public void cancelTimer(final String timerId)
    {
        outsideTransaction(() -> { cancelTimerTransactional(timerId); return null; });
    }

    public boolean isRunning(String timerId)
    {
        return findTimer(timerId) != null;
    }

    public Date getNextTimeout(String timerId)
    {
        Timer timer = findTimer(timerId);
        return timer == null ? null : timer.getNextTimeout();
    }

    public void ejbTimeout(Timer timer)
    {
        TimerInfo info = (TimerInfo) timer.getInfo();
        // inside its timeout, a repeating timer's next timeout is already the following one
        long next = timer.getNextTimeout().getTime();
        // a missed timeout of a coalescing timer is dropped when the following one is already due
        if (info.coalesceEvents && info.period > 0 && next <= System.currentTimeMillis())
            return;
        try
        {
            // The delivered time is one period before the next timeout: next 10:00:30 with a 30000
            // ms period gives 10:00:00.
            CallbackDispatcher.dispatch(info.handle, info.payload, next - info.period);
        }
        catch (Exception e)
        {
            // Wrapping the failure in an EJBException makes the container treat this timeout as
            // failed.
            throw new EJBException("The timeout of timer " + info.id + " could not be delivered", e);
        }
    }

    private Timer findTimer(String timerId)
    {
        // A linear scan over all of this bean's timers; the cast assumes every timer was created
        // here with a TimerInfo.
        for (Object timer : _context.getTimerService().getTimers())
            if (((TimerInfo) ((Timer) timer).getInfo()).id.equals(timerId))
                return (Timer) timer;
        return null;
    }

    /** Runs the work with the caller's transaction, if any, suspended. */
    private static <T> T outsideTransaction(Supplier<T> work)
    {
        TransactionManager tm = TransactionHelper.getTransactionHelper().getTransactionManager();
        try
        {
            // suspend returns null when the caller has no transaction, so resume is only called
            // when there was one.
            Transaction caller = tm.suspend();
            try
            {
                return work.get();
            }
            finally
            {
                // This sits in finally so the caller's transaction is restored even when the work
                // throws.
                if (caller != null)
                    tm.resume(caller);
            }
        }
        catch (RuntimeException e)
        {
            // Runtime exceptions pass through unchanged; only checked ones from suspend or resume
            // are wrapped.
            throw e;
        }
        catch (Exception e)
        {
            throw new EJBException(e);
        }
    }

    private static final class TimerInfo implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * The id is fixed at construction and serialized with the info, so every bean instance
         * sees the same id.
         */
        final String id = UUID.randomUUID().toString();
        final ControlHandle handle;
        final Serializable payload;
        /** Milliseconds between timeouts; 0 for a single timeout. */
        final long period;
        final boolean coalesceEvents;

        TimerInfo(ControlHandle handle, Serializable payload, long period, boolean coalesceEvents)
        {
            this.handle = handle;
            this.payload = payload;
            this.period = period;
            this.coalesceEvents = coalesceEvents;
        }
    }
}
