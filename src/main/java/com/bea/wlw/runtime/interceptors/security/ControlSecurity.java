/*
 * Gives subclasses access to the WebLogic security service under the kernel identity, which is
 * obtained once per class load through a privileged action. Subclasses use it to push, pop and
 * read the current subject and to look up the authentication and authorization services for a
 * realm.
 */
package com.bea.wlw.runtime.interceptors.security;

import java.security.AccessController;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.AuthorizationManager;
import weblogic.security.service.PrincipalAuthenticator;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityService;
import weblogic.security.service.SecurityServiceManager;

public class ControlSecurity
{

    protected void pushSubject(AuthenticatedSubject subject)
    {
        SecurityServiceManager.pushSubject(kernelID, subject);
    }

    protected void popSubject()
    {
        SecurityServiceManager.popSubject(kernelID);
    }

    protected AuthenticatedSubject getCurrentSubject()
    {
        return SecurityServiceManager.getCurrentSubject(kernelID);
    }

     /**
      * Looked up anew on every call, unlike the authorization manager, and cast from the generic
      * service lookup.
      */
     protected PrincipalAuthenticator getPrincipalAuthenticator(String realm)
     {
         return (PrincipalAuthenticator) SecurityServiceManager.getSecurityService(kernelID,
                                                                                   realm,
                                                                                   SecurityService.ServiceType.AUTHENTICATION);
     }

    /**
     * Fetched on first use and cached on the instance, so later calls get the cached manager
     * whatever realm they pass.
     */
    protected AuthorizationManager getAuthorizationManager(String realm)
    {
        if (_authorizationManager == null)
            _authorizationManager =
                 (AuthorizationManager) SecurityServiceManager.getSecurityService(kernelID, realm, SecurityService.ServiceType.AUTHORIZE);
        return _authorizationManager;
    }
     
    // Private data
    private static AuthenticatedSubject kernelID = (AuthenticatedSubject) AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());
    /**
     * Transient, so after deserialization the field is null and the getter looks the manager up
     * again.
     */
    private transient AuthorizationManager _authorizationManager;
}
