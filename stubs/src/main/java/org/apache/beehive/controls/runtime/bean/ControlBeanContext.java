// Stand-in for the controls library (org.apache.beehive.controls): the bean context that holds one control bean's services and nested controls.
package org.apache.beehive.controls.runtime.bean;

import java.beans.beancontext.BeanContext;
import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.beans.beancontext.BeanContextServicesSupport;
import java.lang.annotation.Annotation;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.TooManyListenersException;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.properties.PropertyKey;

public class ControlBeanContext extends BeanContextServicesSupport
    implements org.apache.beehive.controls.api.context.ControlBeanContext
{
    private static final long serialVersionUID = 1L;

    private final ControlBean _bean;
    private transient Map<Class, BeanContextServiceProvider> _providers;

    protected ControlBeanContext(ControlBean bean)
    {
        _bean = bean;
    }

    public ControlBean getControlBean()
    {
        return _bean;
    }

    public boolean addService(Class serviceClass, BeanContextServiceProvider provider)
    {
        if (_providers == null)
            _providers = new HashMap<Class, BeanContextServiceProvider>();
        _providers.put(serviceClass, provider);
        return super.addService(serviceClass, provider);
    }

    /**
     * A bean's context asks the context around it; a container answers from its own providers.
     */
    public <T> T getService(Class<T> serviceClass, Object selector)
    {
        BeanContext outer = getBeanContext();
        if (outer instanceof BeanContextServices)
        {
            try
            {
                return (T) ((BeanContextServices) outer).getService(this, this, serviceClass, selector, this);
            }
            catch (TooManyListenersException e)
            {
                throw new ControlException("Cannot get service " + serviceClass.getName(), e);
            }
        }
        BeanContextServiceProvider provider = _providers == null ? null : _providers.get(serviceClass);
        return provider == null ? null : (T) provider.getService(this, this, serviceClass, selector);
    }

    public <T extends Annotation> T getControlPropertySet(final Class<T> propertySet)
    {
        return (T) Proxy.newProxyInstance(propertySet.getClassLoader(), new Class[] { propertySet },
            (proxy, method, args) -> {
                if (method.getName().equals("annotationType"))
                    return propertySet;
                if (method.getDeclaringClass() == Object.class)
                    return method.invoke(propertySet.getName() + " of " + _bean.getControlID(), args);
                return _bean.getControlProperty(new PropertyKey(propertySet, method.getName()));
            });
    }

    public ControlHandle getControlHandle()
    {
        ControlContainerContext container = getContainer();
        return container == null ? null : container.getControlHandle(_bean);
    }

    /** The container context this context is nested in, or itself. */
    ControlContainerContext getContainer()
    {
        BeanContext bc = this;
        while (bc != null && !(bc instanceof ControlContainerContext))
            bc = bc.getBeanContext();
        return (ControlContainerContext) bc;
    }
}
