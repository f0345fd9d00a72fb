package com.bea.wlw.runtime.control.security.authorization;

/**
 * A failure to deploy a control security resource. Checked, and distinct from
 * java.lang.SecurityException.
 */
public class SecurityException extends Exception
{
    /**
     * The serial form of this checked exception is fixed at 1.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Keeps the cause so the deployment failure underneath stays in the stack trace.
     */
    public SecurityException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
