/*
 * Supplies the security checks inherited from SecurityInterceptorImpl with data from the servlet
 * environment of a control call: the HTTP request and response, the security realm name and the
 * application name. Every lookup starts from getWlsServletBeanContext, which casts the bean's
 * container context. Each accessor throws a ControlException when the object it needs is absent or
 * not of the HTTP or web-application type.
 */
package com.bea.wlw.runtime.interceptors.security;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.bean.ControlBean;

import weblogic.controls.container.WlsServletBeanContext;
import weblogic.security.service.ContextHandler;
import weblogic.servlet.internal.WebAppServletContext;

/**
 * This interceptor provides access to the <code>HttpServletRequest</code>
 * and <code>WebAppServletContext</code> objects associated with an invocation of a control
 * method, and uses those to perform authentication/authorization checks.
 *
 */
public class WlsServletContainerSecurityInterceptorImpl extends SecurityInterceptorImpl
{

    protected ContextHandler getContextHandler( ControlBean cb, Object[] args )
    {
        // The call arguments travel with the request and response in one handler; either getter
        // throws before the handler is built if its object is missing.
        return new ControlContextHandler( args,
                                          getHttpServletRequest(cb),
                                          getHttpServletResponse(cb) );
    }

    protected String getSecurityRealm( ControlBean cb )
    {
        // The realm and the application name both come from the same web-application context, so a
        // call outside a web application fails here with a ControlException.
        return getWebAppServletContext(cb).getSecurityRealmName();
    }

    protected String getApplicationName( ControlBean cb )
    {
        return getWebAppServletContext(cb).getApplicationName();
    }

    protected HttpServletRequest getHttpServletRequest( ControlBean cb )
    {
        ServletRequest req = getWlsServletBeanContext(cb).getServletRequest();
        // A null also fails the instanceof test, so a missing request and a non-HTTP request raise
        // the same exception.
        if (req == null || !(req instanceof HttpServletRequest)) {
            throw new ControlException("Cannot obtain http-servlet-request");
        }

        return (HttpServletRequest) req;
    }

    protected HttpServletResponse getHttpServletResponse( ControlBean cb)
    {
        ServletResponse resp = getWlsServletBeanContext(cb).getServletResponse();
        if ( resp == null || ! ( resp instanceof HttpServletResponse ) ) {
            throw new ControlException("Cannot obtain http-servlet-response");
        }
        return( HttpServletResponse ) resp;
    }

    protected WebAppServletContext getWebAppServletContext(ControlBean cb)
    {
       ServletContext ctxt = getWlsServletBeanContext(cb).getServletContext();
       if ( ctxt == null || !( ctxt instanceof WebAppServletContext ) ) {
            throw new ControlException("Cannot obtain servlet-response context");
       }
       return (WebAppServletContext) ctxt;
    }

    protected WlsServletBeanContext getWlsServletBeanContext(ControlBean cb)
    {
        // The cast throws ClassCastException when the container context is not a
        // WlsServletBeanContext, before any null check in the callers.
        return (WlsServletBeanContext) getControlContainerContext(cb);
    }
}
