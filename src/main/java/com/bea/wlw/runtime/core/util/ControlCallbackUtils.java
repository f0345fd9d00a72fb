package com.bea.wlw.runtime.core.util;

import com.bea.control.callbacks.CallbackControlContainerContext;

import java.beans.beancontext.BeanContext;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.bean.ControlBean;
import org.apache.beehive.controls.api.context.ControlBeanContext;
import org.apache.beehive.controls.api.context.ControlContainerContext;

/**
 * Helpers for the callbacks a control raises to its client.
 */
public final class ControlCallbackUtils
{
    private ControlCallbackUtils()
    {
    }

    /**
     * The class that receives the control's events: the implementation class of the parent
     * control when the control is nested in one, else the client class named by the container
     * context. Null when the control sits in a container that names no client class.
     */
    public static Class getParentControlBeanClientClass(ControlBean cb)
    {
        BeanContext parent = cb.getBeanContext();

        // A ControlContainerContext is also a ControlBeanContext. It is excluded here so that it
        // is handled as a container, by its client class name, below.
        if ((parent instanceof ControlBeanContext) && !(parent instanceof ControlContainerContext)) {
            ControlBean parentBean = ((ControlBeanContext) parent).getControlBean();
            // Only the runtime bean class offers ensureControl. Any other ControlBean falls
            // through to the container checks.
            if (parentBean instanceof org.apache.beehive.controls.runtime.bean.ControlBean)
                return ((org.apache.beehive.controls.runtime.bean.ControlBean) parentBean).ensureControl().getClass();
        }

        if (!(parent instanceof CallbackControlContainerContext)) return null;

        String clientClassName = ((CallbackControlContainerContext) parent).getControlClientClassName();
        if (clientClassName == null) return null;
        try {
            // Loaded without initialisation, through the thread's context loader, so that
            // application classes resolve.
            return Class.forName(clientClassName, false, Thread.currentThread().getContextClassLoader());
        }
        catch (ClassNotFoundException e) {
            throw new ControlException("Cannot load control client class " + clientClassName, e);
        }
    }
}
