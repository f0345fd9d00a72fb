// Stand-in for the controls library (org.apache.beehive.controls): a service called around control methods and events.
package org.apache.beehive.controls.spi.svc;

import java.lang.reflect.Method;

import org.apache.beehive.controls.api.bean.ControlBean;

public interface Interceptor
{
    void preInvoke(ControlBean cb, Method m, Object[] args) throws InterceptorPivotException;

    void postInvoke(ControlBean cb, Method m, Object[] args, Object retval, Throwable t);

    void preEvent(ControlBean cb, Class eventSet, Method m, Object[] args) throws InterceptorPivotException;

    void postEvent(ControlBean cb, Class eventSet, Method m, Object[] args, Object retval, Throwable t);
}
