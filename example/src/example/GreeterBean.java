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
    /**
     * Looked up once and passed to preInvoke and postInvoke to name the method being called.
     */
    static final Method _greetMethod;
    static final Method _Callback_onGreetingEvent;

    /**
     * Must be declared before both static blocks: static initializers run in text order, and the
     * blocks put into this map. Names are kept here because reflection does not give source
     * parameter names unless the class is compiled to keep them.
     */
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
            // A missing method fails loading of the class, so no instance ever sees a null Method
            // field.
            throw new ExceptionInInitializerError(nsme);
        }
    }

    /**
     * Shared by every GreeterBean; getPropertyMapCache hands this same map to the runtime.
     */
    private static HashMap annotCache = new HashMap();

    public GreeterBean(org.apache.beehive.controls.api.context.ControlBeanContext beanContext, String controlId,
                       org.apache.beehive.controls.api.properties.PropertyMap propMap)
    {
        this(beanContext, controlId, propMap, Greeter.class);
    }

    /**
     * No context, id or properties; all three are null.
     */
    public GreeterBean()
    {
        this(null, null, null);
    }

    protected GreeterBean(org.apache.beehive.controls.api.context.ControlBeanContext beanContext, String controlId,
                          org.apache.beehive.controls.api.properties.PropertyMap propMap, Class controlInterface)
    {
        super(beanContext, controlId, propMap, controlInterface);
        // Set after super(...) returns; the Async notifier is set earlier, by the instance
        // initializer further down.
        setEventNotifier(Callback.class, new CallbackNotifier());
        setEventNotifier(Notice.class, new NoticeNotifier());
    }

    protected java.util.Map getPropertyMapCache()
    {
        return annotCache;
    }

    protected String[] getParameterNames(Method m)
    {
        // Methods with no entry, such as those without parameters, fall back to the superclass
        // lookup.
        return _methodParamMap.containsKey(m) ? _methodParamMap.get(m) : super.getParameterNames(m);
    }

    public String greet(String name)
    {
        Object[] argArray = new Object[] {name};
        String rv = null;
        Throwable thrown = null;
        // Called before the try, so a failure here escapes without preInvoke or postInvoke
        // running.
        Greeter target = (Greeter) ensureControl();
        try
        {
            // Inside the try, so an InterceptorPivotException from preInvoke skips the target and
            // greet returns null.
            preInvoke(_greetMethod, argArray);
            rv = target.greet(name);
        }
        catch (InterceptorPivotException ipe)
        {
            // an interceptor has handled the call; the method does not run
        }
        catch (Throwable t)
        {
            // Recorded before rethrowing so postInvoke in finally sees it. greet declares no
            // checked exceptions, so a checked one leaves wrapped in UndeclaredThrowableException.
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            // Runs on every path past ensureControl, with rv still null unless the target
            // returned.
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
            // Goes through the notifier registered for Callback; only the first listener is asked,
            // and with none the answer is null.
            Iterator listenerIter = ((CallbackNotifier) getEventNotifier(Callback.class)).listenerIterator();
            return listenerIter.hasNext() ? ((Callback) listenerIter.next()).onGreeting(greeting) : null;
        }
    }

    /**
     * Synchronized on the bean, so adding and removing listeners through these methods never
     * overlap.
     */
    public synchronized void addCallbackListener(Callback listener)
    {
        getEventNotifier(Callback.class).addListener(listener);
    }

    public synchronized void removeCallbackListener(Callback listener)
    {
        getEventNotifier(Callback.class).removeListener(listener);
    }

    /**
     * This block runs after the first one, in text order, and adds to the same map.
     */
    static final Method _requiredMethod, _requiresNewMethod, _mandatoryMethod, _neverMethod, _notSupportedMethod, _supportsMethod;
    static final Method _adminOnlyMethod, _asOperatorMethod, _asPrincipalMethod, _describeContainerMethod, _deliverMethod, _announceMethod;

    static
    {
        try
        {
            _requiredMethod = Greeter.class.getMethod("required", new Class[] {String.class});
            _methodParamMap.put(_requiredMethod, new String[] {"failure"});
            _requiresNewMethod = Greeter.class.getMethod("requiresNew", new Class[] {String.class});
            _methodParamMap.put(_requiresNewMethod, new String[] {"failure"});
            _mandatoryMethod = Greeter.class.getMethod("mandatory", new Class[] {String.class});
            _methodParamMap.put(_mandatoryMethod, new String[] {"failure"});
            _neverMethod = Greeter.class.getMethod("never", new Class[] {String.class});
            _methodParamMap.put(_neverMethod, new String[] {"failure"});
            _notSupportedMethod = Greeter.class.getMethod("notSupported", new Class[] {String.class});
            _methodParamMap.put(_notSupportedMethod, new String[] {"failure"});
            _supportsMethod = Greeter.class.getMethod("supports", new Class[] {String.class});
            _methodParamMap.put(_supportsMethod, new String[] {"failure"});
            // No-argument methods get no entry in _methodParamMap.
            _adminOnlyMethod = Greeter.class.getMethod("adminOnly", new Class[0]);
            _asOperatorMethod = Greeter.class.getMethod("asOperator", new Class[0]);
            _asPrincipalMethod = Greeter.class.getMethod("asPrincipal", new Class[0]);
            _describeContainerMethod = Greeter.class.getMethod("describeContainer", new Class[0]);
            // Integer.TYPE matches the int parameter; a lookup with Integer.class would not find
            // the method.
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

    public void required(String failure) throws Exception
    {
        Object[] argArray = new Object[] {failure};
        Throwable thrown = null;
        Greeter target = (Greeter) ensureControl();
        try
        {
            preInvoke(_requiredMethod, argArray);
            target.required(failure);
        }
        catch (InterceptorPivotException ipe)
        {
            // an interceptor has handled the call; the method does not run
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            // Unlike greet, these methods declare throws Exception, so checked exceptions from the
            // target pass through unwrapped; only other Throwables get wrapped.
            if (t instanceof Exception) throw (Exception) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            // A void method, so the result passed is null.
            postInvoke(_requiredMethod, argArray, null, thrown);
        }
    }

    public void requiresNew(String failure) throws Exception
    {
        Object[] argArray = new Object[] {failure};
        Throwable thrown = null;
        Greeter target = (Greeter) ensureControl();
        try
        {
            preInvoke(_requiresNewMethod, argArray);
            target.requiresNew(failure);
        }
        catch (InterceptorPivotException ipe)
        {
            // an interceptor has handled the call; the method does not run
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof Exception) throw (Exception) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_requiresNewMethod, argArray, null, thrown);
        }
    }

    public void mandatory(String failure) throws Exception
    {
        Object[] argArray = new Object[] {failure};
        Throwable thrown = null;
        Greeter target = (Greeter) ensureControl();
        try
        {
            preInvoke(_mandatoryMethod, argArray);
            target.mandatory(failure);
        }
        catch (InterceptorPivotException ipe)
        {
            // an interceptor has handled the call; the method does not run
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof Exception) throw (Exception) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_mandatoryMethod, argArray, null, thrown);
        }
    }

    public void never(String failure) throws Exception
    {
        Object[] argArray = new Object[] {failure};
        Throwable thrown = null;
        Greeter target = (Greeter) ensureControl();
        try
        {
            preInvoke(_neverMethod, argArray);
            target.never(failure);
        }
        catch (InterceptorPivotException ipe)
        {
            // an interceptor has handled the call; the method does not run
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof Exception) throw (Exception) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_neverMethod, argArray, null, thrown);
        }
    }

    public void notSupported(String failure) throws Exception
    {
        Object[] argArray = new Object[] {failure};
        Throwable thrown = null;
        Greeter target = (Greeter) ensureControl();
        try
        {
            preInvoke(_notSupportedMethod, argArray);
            target.notSupported(failure);
        }
        catch (InterceptorPivotException ipe)
        {
            // an interceptor has handled the call; the method does not run
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof Exception) throw (Exception) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_notSupportedMethod, argArray, null, thrown);
        }
    }

    public void supports(String failure) throws Exception
    {
        Object[] argArray = new Object[] {failure};
        Throwable thrown = null;
        Greeter target = (Greeter) ensureControl();
        try
        {
            preInvoke(_supportsMethod, argArray);
            target.supports(failure);
        }
        catch (InterceptorPivotException ipe)
        {
            // an interceptor has handled the call; the method does not run
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            if (t instanceof Exception) throw (Exception) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_supportsMethod, argArray, null, thrown);
        }
    }

    public String adminOnly()
    {
        Object[] argArray = new Object[0];
        String rv = null;
        Throwable thrown = null;
        Greeter target = (Greeter) ensureControl();
        try
        {
            preInvoke(_adminOnlyMethod, argArray);
            rv = target.adminOnly();
        }
        catch (InterceptorPivotException ipe)
        {
            // an interceptor has handled the call; the method does not run
        }
        catch (Throwable t)
        {
            thrown = t;
            if (t instanceof Error) throw (Error) t;
            // SecurityException is a RuntimeException, so a refusal passes through unchanged for
            // callers such as EjbExample to catch.
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            throw new java.lang.reflect.UndeclaredThrowableException(t);
        }
        finally
        {
            postInvoke(_adminOnlyMethod, argArray, rv, thrown);
        }
        return rv;
    }

    public String asOperator()
    {
        Object[] argArray = new Object[0];
        String rv = null;
        Throwable thrown = null;
        Greeter target = (Greeter) ensureControl();
        try
        {
            preInvoke(_asOperatorMethod, argArray);
            rv = target.asOperator();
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
            postInvoke(_asOperatorMethod, argArray, rv, thrown);
        }
        return rv;
    }

    public String asPrincipal()
    {
        Object[] argArray = new Object[0];
        String rv = null;
        Throwable thrown = null;
        Greeter target = (Greeter) ensureControl();
        try
        {
            preInvoke(_asPrincipalMethod, argArray);
            rv = target.asPrincipal();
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
            postInvoke(_asPrincipalMethod, argArray, rv, thrown);
        }
        return rv;
    }

    /**
     * Unicast like Callback: each event goes to the first listener only and answers null when
     * there is none.
     */
    protected class NoticeNotifier extends EventNotifier implements Notice, Serializable
    {
        private static final long serialVersionUID = 1L;

        public String onAdminNotice(String text)
        {
            // Uses this notifier's own listeners, unlike CallbackNotifier, which asks the bean for
            // the notifier registered for its event set.
            Iterator listenerIter = listenerIterator();
            return listenerIter.hasNext() ? ((Notice) listenerIter.next()).onAdminNotice(text) : null;
        }

        public String onOperatorNotice(String text)
        {
            Iterator listenerIter = listenerIterator();
            return listenerIter.hasNext() ? ((Notice) listenerIter.next()).onOperatorNotice(text) : null;
        }

        public String onTransactedNotice(String text)
        {
            Iterator listenerIter = listenerIterator();
            return listenerIter.hasNext() ? ((Notice) listenerIter.next()).onTransactedNotice(text) : null;
        }
    }

    public String describeContainer()
    {
        Object[] argArray = new Object[] {};
        String rv = null;
        Throwable thrown = null;
        Greeter target = (Greeter) ensureControl();
        try
        {
            preInvoke(_describeContainerMethod, argArray);
            rv = target.describeContainer();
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
            postInvoke(_describeContainerMethod, argArray, rv, thrown);
        }
        return rv;
    }

    {
        // Instance initializers run right after super(...) in the constructor that calls it,
        // before the rest of its body, so this notifier is set before the Callback and Notice
        // ones.
        setEventNotifier(Async.class, new AsyncNotifier());
    }

    public void deliver(String note, int failures)
    {
        // failures is boxed to an Integer in the argument array.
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
            // A void method, so the result passed is null.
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

        /**
         * Async is not unicast, so every listener gets onNotice, in the order the iterator gives.
         */
        public void onNotice(String notice)
        {
            Iterator listenerIter = ((AsyncNotifier) getEventNotifier(Async.class)).listenerIterator();
            while (listenerIter.hasNext())
                ((Async) listenerIter.next()).onNotice(notice);
        }

        /**
         * Every listener is told of the failure too, and nothing is returned.
         */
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
