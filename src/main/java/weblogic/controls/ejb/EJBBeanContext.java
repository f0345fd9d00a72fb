package weblogic.controls.ejb;

import java.rmi.RemoteException;
import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBContext;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.EntityContext;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;

import org.apache.beehive.controls.api.bean.ControlBean;
import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.runtime.bean.ControlContainerContext;

import weblogic.controls.container.ConfiguredServiceProvider;
import weblogic.ejb.container.interfaces.BaseEJBLocalObjectIntf;
import weblogic.ejb.container.interfaces.WLEJBContext;

/**
 * A BeanContext.
 *
 */
public final class EJBBeanContext extends ControlContainerContext implements EJBContext {

    /**
     * Set only between beginContext and endContext. Outside that window the EJBContext wrapper
     * methods below throw NullPointerException.
     */
    private EJBContext delegate;

    public EJBBeanContext() {
    }

    /**
     * Initializes a new context and associated transient data. It must create and configure any {@link BeanContextService}
     * objects and add them to the BeanContext.
     *
     * <p><strong>This method is not anticipated to be called directly by Framework consumers.</strong>
     * This method is an integral part of a {@link ControlContainerContext} implementation, that is responsible for
     * creating and installing Services into the specified {@link BeanContext}.&nbsp; The method is invoked
     * during the {@link BeanContextChild#setBeanContext BeanContextChild.setBeanContext} method.
     * Subclasses overriding this method must be sure to call <code>super.initialize()</code>
     * during their initialize processing.</p>
     *
     * @see weblogic.controls.container.ConfiguredServiceProvider#configureServices
     */
    @Override
    public void initialize() {
        // The superclass must be initialized before services are added to this context.
        super.initialize();

        // First, create the provider of the EJBContext service.
        final EJBServiceProvider provider = EJBServiceProvider.getProvider();

        // Add EJBContext service.
        addService(EJBContext.class, provider);

        // Get the configured "user-defined" services.
        ConfiguredServiceProvider.configureServices(this, EJBBeanContext.class);
    }
    
    void beginContext(EJBContext delegate) {
        // The delegate is assigned before super.beginContext() so that anything run while the
        // context begins can already reach the EJBContext.
        this.delegate = delegate;
        super.beginContext();
    }
    
    @Override
    public void endContext() {
        // The superclass teardown runs first, while the delegate is still available to it.
        // Clearing the delegate afterwards keeps the context from holding the bean's EJBContext
        // between calls.
        super.endContext();
        delegate = null;
    }

    /**
     * Obtain the name of the consumer application associated with this context.
     *
     * @return
     *      The logical name of the consumer application.
     */
    public String getApplicationName() {
       // Assumes the delegate is a WLEJBContext; any other context type throws ClassCastException.
       return ((WLEJBContext) this.delegate).getApplicationName();
    }

    /**
     * Safely obtains the current EJBObject regardless of bean type.
     * 
     * @return The current EJBObject, or null if one can't be obtained.
     */
    private EJBObject getEO() {
        // Only session and entity contexts have an EJBObject, so message-driven contexts yield
        // null. IllegalStateException, thrown for example when no remote view exists, is also
        // mapped to null.
        try {
            if (this.delegate instanceof SessionContext) {
                return ((SessionContext) this.delegate).getEJBObject();
            } else if (this.delegate instanceof EntityContext) {
                return ((EntityContext) this.delegate).getEJBObject();
            } else {
                return null;
            }
        } catch (IllegalStateException e) {
            return null;
        }
    }

    /**
     * Safely obtains the current EJBLocalObject regardless of bean type.
     * 
     * @return The current EJBLocalObject, or null if one can't be obtained.
     */
    private EJBLocalObject getELO() {
        // Same rules as getEO, but for the local view.
        try {
            if (this.delegate instanceof SessionContext) {
                return ((SessionContext) this.delegate).getEJBLocalObject();
            } else if (this.delegate instanceof EntityContext) {
                return ((EntityContext) this.delegate).getEJBLocalObject();
            } else {
                return null;
            }
        } catch (IllegalStateException ignore) {
            return null;
        }
    }

    /**
     * @see org.apache.beehive.controls.api.context.ControlContainerContext#getControlHandle
     */
    public ControlHandle getControlHandle(ControlBean bean) {
        // TODO EJBContext provides both Local and Remote interfaces.  As a workaround, we check for the Remote
        // interface first, then the Local interface if the Remote interface is not present.  This likely needs
        // to be improved at a later time.

        // First, check for remote.
        final EJBObject eo = this.getEO();
        // The remote handle is preferred. If getHandle throws RemoteException, the method falls
        // through to the local check instead of failing.
        if (eo != null) {
            try {
                return new RemoteControlHandleImpl(bean.getControlID(), eo.getHandle());
            } catch (RemoteException e) {
                // TODO: Eliminate stacktrace.
                e.printStackTrace();
            }
        }

        // Next, check for local.
        final EJBLocalObject elo = this.getELO();
        // A local handle can only be produced for the container's BaseEJBLocalObjectIntf. Any
        // other local object, or none, leads to a null result.
        if ((elo != null) && (elo instanceof BaseEJBLocalObjectIntf)) {
            return new LocalControlHandleImpl(bean.getControlID(), ((BaseEJBLocalObjectIntf)elo).getLocalHandle());
        }

        // Nothing works.  Since there is no logging available here, we are unable to log that the code fell through.
        return null;
    }

    /**
     * EJBContext wrapper methods
     */
    public EJBHome getEJBHome() {
        // All EJBContext methods forward to the bean's context for the invocation currently in
        // progress.
        return delegate.getEJBHome();
    }

    public EJBLocalHome getEJBLocalHome() {
        return delegate.getEJBLocalHome();
    }

    public Properties getEnvironment() {
        return delegate.getEnvironment();
    }

    public Identity getCallerIdentity() {
        return delegate.getCallerIdentity();
    }

    public Principal getCallerPrincipal() {
        return delegate.getCallerPrincipal();
    }

    public boolean isCallerInRole(Identity identity) {
        return delegate.isCallerInRole(identity);
    }

    public boolean isCallerInRole(String roleName) { 
        return delegate.isCallerInRole(roleName); 
    }

    public UserTransaction getUserTransaction() throws IllegalStateException { 
        return delegate.getUserTransaction(); 
    }

    public void setRollbackOnly() throws IllegalStateException { 
        delegate.setRollbackOnly(); 
    }

    public boolean getRollbackOnly() throws IllegalStateException { 
        return delegate.getRollbackOnly(); 
    }

    public TimerService getTimerService() throws IllegalStateException {
        return delegate.getTimerService();
    }

}
