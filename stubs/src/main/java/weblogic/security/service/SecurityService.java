// Stand-in for the application server's security service type.
package weblogic.security.service;

/**
 * A service of a security realm, fetched through SecurityServiceManager.getSecurityService.
 */
public interface SecurityService
{
    enum ServiceType
    {
        AUTHENTICATION,
        AUTHORIZE
    }
}
