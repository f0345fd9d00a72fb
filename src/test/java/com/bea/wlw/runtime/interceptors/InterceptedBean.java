package com.bea.wlw.runtime.interceptors;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.beehive.controls.runtime.bean.ControlBean;

import weblogic.controls.container.WlsControlContainerContext;

/**
 * A bean of a test control interface in a web-service container context: its calls run through
 * the interceptors that context's services file names, as a generated bean's do.
 */
public class InterceptedBean extends ControlBean
{
    public InterceptedBean(Class controlInterface)
    {
        super(new WlsControlContainerContext(), null, null, controlInterface);
    }

    protected Map getPropertyMapCache()
    {
        return null;
    }

    /** Runs body as the interface's no-argument method of that name. */
    public <T> T call(String method, Callable<T> body) throws Exception
    {
        // Only a public method with no parameters is found; any other name throws
        // NoSuchMethodException.
        Method m = getControlInterface().getMethod(method);
        T rv = null;
        Throwable thrown = null;
        try
        {
            // If preInvoke throws, postInvoke still runs with that throwable and a null result.
            preInvoke(m, null);
            return rv = body.call();
        }
        catch (Throwable t)
        {
            thrown = t;
            throw t;
        }
        finally
        {
            // Runs on success and failure alike, with the body's result or throwable, so
            // interceptors can end what preInvoke began.
            postInvoke(m, null, rv, thrown);
        }
    }
}
