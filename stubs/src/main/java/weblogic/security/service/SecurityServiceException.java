// Stand-in for the application server's security service exception.
package weblogic.security.service;

public class SecurityServiceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public SecurityServiceException(String message)
    {
        super(message);
    }
}
