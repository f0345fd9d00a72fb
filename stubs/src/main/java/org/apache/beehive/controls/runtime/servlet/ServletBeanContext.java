// Stand-in for the controls library (org.apache.beehive.controls): the container context of the controls used while a servlet serves a request.
package org.apache.beehive.controls.runtime.servlet;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.Iterator;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.beehive.controls.runtime.bean.ControlContainerContext;

public class ServletBeanContext extends ControlContainerContext
{
    private static final long serialVersionUID = 1L;

    private transient ServletContext _servletContext;
    private transient ServletRequest _request;
    private transient ServletResponse _response;

    public ServletBeanContext()
    {
    }

    /** Serves the servlet context, request and response of the request it was begun for. */
    public void initialize()
    {
        super.initialize();
        BeanContextServiceProvider provider = new BeanContextServiceProvider() {
            public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object selector)
            {
                return serviceClass == ServletContext.class ? _servletContext
                    : serviceClass == ServletRequest.class ? _request : _response;
            }
            public void releaseService(BeanContextServices bcs, Object requestor, Object service) { }
            public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass) { return null; }
        };
        for (Class service : new Class[] { ServletContext.class, ServletRequest.class, ServletResponse.class })
            addService(service, provider);
    }

    /** Begins the context for one request. */
    public void beginContext(ServletContext context, ServletRequest request, ServletResponse response)
    {
        _servletContext = context;
        _request = request;
        _response = response;
        beginContext();
    }

    public void endContext()
    {
        try
        {
            super.endContext();
        }
        finally
        {
            _servletContext = null;
            _request = null;
            _response = null;
        }
    }

    public ServletContext getServletContext()
    {
        return _servletContext;
    }

    public ServletRequest getServletRequest()
    {
        return _request;
    }

    public ServletResponse getServletResponse()
    {
        return _response;
    }
}
