// Stand-in for the EJB container's enterprise-bean interface.
package weblogic.ejb.container.interfaces;

import javax.ejb.EJBContext;

/**
 * Beans the container generates get their EJB context through this method.
 */
public interface WLEnterpriseBean {
    void __WL_setEJBContext(EJBContext context);
}
