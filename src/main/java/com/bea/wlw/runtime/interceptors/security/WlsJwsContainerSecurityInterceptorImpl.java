/*
 * Supplies the application name and context handler for controls in the web service container. The
 * name is read from the current application rather than from the control, and the handler carries
 * only the arguments, without the HTTP request or response.
 */
package com.bea.wlw.runtime.interceptors.security;

import org.apache.beehive.controls.api.bean.ControlBean;

import weblogic.application.ApplicationAccess;
import weblogic.controls.container.WlsControlContainerContext;
import weblogic.security.service.ContextHandler;

public class WlsJwsContainerSecurityInterceptorImpl
    extends SecurityInterceptorImpl
{
    protected String getApplicationName(ControlBean cb)
    {
        return ApplicationAccess.getApplicationAccess().getCurrentApplicationName();
    }

    protected ContextHandler getContextHandler(ControlBean cb, Object[] args)
    {
        return new ControlContextHandler(args);
    }

    protected WlsControlContainerContext getJwsBeanContext(ControlBean cb)
    {
        // Casts whatever container context getControlContainerContext finds first.
        return (WlsControlContainerContext) getControlContainerContext(cb);
    }
}
