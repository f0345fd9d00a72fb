/*
 * Answers security questions for the current call by looking up the control container context
 * bound to the current thread and treating it as the container's security service. Role checks and
 * principal lookups are passed to that service. If the thread has no context, or the context does
 * not provide the service, a RuntimeException is thrown. The principal lookup falls back to the
 * anonymous principal when the service reports none.
 */
package com.bea.control.util;

import com.bea.control.container.ControlContainerSecurityService;
import com.bea.wlw.util.internal.ControlResources;

import java.security.AccessController;
import java.security.Principal;

import org.apache.beehive.controls.api.context.ControlContainerContext;
import org.apache.beehive.controls.api.context.ControlThreadContext;

import weblogic.security.WLSPrincipals;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.ContextHandler;
import weblogic.security.service.PrivilegedActions;

public class SecurityHelper
{
    /**
     * Exceptions thrown by getSecurityService for a missing or unsuitable context pass straight
     * out to the caller.
     */
    public static boolean isCallerInRole(String roleName)
    {
        ControlContainerSecurityService ccss = getSecurityService();
        if (ccss == null)
        {
            // getSecurityService throws rather than returning null, so this branch is not reached
            // in practice.
            return false;
        }
        return ccss.isCallerInRole(roleName);
    }

    /**
     * Returns the anonymous user principal whenever the service yields null, so a principal is
     * always returned once a service has been found.
     */
    public static Principal getCallerPrincipal()
    {
        Principal p = null;
        ControlContainerSecurityService ccss = getSecurityService();
        if (ccss != null)
            p = ccss.getCallerPrincipal();
        if (p == null)
        {
            p = WLSPrincipals.getAnonymousUserPrincipal();
        }
        return p;
    }

    /**
     * Both failure cases throw instead of returning null. A missing thread context means the
     * container did not bind one before the call, and a context of another type cannot answer
     * security queries.
     */
    private static ControlContainerSecurityService getSecurityService()
    {
        ControlContainerContext ccc = ControlThreadContext.getContext();
        if (ccc == null)
        {
            // In this case, the control's container is expected to have set the
            // ControlThreadContext before proceeding, so this should never be null
            throw new RuntimeException(ControlResources.getString("crtl_sechlp_missing_context"));
        }

        if (ccc instanceof ControlContainerSecurityService)
            return (ControlContainerSecurityService) ccc;

        throw new RuntimeException(ControlResources.getString("crtl_sechlp_invalid_context"));
    }

    private static ContextHandler getContextHandler()
    {

        return null;
    }

    private static AuthenticatedSubject kernelID =
            (AuthenticatedSubject) AccessController.doPrivileged(
                    PrivilegedActions.getKernelIdentityAction());
}
