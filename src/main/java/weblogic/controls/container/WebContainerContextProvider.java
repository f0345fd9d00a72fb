/*
 * Supplies, on each request, a new object that holds the context path of the requesting
 * WebControlContainerContext. Any other BeanContextServices gets null, and the service class and
 * selector are ignored.
 */
package weblogic.controls.container;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.Iterator;

/**
 * BeanContextServiceProvider for services offered by the WebControlContainerContext.
 */
public class WebContainerContextProvider implements BeanContextServiceProvider {
    public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector) {
        if (!(bcs instanceof WebControlContainerContext))
            return null;

        // The path is read once at request time, so later changes to the context are not seen by
        // the returned object.
        String contextPath = ((WebControlContainerContext) bcs).getContextPath();
        return new WebContainerContextServiceImpl(contextPath);
    }

    /**
     * Nothing is held, so there is nothing to release.
     */
    public void releaseService(BeanContextServices services, Object requestor, Object service) {}
    public Iterator getCurrentServiceSelectors(BeanContextServices services, Class serviceClass) { return null; }

    /**
     * Non-static inner class, so each instance also refers to the provider that made it.
     */
    private class WebContainerContextServiceImpl implements WebContainerContextService {
        private String contextPath = null;
        public WebContainerContextServiceImpl(String contextPath) {
            this.contextPath = contextPath;
        }

        public String getContextPath() {
            return this.contextPath;
        }
    }
}
