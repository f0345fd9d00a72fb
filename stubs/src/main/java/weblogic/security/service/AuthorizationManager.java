// Stand-in for the application server's authorization manager.
package weblogic.security.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.spi.Resource;

/**
 * Keeps the deployed policies, each a list of role names per resource key, and decides access
 * from the subject's roles in the in-memory realm.
 */
public class AuthorizationManager implements SecurityService
{
    private final Map<String, List<String>> policies = new ConcurrentHashMap<String, List<String>>();

    AuthorizationManager()
    {
    }

    /**
     * A resource with no policy, or a policy without roles, is open; otherwise the subject must
     * be in one of the policy's roles.
     */
    public boolean isAccessAllowed(AuthenticatedSubject subject, Resource resource, ContextHandler handler)
    {
        List<String> roles = policies.get(resource.getKey());
        if ((roles == null) || roles.isEmpty()) return true;
        for (String role : roles) {
            if (InMemoryRealm.isInRole(subject, role)) return true;
        }
        return false;
    }

    public AuthorizationManagerDeployHandle startDeployPolicies(SecurityApplicationInfo info)
        throws SecurityServiceException
    {
        if ((info.getComponentType() == null) || (info.getComponentName() == null))
            throw new SecurityServiceException("Component type and name are required to deploy policies");
        return new AuthorizationManagerDeployHandle(info.getComponentName());
    }

    /**
     * Blank role names are dropped and the others trimmed, so null, {} and {" "} give a policy
     * without roles. The policy takes effect at endDeployPolicies.
     */
    public void deployPolicy(AuthorizationManagerDeployHandle handle, Resource resource, String[] roles)
        throws SecurityServiceException
    {
        checkOpen(handle);
        List<String> names = new ArrayList<String>();
        if (roles != null) {
            for (String role : roles) {
                if ((role != null) && (role.trim().length() > 0)) names.add(role.trim());
            }
        }
        handle.policies.put(resource.getKey(), names);
    }

    /**
     * Puts the handle's policies in force, replacing earlier policies of the same resources.
     */
    public void endDeployPolicies(AuthorizationManagerDeployHandle handle)
        throws SecurityServiceException
    {
        checkOpen(handle);
        handle.ended = true;
        policies.putAll(handle.policies);
    }

    private static void checkOpen(AuthorizationManagerDeployHandle handle) throws SecurityServiceException
    {
        if (handle.ended)
            throw new SecurityServiceException("Policy deployment of " + handle.componentName + " has ended");
    }
}
