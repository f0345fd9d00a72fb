// Stand-in for the EJB container's timer service.
package weblogic.ejb.container.internal;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ejb.EJBException;
import javax.ejb.TimedObject;
import javax.ejb.Timer;
import javax.ejb.TimerHandle;
import javax.ejb.TimerService;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.Transaction;

import weblogic.application.ApplicationAccess;
import weblogic.transaction.TransactionHelper;

/**
 * The timer service of one deployed bean. Timers run on a java.util.Timer; each timeout calls
 * ejbTimeout on a bean instance the container supplies, with the bean's application current. Interval timers run at a fixed rate, so
 * missed timeouts follow each other at once. A single-action timer is gone from getTimers() once
 * its timeout starts. A timer created in a JTA transaction is cancelled if it does not commit.
 */
public class TimerServiceImpl implements TimerService
{
    private static final java.util.Timer CLOCK = new java.util.Timer("ejb-timers", true);
    private static final Logger LOG = Logger.getLogger(TimerServiceImpl.class.getName());

    private final String applicationName;
    private final Supplier<? extends TimedObject> beans;
    private final Set<TimerImpl> timers = ConcurrentHashMap.newKeySet();

    public TimerServiceImpl(String applicationName, Supplier<? extends TimedObject> beans)
    {
        this.applicationName = applicationName;
        this.beans = beans;
    }

    /**
     * A negative duration is not rejected here, unlike the EJB TimerService contract, which throws
     * IllegalArgumentException; such a timer fires at once.
     */
    public Timer createTimer(long duration, Serializable info)
    {
        return createTimer(new Date(System.currentTimeMillis() + duration), info);
    }

    public Timer createTimer(long initialDuration, long intervalDuration, Serializable info)
    {
        return createTimer(new Date(System.currentTimeMillis() + initialDuration), intervalDuration, info);
    }

    public Timer createTimer(Date expiration, Serializable info)
    {
        return schedule(expiration, 0, info);
    }

    public Timer createTimer(Date initialExpiration, long intervalDuration, Serializable info)
    {
        if (intervalDuration <= 0)
            throw new IllegalArgumentException("Interval must be positive: " + intervalDuration);
        return schedule(initialExpiration, intervalDuration, info);
    }

    public Collection getTimers()
    {
        return new ArrayList<Timer>(timers);
    }

    private Timer schedule(Date first, long interval, Serializable info)
    {
        if (first == null)
            throw new IllegalArgumentException("No expiration");
        TimerImpl timer = new TimerImpl(first.getTime(), interval, info);
        Transaction tx = TransactionHelper.getTransactionHelper().getTransaction();
        try {
            if (tx != null)
                tx.registerSynchronization(new Synchronization() {
                    public void beforeCompletion() { }
                    public void afterCompletion(int status)
                    {
                        if (status != Status.STATUS_COMMITTED)
                            timer.cancel();
                    }
                });
        }
        catch (Exception e) {
            throw new EJBException("Cannot create a timer in the current transaction", e);
        }
        timers.add(timer);
        if (interval > 0)
            CLOCK.scheduleAtFixedRate(timer.task, first, interval);
        else
            CLOCK.schedule(timer.task, first);
        return timer;
    }

    private final class TimerImpl implements Timer
    {
        private final long interval;
        private final Serializable info;
        private volatile long next;
        private final TimerTask task = new TimerTask() {
            public void run()
            {
                expire();
            }
        };

        TimerImpl(long first, long interval, Serializable info)
        {
            this.next = first;
            this.interval = interval;
            this.info = info;
        }

        private void expire()
        {
            if (interval > 0)
                next += interval;
            else
                timers.remove(this);
            ApplicationAccess.getApplicationAccess().setCurrentApplication(applicationName, null);
            try {
                beans.get().ejbTimeout(this);
            }
            catch (RuntimeException e) {
                LOG.log(Level.WARNING, "ejbTimeout failed", e);
            }
            finally {
                ApplicationAccess.getApplicationAccess().setCurrentApplication(null, null);
            }
        }

        /**
         * Cancelling an expired or cancelled timer does nothing here, while the EJB Timer contract
         * throws NoSuchObjectLocalException.
         */
        public void cancel()
        {
            task.cancel();
            timers.remove(this);
        }

        public long getTimeRemaining()
        {
            return next - System.currentTimeMillis();
        }

        /** The next timeout; inside ejbTimeout of an interval timer, the one after the current. */
        public Date getNextTimeout()
        {
            return new Date(next);
        }

        public Serializable getInfo()
        {
            return info;
        }

        public TimerHandle getHandle()
        {
            throw new IllegalStateException("Timers of this container are not persistent and have no handle");
        }
    }
}
