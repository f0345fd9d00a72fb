// Stand-in for the application server's policy deployment handle.
package weblogic.security.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects the policies of one component between startDeployPolicies and endDeployPolicies.
 */
public final class AuthorizationManagerDeployHandle
{
    final String componentName;
    final Map<String, List<String>> policies = new HashMap<String, List<String>>();
    boolean ended;

    AuthorizationManagerDeployHandle(String componentName)
    {
        this.componentName = componentName;
    }
}
