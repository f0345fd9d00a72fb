// Stand-in for the controls library (org.apache.beehive.controls): its unchecked control failure.
package org.apache.beehive.controls.api;

public class ControlException extends RuntimeException
{
    public ControlException(String message)
    {
        super(message);
    }

    public ControlException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
