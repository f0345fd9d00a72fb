// Stand-in for the controls library's assembly failure.
package org.apache.beehive.controls.api.assembly;

public class ControlAssemblyException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ControlAssemblyException(String msg)
    {
        super(msg);
    }

    public ControlAssemblyException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
