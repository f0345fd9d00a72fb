package com.bea.wlw.runtime.control.security.authorization;

import java.lang.reflect.Method;

import org.apache.beehive.controls.api.bean.ControlBean;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.AuthorizationManager;
import weblogic.security.service.AuthorizationManagerDeployHandle;
import weblogic.security.service.SecurityApplicationInfoImpl;
import weblogic.security.service.SecurityService;
import weblogic.security.service.SecurityServiceException;
import weblogic.security.service.SecurityServiceManager;
import weblogic.security.spi.ApplicationInfo;

/**
 * Builds and deploys the authorization resources of control event handlers.
 */
public final class SecurityDeploymentUtil
{
    private SecurityDeploymentUtil()
    {
    }

    /**
     * Deployment and checking both build the resource here, so they always match.
     */
    public static ControlEventHandlerResource getControlEventHandlerResource(String appName,
                                                                             String moduleName,
                                                                             Class parent,
                                                                             ControlBean cb,
                                                                             Class eventSet,
                                                                             Method event)
    {
        // The control id comes from the bean, so cb must not be null.
        return new ControlEventHandlerResource(appName, moduleName, parent, cb.getControlID(), eventSet, event);
    }

    /**
     * Deploys the handler's policy in the default realm. Null roles deploy a policy without roles,
     * which leaves the handler open to every caller.
     */
    public static void deployControlEventHandlerResource(String appName,
                                                         String moduleName,
                                                         Class parent,
                                                         ControlBean cb,
                                                         Class eventSet,
                                                         Method event,
                                                         String[] roles,
                                                         AuthenticatedSubject kernelId)
        throws SecurityException
    {
        ControlEventHandlerResource resource =
            getControlEventHandlerResource(appName, moduleName, parent, cb, eventSet, event);
        // The cast assumes the AUTHORIZE service is an AuthorizationManager.
        AuthorizationManager mgr = (AuthorizationManager)
            SecurityServiceManager.getSecurityService(kernelId, DEFAULT_REALM,
                                                      SecurityService.ServiceType.AUTHORIZE);
        try {
            // Each handler gets its own deploy session, named after the application and the
            // control interface.
            AuthorizationManagerDeployHandle hndl =
                mgr.startDeployPolicies(new SecurityApplicationInfoImpl(appName,
                                                                        ApplicationInfo.ComponentType.CONTROL_RESOURCE,
                                                                        cb.getControlInterface().getName()));
            // Null roles become an empty role list rather than being passed on as null.
            mgr.deployPolicy(hndl, resource, (roles == null) ? new String[0] : roles);
            mgr.endDeployPolicies(hndl);
        }
        catch (SecurityServiceException e) {
            // The checked service exception becomes an unchecked SecurityException that names the
            // resource key.
            throw new SecurityException("Cannot deploy the policy of " + resource.getKey(), e);
        }
    }

    // The realm SecurityInterceptorImpl uses for control methods.
    private static final String DEFAULT_REALM = "weblogicDEFAULT";
}
