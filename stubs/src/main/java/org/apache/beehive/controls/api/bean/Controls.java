// Stand-in for the controls library (org.apache.beehive.controls): creates control beans and wires a client's control fields.
package org.apache.beehive.controls.api.bean;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.context.ControlBeanContext;
import org.apache.beehive.controls.api.events.EventHandler;
import org.apache.beehive.controls.api.properties.PropertyMap;
import org.apache.beehive.controls.runtime.bean.ControlContainerContext;

public class Controls
{
    /** Creates the bean of that class in the given context under that id. */
    public static ControlBean instantiate(ClassLoader cl, String beanClassName, PropertyMap props,
                                          ControlBeanContext cbc, String id)
        throws ClassNotFoundException
    {
        Class beanClass = cl.loadClass(beanClassName);
        try
        {
            return (ControlBean) beanClass.getConstructor(ControlBeanContext.class, String.class, PropertyMap.class)
                .newInstance(cbc, id, props);
        }
        catch (InvocationTargetException e)
        {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                : new ControlException("Cannot create " + beanClassName, e.getCause());
        }
        catch (ReflectiveOperationException e)
        {
            throw new ControlException("Cannot create " + beanClassName, e);
        }
    }

    /**
     * Creates a bean in the given context for each control field of the client, with the field's
     * name as id and the field's annotations as its properties, and registers the client's
     * {@code @EventHandler} methods as listeners of those beans.
     */
    public static void initializeClient(ClassLoader cl, Object client, ControlBeanContext cbc)
        throws ClassNotFoundException
    {
        // The library loads and runs an initializer class generated for the client class, and
        // fails with ClassNotFoundException when it is absent. This stub needs no such class: it
        // finds control fields and event handler methods by reflection.
        if (cl == null)
            cl = client.getClass().getClassLoader();
        Map<String, ControlBean> beans = new HashMap<String, ControlBean>();
        for (Class c = client.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
            {
                String beanClassName = getBeanClassName(f.getType());
                if (beanClassName == null || Modifier.isStatic(f.getModifiers()))
                    continue;
                ControlBean bean = instantiate(cl, beanClassName, null, cbc, f.getName());
                ControlContainerContext container = getContainer(bean);
                if (container != null)
                    container.getBeanAnnotationMap((org.apache.beehive.controls.runtime.bean.ControlBean) bean, f);
                try
                {
                    f.setAccessible(true);
                    f.set(client, bean);
                }
                catch (IllegalAccessException e)
                {
                    throw new ControlException("Cannot set control field " + f, e);
                }
                beans.put(f.getName(), bean);
            }

        Map<String, Listener> listeners = new HashMap<String, Listener>();
        for (Class c = client.getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
            {
                EventHandler eh = m.getAnnotation(EventHandler.class);
                if (eh == null)
                    continue;
                ControlBean bean = beans.get(eh.field());
                if (bean == null)
                    throw new ControlException("No control field " + eh.field() + " for event handler " + m);
                String key = eh.field() + "/" + eh.eventSet().getName();
                Listener listener = listeners.get(key);
                if (listener == null)
                {
                    listener = new Listener(client);
                    listeners.put(key, listener);
                    ((org.apache.beehive.controls.runtime.bean.ControlBean) bean).getEventNotifier(eh.eventSet())
                        .addListener(Proxy.newProxyInstance(eh.eventSet().getClassLoader(),
                                                            new Class[] { eh.eventSet() }, listener));
                }
                listener.handlers.put(eh.eventName(), new Object[] { m.getDeclaringClass(), m.getName(), m.getParameterTypes() });
            }
    }

    /** The bean class for a control field's type, or null when the field holds no control. */
    private static String getBeanClassName(Class type)
    {
        if (org.apache.beehive.controls.runtime.bean.ControlBean.class.isAssignableFrom(type))
            return type.getName();
        return type.isInterface() && isControlInterface(type) ? type.getName() + "Bean" : null;
    }

    private static boolean isControlInterface(Class type)
    {
        if (type.getAnnotation(ControlInterface.class) != null || type.getAnnotation(ControlExtension.class) != null)
            return true;
        for (Class parent : type.getInterfaces())
            if (isControlInterface(parent))
                return true;
        return false;
    }

    private static ControlContainerContext getContainer(ControlBean bean)
    {
        Object bc = bean.getBeanContext();
        while (bc != null && !(bc instanceof ControlContainerContext))
            bc = ((java.beans.beancontext.BeanContext) bc).getBeanContext();
        return (ControlContainerContext) bc;
    }

    /** Routes a bean's events to the client's handler methods, by event name. */
    private static class Listener implements InvocationHandler, Serializable
    {
        private static final long serialVersionUID = 1L;

        private final Object client;
        private final Map<String, Object[]> handlers = new HashMap<String, Object[]>();

        Listener(Object client)
        {
            this.client = client;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            if (method.getDeclaringClass() == Object.class)
                return method.invoke(this, args);
            Object[] handler = handlers.get(method.getName());
            if (handler == null)
                return null;
            Method m = ((Class) handler[0]).getDeclaredMethod((String) handler[1], (Class[]) handler[2]);
            m.setAccessible(true);
            try
            {
                return m.invoke(client, args);
            }
            catch (InvocationTargetException e)
            {
                throw e.getCause();
            }
        }
    }
}
