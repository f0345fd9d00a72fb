// Stand-in for the controls library (org.apache.beehive.controls): the container context of the controls used while a servlet serves a request.
package org.apache.beehive.controls.runtime.servlet;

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
