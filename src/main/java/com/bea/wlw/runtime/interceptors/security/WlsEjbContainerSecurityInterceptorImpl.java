/*
 * Supplies the application name and context handler for controls hosted in an EJB container. The
 * name comes from the EJB bean context found by walking up the control's bean contexts, and the
 * handler carries only the arguments.
 */
package com.bea.wlw.runtime.interceptors.security;

import org.apache.beehive.controls.api.bean.ControlBean;

import weblogic.controls.ejb.EJBBeanContext;
import weblogic.security.service.ContextHandler;

public class WlsEjbContainerSecurityInterceptorImpl
    extends SecurityInterceptorImpl
{
    protected String getApplicationName(ControlBean cb)
    {
        // The cast fails if the nearest container context is not an EJBBeanContext, and
        // ControlException is thrown when there is none.
        EJBBeanContext context = getEJBBeanContext(cb);
        return context.getApplicationName();
    }

    protected ContextHandler getContextHandler(ControlBean cb, Object[] args)
    {
        return new ControlContextHandler(args);
    }

    protected EJBBeanContext getEJBBeanContext(ControlBean cb)
    {
        return (EJBBeanContext) getControlContainerContext(cb);
    }
}
