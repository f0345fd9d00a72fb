package example;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.beehive.controls.runtime.bean.EventNotifier;
import org.apache.beehive.controls.spi.svc.InterceptorPivotException;

/**
 * The bean of the Greeter control, in the form the controls library generates.
 */
public class GreeterBean extends org.apache.beehive.controls.runtime.bean.ControlBean implements Greeter
{
    static final Method _greetMethod;
    static final Method _Callback_onGreetingEvent;

    static HashMap<Method, String[]> _methodParamMap = new HashMap<Method, String[]>();

    static
    {
        try
        {
            _greetMethod = Greeter.class.getMethod("greet", new Class[] {String.class});
            _methodParamMap.put(_greetMethod, new String[] {"name"});
            _Callback_onGreetingEvent = Callback.class.getMethod("onGreeting", new Class[] {String.class});
            _methodParamMap.put(_Callback_onGreetingEvent, new String[] {"greeting"});
        }
        catch (NoSuchMethodException nsme)
        {
            throw new ExceptionInInitializerError(nsme);
        }
    }

    private static HashMap annotCache = new HashMap();

    public GreeterBean(org.apache.beehive.controls.api.context.ControlBeanContext beanContext, String controlId,
                       org.apache.beehive.controls.api.properties.PropertyMap propMap)
    {
        this(beanContext, controlId, propMap, Greeter.class);
    }

    public GreeterBean()
    {
        this(null, null, null);
    }

    protected GreeterBean(org.apache.beehive.controls.api.context.ControlBeanContext beanContext, String controlId,
                          org.apache.beehive.controls.api.properties.PropertyMap propMap, Class controlInterface)
    {
        super(beanContext, controlId, propMap, controlInterface);
        setEventNotifier(Callback.class, new CallbackNotifier());
    }

    protected java.util.Map getPropertyMapCache()
    {
        return annotCache;
    }

    protected String[] getParameterNames(Method m)
    {
        return _methodParamMap.containsKey(m) ? _methodParamMap.get(m) : super.getParameterNames(m);
    }

    public String greet(String name)
    {
        Object[] argArray = new Object[] {name};
        String rv = null;
        Throwable thrown = null;
        Greeter target = (Greeter) ensureControl();
        try
        {
            preInvoke(_greetMethod, argArray);
            rv = target.greet(name);
        }
        catch (InterceptorPivotException ipe)
        {
            // an interceptor has handled the call; the method does not run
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
            postInvoke(_greetMethod, argArray, rv, thrown);
        }
        return rv;
    }

    protected class CallbackNotifier extends EventNotifier implements Callback, Serializable
    {
        private static final long serialVersionUID = 1L;

        public CallbackNotifier() {}

        public String onGreeting(String greeting)
        {
            Iterator listenerIter = ((CallbackNotifier) getEventNotifier(Callback.class)).listenerIterator();
            return listenerIter.hasNext() ? ((Callback) listenerIter.next()).onGreeting(greeting) : null;
        }
    }

    public synchronized void addCallbackListener(Callback listener)
    {
        getEventNotifier(Callback.class).addListener(listener);
    }

    public synchronized void removeCallbackListener(Callback listener)
    {
        getEventNotifier(Callback.class).removeListener(listener);
    }

    static final Method _deliverMethod;
    static final Method _announceMethod;

    static
    {
        try
        {
            _deliverMethod = Greeter.class.getMethod("deliver", new Class[] {String.class, Integer.TYPE});
            _methodParamMap.put(_deliverMethod, new String[] {"note", "failures"});
            _announceMethod = Greeter.class.getMethod("announce", new Class[] {String.class});
            _methodParamMap.put(_announceMethod, new String[] {"notice"});
        }
        catch (NoSuchMethodException nsme)
        {
            throw new ExceptionInInitializerError(nsme);
        }
    }

    {
        setEventNotifier(Async.class, new AsyncNotifier());
    }

    public void deliver(String note, int failures)
    {
        Object[] argArray = new Object[] {note, failures};
        Throwable thrown = null;
        Greeter target = (Greeter) ensureControl();
        try
        {
            preInvoke(_deliverMethod, argArray);
            target.deliver(note, failures);
        }
        catch (InterceptorPivotException ipe)
        {
            // an interceptor has handled the call; the method does not run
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
            postInvoke(_deliverMethod, argArray, null, thrown);
        }
    }

    public void announce(String notice)
    {
        Object[] argArray = new Object[] {notice};
        Throwable thrown = null;
        Greeter target = (Greeter) ensureControl();
        try
        {
            preInvoke(_announceMethod, argArray);
            target.announce(notice);
        }
        catch (InterceptorPivotException ipe)
        {
            // an interceptor has handled the call; the method does not run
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
            postInvoke(_announceMethod, argArray, null, thrown);
        }
    }

    protected class AsyncNotifier extends EventNotifier implements Async, Serializable
    {
        private static final long serialVersionUID = 1L;

        public AsyncNotifier() {}

        public void onNotice(String notice)
        {
            Iterator listenerIter = ((AsyncNotifier) getEventNotifier(Async.class)).listenerIterator();
            while (listenerIter.hasNext())
                ((Async) listenerIter.next()).onNotice(notice);
        }

        public void onAsyncFailure(String method, Object[] args)
        {
            Iterator listenerIter = ((AsyncNotifier) getEventNotifier(Async.class)).listenerIterator();
            while (listenerIter.hasNext())
                ((Async) listenerIter.next()).onAsyncFailure(method, args);
        }
    }

    public synchronized void addAsyncListener(Async listener)
    {
        getEventNotifier(Async.class).addListener(listener);
    }

    public synchronized void removeAsyncListener(Async listener)
    {
        getEventNotifier(Async.class).removeListener(listener);
    }
}
