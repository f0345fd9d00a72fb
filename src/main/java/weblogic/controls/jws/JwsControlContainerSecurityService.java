/*
 * Answers role and principal checks for controls by finding the JwsControlContainerContext bound
 * to the current thread and delegating to its JwsContext. It has no fields, so any instance gives
 * the same answers on a given thread. When no JWS container context or JwsContext is present,
 * isCallerInRole returns false and getCallerPrincipal returns null.
 */
package weblogic.controls.jws;

import com.bea.control.container.ControlContainerSecurityService;

import java.io.Serializable;
import java.security.Principal;

import org.apache.beehive.controls.api.context.ControlContainerContext;
import org.apache.beehive.controls.api.context.ControlThreadContext;

import weblogic.wsee.jws.JwsContext;

public class JwsControlContainerSecurityService implements Serializable, ControlContainerSecurityService {
    public boolean isCallerInRole(String roleName) {
        JwsControlContainerContext jccc = getJwsControlContainerContext();
        if (jccc == null)
            return false;
        JwsContext jwsContext = jccc.getCurrentJwsContext();
        if (jwsContext == null)
            return false;
        return jwsContext.isCallerInRole(roleName);
    }

    public Principal getCallerPrincipal() {
        JwsControlContainerContext jccc = getJwsControlContainerContext();
        if (jccc == null)
            return null;
        JwsContext jwsContext = jccc.getCurrentJwsContext();
        if (jwsContext == null)
            return null;
        return jwsContext.getCallerPrincipal();
    }

    private JwsControlContainerContext getJwsControlContainerContext() {
        // Any other container type, or no context at all, yields null.
        ControlContainerContext ccc = ControlThreadContext.getContext();
        if (ccc instanceof JwsControlContainerContext)
            return (JwsControlContainerContext) ccc;
        return null;
    }

}
