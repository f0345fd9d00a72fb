// Stand-in for the controls library (org.apache.beehive.controls): sets a control implementation's contextual services;
// {@code <Impl>Initializer} subclasses add their own.
package org.apache.beehive.controls.runtime.bean;

import java.lang.reflect.Field;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.context.Context;

public class ImplInitializer
{
    public ImplInitializer()
    {
    }

    /** Sets each {@code @Context} field: the bean's own context, or the service of the field's type. */
    public void initServices(ControlBean bean, Object controlImpl)
    {
        setContextFields(controlImpl, bean, true);
    }

    /** Clears each {@code @Context} field. */
    public void resetServices(ControlBean bean, Object controlImpl)
    {
        setContextFields(controlImpl, bean, false);
    }

    private static void setContextFields(Object impl, ControlBean bean, boolean set)
    {
        for (Class c = impl.getClass(); c != null; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields())
            {
                if (f.getAnnotation(Context.class) == null)
                    continue;
                Object value = null;
                if (set)
                    value = f.getType().isInstance(bean.getControlBeanContext()) ? bean.getControlBeanContext()
                        : bean.getControlBeanContext().getService(f.getType(), null);
                try
                {
                    f.setAccessible(true);
                    f.set(impl, value);
                }
                catch (IllegalAccessException e)
                {
                    throw new ControlException("Cannot set " + f, e);
                }
            }
    }
}
