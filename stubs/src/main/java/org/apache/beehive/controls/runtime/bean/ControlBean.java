// Stand-in for the controls library (org.apache.beehive.controls): the base of generated control beans: it binds the implementation, holds the
// properties and event notifiers, and runs the interceptors around calls and events.
package org.apache.beehive.controls.runtime.bean;

import java.beans.beancontext.BeanContext;
import java.beans.beancontext.BeanContextChild;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.bean.ControlInterface;
import org.apache.beehive.controls.api.context.ControlThreadContext;
import org.apache.beehive.controls.api.context.ResourceContext;
import org.apache.beehive.controls.api.events.EventRef;
import org.apache.beehive.controls.api.properties.AnnotatedElementMap;
import org.apache.beehive.controls.api.properties.BaseProperties;
import org.apache.beehive.controls.api.properties.PropertyKey;
import org.apache.beehive.controls.api.properties.PropertyMap;
import org.apache.beehive.controls.spi.svc.Interceptor;
import org.apache.beehive.controls.spi.svc.InterceptorAnnotation;
import org.apache.beehive.controls.spi.svc.InterceptorPivotException;

public abstract class ControlBean implements org.apache.beehive.controls.api.bean.ControlBean
{
    private static final long serialVersionUID = 1L;

    private static final PropertyKey IMPLEMENTATION_KEY =
        new PropertyKey(BaseProperties.class, "controlImplementation");
    private static final AtomicInteger _idCounter = new AtomicInteger();
    /** The interceptors entered by each call in progress on this thread, innermost first. */
    private static final ThreadLocal<Deque<List<Interceptor>>> _entered =
        ThreadLocal.withInitial(ArrayDeque::new);

    private final String _localID;
    private final Class _controlIntf;
    private final ControlBeanContext _cbc;
    private final PropertyMap _initialProperties;
    private final Map<PropertyKey, Object> _properties = new HashMap<PropertyKey, Object>();
    private final Map<Class, EventNotifier> _notifiers = new HashMap<Class, EventNotifier>();
    private final ResourceContext _resourceContext = new BeanResourceContext();
    private PropertyMap _delegateMap;
    private Object _control;
    private transient boolean _resourcesAcquired;

    /**
     * A bean created with no context joins the container context begun on the current thread,
     * if there is one.
     */
    protected ControlBean(org.apache.beehive.controls.api.context.ControlBeanContext context, String id,
                          PropertyMap props, Class controlIntf)
    {
        _controlIntf = controlIntf;
        _localID = id != null ? id : controlIntf.getSimpleName() + "_" + _idCounter.incrementAndGet();
        _initialProperties = props;
        _cbc = new ControlBeanContext(this);
        BeanContext outer = context != null ? context : ControlThreadContext.getContext();
        if (outer != null)
            outer.add(this);
    }

    public ControlBeanContext getControlBeanContext()
    {
        return _cbc;
    }

    public BeanContextChild getBeanContextProxy()
    {
        return _cbc;
    }

    public BeanContext getBeanContext()
    {
        return _cbc.getBeanContext();
    }

    public Class getControlInterface()
    {
        return _controlIntf;
    }

    String getLocalID()
    {
        return _localID;
    }

    /** The id within the container: a nested control's id follows its parent's, after a '/'. */
    public String getControlID()
    {
        BeanContext outer = getBeanContext();
        if (outer instanceof ControlBeanContext && ((ControlBeanContext) outer).getControlBean() != null)
            return ((ControlBeanContext) outer).getControlBean().getControlID() + "/" + _localID;
        return _localID;
    }

    /**
     * The implementation, created on first use: the class named by the controlImplementation
     * property, else the interface's default binding, else {@code <Interface>Impl}; its
     * {@code <Impl>Initializer} (or the plain one) then injects its services.
     */
    public synchronized Object ensureControl()
    {
        if (_control == null)
        {
            String implName = (String) getControlProperty(IMPLEMENTATION_KEY);
            if (implName == null || implName.length() == 0)
                implName = getDefaultBinding(_controlIntf);
            try
            {
                _control = loadClass(implName).getDeclaredConstructor().newInstance();
            }
            catch (Exception e)
            {
                throw new ControlException("Cannot create the implementation " + implName + " of " + getControlID(), e);
            }
            getImplInitializer().initServices(this, _control);
        }
        return _control;
    }

    private static String getDefaultBinding(Class intf)
    {
        ControlInterface ci = (ControlInterface) intf.getAnnotation(ControlInterface.class);
        if (ci != null)
            return ci.defaultBinding().length() > 0 ? ci.defaultBinding() : intf.getName() + "Impl";
        for (Class parent : intf.getInterfaces())
            if (parent.getAnnotation(ControlInterface.class) != null)
                return getDefaultBinding(parent);
        return intf.getName() + "Impl";
    }

    private ImplInitializer getImplInitializer()
    {
        try
        {
            return (ImplInitializer) loadClass(_control.getClass().getName() + "Initializer")
                .getDeclaredConstructor().newInstance();
        }
        catch (ClassNotFoundException e)
        {
            return new ImplInitializer();
        }
        catch (Exception e)
        {
            throw new ControlException("Cannot create the initializer of " + _control.getClass().getName(), e);
        }
    }

    private Class loadClass(String name) throws ClassNotFoundException
    {
        try
        {
            return Class.forName(name, true, getClass().getClassLoader());
        }
        catch (ClassNotFoundException e)
        {
            return Class.forName(name, true, Thread.currentThread().getContextClassLoader());
        }
    }

    //
    // Properties: the bean's own values, then those it was created with, then the container's
    // annotation map for its field or interface, then the property's default.
    //

    protected void setControlProperty(PropertyKey key, Object value)
    {
        _properties.put(key, value);
    }

    protected Object getControlProperty(PropertyKey key)
    {
        if (_properties.containsKey(key))
            return _properties.get(key);
        Object value = _initialProperties == null ? null : _initialProperties.getProperty(key);
        if (value == null)
            value = getDelegateMap().getProperty(key);
        return value != null ? value : key.getDefaultValue();
    }

    private synchronized PropertyMap getDelegateMap()
    {
        if (_delegateMap == null)
        {
            ControlContainerContext container = _cbc.getContainer();
            if (container != null)
                container.getBeanAnnotationMap(this, _controlIntf);
            if (_delegateMap == null)
                _delegateMap = new AnnotatedElementMap(_controlIntf);
        }
        return _delegateMap;
    }

    synchronized void setDelegateMap(PropertyMap map)
    {
        _delegateMap = map;
    }

    protected abstract Map getPropertyMapCache();

    //
    // Events
    //

    protected void setEventNotifier(Class eventSet, EventNotifier notifier)
    {
        _notifiers.put(eventSet, notifier);
    }

    public EventNotifier getEventNotifier(Class eventSet)
    {
        return _notifiers.get(eventSet);
    }

    /**
     * Delivers an event that arrived through the container: to the implementation when it
     * implements the event set, else to the bean's notifier and its listeners.
     */
    Object dispatchEvent(EventRef event, Object[] args)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
        Method m;
        try
        {
            m = event.getEventMethod();
        }
        catch (NoSuchMethodException e)
        {
            throw new IllegalArgumentException("No event " + event + " on " + getControlID());
        }
        Class eventSet = m.getDeclaringClass();
        // an event method inherited from a super-interface is raised on the bean's event set extending it
        if (!_notifiers.containsKey(eventSet))
            for (Class set : _notifiers.keySet())
                if (eventSet.isAssignableFrom(set))
                    eventSet = set;
        Object target = ensureControl();
        if (!eventSet.isInstance(target))
            target = getEventNotifier(eventSet);
        if (target == null)
            throw new IllegalArgumentException("Control " + getControlID() + " has no event set " + eventSet.getName());

        acquireResources();
        List<Interceptor> entered = new ArrayList<Interceptor>();
        Object retval = null;
        Throwable thrown = null;
        try
        {
            for (Interceptor i : getInterceptors(m, eventSet))
            {
                i.preEvent(this, eventSet, m, args);
                entered.add(0, i);
            }
            retval = m.invoke(target, args);
            return retval;
        }
        catch (InterceptorPivotException pivot)
        {
            return null;
        }
        catch (InvocationTargetException ite)
        {
            thrown = ite.getCause();
            throw ite;
        }
        catch (RuntimeException | Error e)
        {
            thrown = e;
            throw e;
        }
        finally
        {
            for (Interceptor i : entered)
                i.postEvent(this, eventSet, m, args, retval, thrown);
        }
    }

    //
    // Calls: generated methods call preInvoke before the implementation and postInvoke after.
    //

    /**
     * Runs the interceptors named by the method's and the interface's annotations; an
     * InterceptorPivotException means the method is not to be run.
     */
    protected void preInvoke(Method m, Object[] args) throws InterceptorPivotException
    {
        List<Interceptor> entered = new ArrayList<Interceptor>();
        _entered.get().push(entered);
        acquireResources();
        for (Interceptor i : getInterceptors(m, _controlIntf))
        {
            i.preInvoke(this, m, args);
            entered.add(0, i);
        }
    }

    protected void postInvoke(Method m, Object[] args, Object retval, Throwable t)
    {
        Deque<List<Interceptor>> calls = _entered.get();
        if (calls.isEmpty())
            return;
        for (Interceptor i : calls.pop())
            i.postInvoke(this, m, args, retval, t);
    }

    private List<Interceptor> getInterceptors(Method m, Class type)
    {
        Set<Class> services = new LinkedHashSet<Class>();
        for (Annotation[] annots : new Annotation[][] { m.getAnnotations(), type.getAnnotations() })
            for (Annotation a : annots)
            {
                InterceptorAnnotation ia = a.annotationType().getAnnotation(InterceptorAnnotation.class);
                if (ia != null)
                    services.add(ia.service());
            }
        List<Interceptor> interceptors = new ArrayList<Interceptor>();
        for (Class service : services)
        {
            Object interceptor = _cbc.getService(service, null);
            if (interceptor instanceof Interceptor)
                interceptors.add((Interceptor) interceptor);
        }
        return interceptors;
    }

    protected String[] getParameterNames(Method m)
    {
        String[] names = new String[m.getParameterCount()];
        for (int i = 0; i < names.length; i++)
            names[i] = m.getParameters()[i].getName();
        return names;
    }

    //
    // Resources: acquired on the first call in a container context, released when it ends.
    //

    ResourceContext getResourceContext()
    {
        return _resourceContext;
    }

    private void acquireResources()
    {
        if (!_resourcesAcquired)
        {
            ControlContainerContext container = _cbc.getContainer();
            if (container != null)
            {
                _resourcesAcquired = true;
                container.addResourceContext(_resourceContext, this);
            }
        }
    }

    void resourcesReleased()
    {
        _resourcesAcquired = false;
    }

    private static class BeanResourceContext implements ResourceContext, java.io.Serializable
    {
        private static final long serialVersionUID = 1L;
    }

    // The implementation's contextual services are not serialized with it; they are set again
    // once it is read back.
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        if (_control != null)
            getImplInitializer().resetServices(this, _control);
        try
        {
            out.defaultWriteObject();
        }
        finally
        {
            if (_control != null)
                getImplInitializer().initServices(this, _control);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        if (_control != null)
            getImplInitializer().initServices(this, _control);
    }

    public String toString()
    {
        return getClass().getName() + "[" + getControlID() + "]";
    }
}
