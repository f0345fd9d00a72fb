package com.bea.control;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.beehive.controls.api.properties.PropertyKey;
import org.apache.beehive.controls.runtime.bean.EventNotifier;
import org.apache.beehive.controls.spi.svc.InterceptorPivotException;

/**
 * The bean of the TimerControl, in the form the controls library generates: every call goes
 * through the interceptors (an InterceptorPivotException means the method does not run), the
 * TimerSettings members are bean properties with the prefix TimerSetting, and the Callback events
 * go to the registered listener.
 */
public class TimerControlBean extends org.apache.beehive.controls.runtime.bean.ControlBean implements TimerControl
{
    /**
     * Resolved once in the static block; these Method objects key the interceptor calls and
     * _methodParamMap.
     */
    static final Method _restartMethod;
    static final Method _startMethod;
    static final Method _stopMethod;
    static final Method _setTimeoutAtMethod;
    static final Method _getTimeoutAtMethod;
    static final Method _setPayloadMethod;
    static final Method _getPayloadMethod;
    static final Method _isRunningMethod;
    static final Method _getTimeoutMethod;
    static final Method _setTimeoutMethod;
    static final Method _setTimeout_1Method;
    static final Method _setRepeatsEveryMethod;
    static final Method _setRepeatsEvery_1Method;
    static final Method _getRepeatsEveryMethod;
    static final Method _setCoalesceEventsMethod;
    static final Method _getCoalesceEventsMethod;
    /**
     * An event method taken from Callback rather than TimerControl.
     */
    static final Method _Callback_onTimeoutEvent;

    /**
     * Parameter names for each method, so getParameterNames can answer for these without the
     * superclass.
     */
    static HashMap<Method, String[]> _methodParamMap = new HashMap<Method, String[]>();

    static
    {
        try
        {
            // Each lookup names the exact parameter types. setTimeout and setRepeatsEvery each
            // have long and String overloads, hence the _1 fields.
            _restartMethod = TimerControl.class.getMethod("restart", new Class[] {});
            _methodParamMap.put(_restartMethod, new String[] {});
            _startMethod = TimerControl.class.getMethod("start", new Class[] {});
            _methodParamMap.put(_startMethod, new String[] {});
            _stopMethod = TimerControl.class.getMethod("stop", new Class[] {});
            _methodParamMap.put(_stopMethod, new String[] {});
            _setTimeoutAtMethod = TimerControl.class.getMethod("setTimeoutAt", new Class[] {Date.class});
            _methodParamMap.put(_setTimeoutAtMethod, new String[] {"time"});
            _getTimeoutAtMethod = TimerControl.class.getMethod("getTimeoutAt", new Class[] {});
            _methodParamMap.put(_getTimeoutAtMethod, new String[] {});
            _setPayloadMethod = TimerControl.class.getMethod("setPayload", new Class[] {Serializable.class});
            _methodParamMap.put(_setPayloadMethod, new String[] {"payload"});
            _getPayloadMethod = TimerControl.class.getMethod("getPayload", new Class[] {});
            _methodParamMap.put(_getPayloadMethod, new String[] {});
            _isRunningMethod = TimerControl.class.getMethod("isRunning", new Class[] {});
            _methodParamMap.put(_isRunningMethod, new String[] {});
            _getTimeoutMethod = TimerControl.class.getMethod("getTimeout", new Class[] {});
            _methodParamMap.put(_getTimeoutMethod, new String[] {});
            _setTimeoutMethod = TimerControl.class.getMethod("setTimeout", new Class[] {Long.TYPE});
            _methodParamMap.put(_setTimeoutMethod, new String[] {"millis"});
            _setTimeout_1Method = TimerControl.class.getMethod("setTimeout", new Class[] {String.class});
            _methodParamMap.put(_setTimeout_1Method, new String[] {"timeout"});
            _setRepeatsEveryMethod = TimerControl.class.getMethod("setRepeatsEvery", new Class[] {Long.TYPE});
            _methodParamMap.put(_setRepeatsEveryMethod, new String[] {"millis"});
            _setRepeatsEvery_1Method = TimerControl.class.getMethod("setRepeatsEvery", new Class[] {String.class});
            _methodParamMap.put(_setRepeatsEvery_1Method, new String[] {"duration"});
            _getRepeatsEveryMethod = TimerControl.class.getMethod("getRepeatsEvery", new Class[] {});
            _methodParamMap.put(_getRepeatsEveryMethod, new String[] {});
            _setCoalesceEventsMethod = TimerControl.class.getMethod("setCoalesceEvents", new Class[] {Boolean.TYPE});
            _methodParamMap.put(_setCoalesceEventsMethod, new String[] {"ceTimer"});
            _getCoalesceEventsMethod = TimerControl.class.getMethod("getCoalesceEvents", new Class[] {});
            _methodParamMap.put(_getCoalesceEventsMethod, new String[] {});
            _Callback_onTimeoutEvent = Callback.class.getMethod("onTimeout", new Class[] {Long.TYPE, Serializable.class});
            _methodParamMap.put(_Callback_onTimeoutEvent, new String[] {"millis", "payload"});
        }
        catch (NoSuchMethodException nsme)
        {
            // A missing method makes the class fail to initialize, rather than failing on a later
            // call.
            throw new ExceptionInInitializerError(nsme);
        }
    }

    /**
     * Each key pairs an annotation type with a member name; the TimerSetting accessors read and
     * write through them.
     */
    public static final PropertyKey ControlImplementationKey =
        new PropertyKey(org.apache.beehive.controls.api.properties.BaseProperties.class, "controlImplementation");
    public static final PropertyKey TimeoutKey = new PropertyKey(TimerSettings.class, "timeout");
    public static final PropertyKey TimeoutSecondsKey = new PropertyKey(TimerSettings.class, "timeoutSeconds");
    public static final PropertyKey RepeatsEveryKey = new PropertyKey(TimerSettings.class, "repeatsEvery");
    public static final PropertyKey RepeatsEverySecondsKey = new PropertyKey(TimerSettings.class, "repeatsEverySeconds");
    public static final PropertyKey CoalesceEventsKey = new PropertyKey(TimerSettings.class, "coalesceEvents");
    public static final PropertyKey TransactionalKey = new PropertyKey(TimerSettings.class, "transactional");
    public static final PropertyKey JndiContextFactoryKey = new PropertyKey(TimerSettings.class, "jndiContextFactory");
    public static final PropertyKey JndiProviderURLKey = new PropertyKey(TimerSettings.class, "jndiProviderURL");

    /**
     * Shared by all instances of the class, and returned as the property map cache.
     */
    private static HashMap annotCache = new HashMap();

    public TimerControlBean(org.apache.beehive.controls.api.context.ControlBeanContext beanContext, String controlId,
                            org.apache.beehive.controls.api.properties.PropertyMap propMap)
    {
        // Beans built through this constructor use TimerControl as their control interface.
        this(beanContext, controlId, propMap, TimerControl.class);
    }

    public TimerControlBean()
    {
        // No context, id or property map; subclasses use the protected constructor to name another
        // interface.
        this(null, null, null);
    }

    protected TimerControlBean(org.apache.beehive.controls.api.context.ControlBeanContext beanContext, String controlId,
                               org.apache.beehive.controls.api.properties.PropertyMap propMap, Class controlInterface)
    {
        super(beanContext, controlId, propMap, controlInterface);
        // Installed at construction, so timeout events can arrive before any listener is added;
        // until one is added they reach no one.
        setEventNotifier(Callback.class, new CallbackNotifier());
    }

    protected java.util.Map getPropertyMapCache()
    {
        return annotCache;
    }

    protected String[] getParameterNames(Method m)
    {
        // Methods not in the map fall back to the superclass.
        return _methodParamMap.containsKey(m) ? _methodParamMap.get(m) : super.getParameterNames(m);
    }

    public void restart()
    {
        Object[] argArray = new Object[] {};
        Throwable thrown = null;
        // ensureControl runs outside the try, so if it fails, neither preInvoke nor postInvoke
        // runs.
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            // If preInvoke throws InterceptorPivotException, the method is skipped and the call
            // returns normally. Every method below follows this pattern.
            preInvoke(_restartMethod, argArray);
            target.restart();
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            // Recorded for postInvoke. Errors and runtime exceptions are rethrown as they are;
            // checked ones are wrapped in UndeclaredThrowableException, since the interface
            // methods declare none.
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            // Runs after success, a pivot or a failure; void methods report a null result.
            postInvoke(_restartMethod, argArray, null, thrown);
        }
    }

    public void start()
    {
        Object[] argArray = new Object[] {};
        Throwable thrown = null;
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            preInvoke(_startMethod, argArray);
            target.start();
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_startMethod, argArray, null, thrown);
        }
    }

    public void stop()
    {
        Object[] argArray = new Object[] {};
        Throwable thrown = null;
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            preInvoke(_stopMethod, argArray);
            target.stop();
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_stopMethod, argArray, null, thrown);
        }
    }

    public void setTimeoutAt(Date time)
    {
        Object[] argArray = new Object[] {time};
        Throwable thrown = null;
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            preInvoke(_setTimeoutAtMethod, argArray);
            target.setTimeoutAt(time);
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_setTimeoutAtMethod, argArray, null, thrown);
        }
    }

    public Date getTimeoutAt()
    {
        Object[] argArray = new Object[] {};
        Date rv = null;
        Throwable thrown = null;
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            preInvoke(_getTimeoutAtMethod, argArray);
            rv = target.getTimeoutAt();
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_getTimeoutAtMethod, argArray, rv, thrown);
        }
        // After a pivot, rv is still null, so null is returned.
        return rv;
    }

    public void setPayload(Serializable payload)
    {
        Object[] argArray = new Object[] {payload};
        Throwable thrown = null;
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            preInvoke(_setPayloadMethod, argArray);
            target.setPayload(payload);
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_setPayloadMethod, argArray, null, thrown);
        }
    }

    public Serializable getPayload()
    {
        Object[] argArray = new Object[] {};
        Serializable rv = null;
        Throwable thrown = null;
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            preInvoke(_getPayloadMethod, argArray);
            rv = target.getPayload();
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_getPayloadMethod, argArray, rv, thrown);
        }
        return rv;
    }

    public boolean isRunning()
    {
        Object[] argArray = new Object[] {};
        // false is what a pivoted call returns.
        boolean rv = false;
        Throwable thrown = null;
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            preInvoke(_isRunningMethod, argArray);
            rv = target.isRunning();
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_isRunningMethod, argArray, rv, thrown);
        }
        return rv;
    }

    public long getTimeout()
    {
        Object[] argArray = new Object[] {};
        // A pivoted call returns 0.
        long rv = 0L;
        Throwable thrown = null;
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            preInvoke(_getTimeoutMethod, argArray);
            rv = target.getTimeout();
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_getTimeoutMethod, argArray, rv, thrown);
        }
        return rv;
    }

    public void setTimeout(long millis)
    {
        // Boxed to Long so that the interceptors get an Object array.
        Object[] argArray = new Object[] {millis};
        Throwable thrown = null;
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            preInvoke(_setTimeoutMethod, argArray);
            target.setTimeout(millis);
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_setTimeoutMethod, argArray, null, thrown);
        }
    }

    public void setTimeout(String timeout)
    {
        Object[] argArray = new Object[] {timeout};
        Throwable thrown = null;
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            preInvoke(_setTimeout_1Method, argArray);
            target.setTimeout(timeout);
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_setTimeout_1Method, argArray, null, thrown);
        }
    }

    public void setRepeatsEvery(long millis)
    {
        Object[] argArray = new Object[] {millis};
        Throwable thrown = null;
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            preInvoke(_setRepeatsEveryMethod, argArray);
            target.setRepeatsEvery(millis);
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_setRepeatsEveryMethod, argArray, null, thrown);
        }
    }

    public void setRepeatsEvery(String duration)
    {
        Object[] argArray = new Object[] {duration};
        Throwable thrown = null;
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            preInvoke(_setRepeatsEvery_1Method, argArray);
            target.setRepeatsEvery(duration);
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_setRepeatsEvery_1Method, argArray, null, thrown);
        }
    }

    public String getRepeatsEvery()
    {
        Object[] argArray = new Object[] {};
        String rv = null;
        Throwable thrown = null;
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            preInvoke(_getRepeatsEveryMethod, argArray);
            rv = target.getRepeatsEvery();
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_getRepeatsEveryMethod, argArray, rv, thrown);
        }
        return rv;
    }

    public void setCoalesceEvents(boolean ceTimer)
    {
        Object[] argArray = new Object[] {ceTimer};
        Throwable thrown = null;
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            preInvoke(_setCoalesceEventsMethod, argArray);
            target.setCoalesceEvents(ceTimer);
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_setCoalesceEventsMethod, argArray, null, thrown);
        }
    }

    public boolean getCoalesceEvents()
    {
        Object[] argArray = new Object[] {};
        boolean rv = false;
        Throwable thrown = null;
        TimerControl target = (TimerControl) ensureControl();
        try
        {
            preInvoke(_getCoalesceEventsMethod, argArray);
            rv = target.getCoalesceEvents();
        }
        catch (InterceptorPivotException ipe)
        {
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_getCoalesceEventsMethod, argArray, rv, thrown);
        }
        return rv;
    }

    /**
     * Setters are synchronized and getters are not; each reads or writes one keyed property.
     */
    public synchronized void setControlImplementation(String value)
    {
        setControlProperty(ControlImplementationKey, value);
    }

    public String getControlImplementation()
    {
        return (String) getControlProperty(ControlImplementationKey);
    }

    public synchronized void setTimerSettingTimeout(String value)
    {
        setControlProperty(TimeoutKey, value);
    }

    public String getTimerSettingTimeout()
    {
        return (String) getControlProperty(TimeoutKey);
    }

    public synchronized void setTimerSettingTimeoutSeconds(long value)
    {
        setControlProperty(TimeoutSecondsKey, value);
    }

    public long getTimerSettingTimeoutSeconds()
    {
        // Unboxed, so a null property value throws NullPointerException here; the same holds for
        // the other primitive getters.
        return (Long) getControlProperty(TimeoutSecondsKey);
    }

    public synchronized void setTimerSettingRepeatsEvery(String value)
    {
        setControlProperty(RepeatsEveryKey, value);
    }

    public String getTimerSettingRepeatsEvery()
    {
        return (String) getControlProperty(RepeatsEveryKey);
    }

    public synchronized void setTimerSettingRepeatsEverySeconds(long value)
    {
        setControlProperty(RepeatsEverySecondsKey, value);
    }

    public long getTimerSettingRepeatsEverySeconds()
    {
        return (Long) getControlProperty(RepeatsEverySecondsKey);
    }

    public synchronized void setTimerSettingCoalesceEvents(boolean value)
    {
        setControlProperty(CoalesceEventsKey, value);
    }

    public boolean getTimerSettingCoalesceEvents()
    {
        return (Boolean) getControlProperty(CoalesceEventsKey);
    }

    public synchronized void setTimerSettingTransactional(boolean value)
    {
        setControlProperty(TransactionalKey, value);
    }

    public boolean getTimerSettingTransactional()
    {
        return (Boolean) getControlProperty(TransactionalKey);
    }

    public synchronized void setTimerSettingJndiContextFactory(String value)
    {
        setControlProperty(JndiContextFactoryKey, value);
    }

    public String getTimerSettingJndiContextFactory()
    {
        return (String) getControlProperty(JndiContextFactoryKey);
    }

    public synchronized void setTimerSettingJndiProviderURL(String value)
    {
        setControlProperty(JndiProviderURLKey, value);
    }

    public String getTimerSettingJndiProviderURL()
    {
        return (String) getControlProperty(JndiProviderURLKey);
    }

    //
    // Callback Event Set Support
    //

    protected class CallbackNotifier extends EventNotifier implements Callback, Serializable
    {
        private static final long serialVersionUID = 1L;

        public CallbackNotifier() {}

        public void onTimeout(long millis, Serializable payload)
        {
            // Only the first listener receives the event; with no listener the event is dropped.
            Iterator listenerIter = ((CallbackNotifier) getEventNotifier(Callback.class)).listenerIterator();
            if (listenerIter.hasNext())
                ((Callback) listenerIter.next()).onTimeout(millis, payload);
        }
    }

    /**
     * Adds to the same notifier that the constructor installed, whose first listener receives each
     * timeout.
     */
    public synchronized void addCallbackListener(Callback listener)
    {
        getEventNotifier(Callback.class).addListener(listener);
    }

    public synchronized void removeCallbackListener(Callback listener)
    {
        getEventNotifier(Callback.class).removeListener(listener);
    }
}
