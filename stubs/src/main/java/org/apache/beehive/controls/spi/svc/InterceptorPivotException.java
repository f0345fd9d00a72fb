// Stand-in for the controls library (org.apache.beehive.controls): thrown by an interceptor that has handled a call itself, so the method is not run.
package org.apache.beehive.controls.spi.svc;

public class InterceptorPivotException extends Exception
{
    public InterceptorPivotException(String interceptorName, String message)
    {
        super(interceptorName + ": " + message);
    }
}
