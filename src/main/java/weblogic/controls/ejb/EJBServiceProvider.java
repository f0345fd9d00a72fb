package weblogic.controls.ejb;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.Iterator;

import javax.ejb.EJBContext;

/**
 * A very simple <code>BeanContextServiceProvider</code> implementation that returns the <code>EJBBeanContext</code>
 * of the <code>BeanContextServices</code> when a request for <code>EJBContext.class</code> service is received.
 * There is only one of these per JVM, because it can return an appropriate <code>EJBBeanContext</code>
 * for any <code>BeanContextServices</code>, as long as it's actually an <code>EJBBeanContext</code>.
 */
final class EJBServiceProvider implements BeanContextServiceProvider {
    /**
     * Holds no state, so one shared instance can serve every EJBBeanContext.
     */
    private static final EJBServiceProvider THE_ONE = new EJBServiceProvider();

    static final EJBServiceProvider getProvider() {
        return THE_ONE;
    }

    private EJBServiceProvider() {
    }

    /**
     * @see BeanContextServiceProvider#getService
     */
    public Object getService(BeanContextServices services, Object requestor, Class serviceClass, Object serviceSelector) {
        // The context itself is the EJBContext service. Any other service class, or a services
        // object that is not an EJBBeanContext, gets null.
        return ( serviceClass == EJBContext.class && (services instanceof EJBBeanContext) ) ?
            services : null;
    }

    /**
     * @see BeanContextServiceProvider#releaseService
     */
    public void releaseService(BeanContextServices services, Object requestor, Object service) {
        // Nothing to do, we own the service.
    }

    /**
     * @see BeanContextServiceProvider#getCurrentServiceSelectors
     */
    public Iterator getCurrentServiceSelectors(BeanContextServices services, Class serviceClass) {
        // Null means this provider offers no service selectors.
        return null;
    }
}
