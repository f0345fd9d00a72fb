// Stand-in for the EJB container's hook that instruments bean instances for controls.
package weblogic.ejb.container.controls;

import javax.ejb.EnterpriseBean;

/**
 * Called by the EJB container for each bean instance; the container then uses the bean returned.
 */
public interface ControlInterceptor {
    EnterpriseBean instrumentBean(EnterpriseBean bean);
}
