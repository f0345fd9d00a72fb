// Stand-in for the EJB container's session context of a bean instance.
package weblogic.ejb.container.internal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

import weblogic.ejb.container.interfaces.BaseEJBLocalObjectIntf;
import weblogic.ejb.container.interfaces.WLEJBContext;
import weblogic.ejb20.interfaces.LocalHandle;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;

/**
 * The context of one session bean instance: its application, its local and (optional) remote
 * objects, and the caller, which is the subject current on the thread. The objects are proxies of
 * the bean's view interfaces that run each business method on the bean and hand out handles to
 * themselves; members not in use throw UnsupportedOperationException.
 */
public class SessionContextImpl implements SessionContext, WLEJBContext {
    private static final AuthenticatedSubject KERNEL_ID = PrivilegedActions.getKernelIdentityAction().run();

    private final String applicationName;
    private EJBLocalObject localObject;
    private EJBObject remoteObject;

    public SessionContextImpl(String applicationName) {
        this.applicationName = applicationName;
    }

    /**
     * Creates the bean's local object, and its remote object when remoteInterface is not null.
     */
    public void setViews(Object bean, Class localInterface, Class remoteInterface) {
        localObject = (EJBLocalObject) new View(bean, localInterface, BaseEJBLocalObjectIntf.class).object;
        remoteObject = remoteInterface == null ? null : (EJBObject) new View(bean, remoteInterface).object;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public EJBLocalObject getEJBLocalObject() {
        if (localObject == null) throw new IllegalStateException("The bean has no local view");
        return localObject;
    }

    public EJBObject getEJBObject() {
        if (remoteObject == null) throw new IllegalStateException("The bean has no remote view");
        return remoteObject;
    }

    public Principal getCallerPrincipal() {
        return SecurityServiceManager.getCurrentSubject(KERNEL_ID).getUser();
    }

    public boolean isCallerInRole(String roleName) {
        throw new UnsupportedOperationException("isCallerInRole");
    }

    public MessageContext getMessageContext() {
        throw new UnsupportedOperationException("getMessageContext");
    }

    public EJBHome getEJBHome() {
        throw new UnsupportedOperationException("getEJBHome");
    }

    public EJBLocalHome getEJBLocalHome() {
        throw new UnsupportedOperationException("getEJBLocalHome");
    }

    public Properties getEnvironment() {
        throw new UnsupportedOperationException("getEnvironment");
    }

    public Identity getCallerIdentity() {
        throw new UnsupportedOperationException("getCallerIdentity");
    }

    public boolean isCallerInRole(Identity role) {
        throw new UnsupportedOperationException("isCallerInRole");
    }

    public UserTransaction getUserTransaction() {
        throw new UnsupportedOperationException("getUserTransaction");
    }

    public void setRollbackOnly() {
        throw new UnsupportedOperationException("setRollbackOnly");
    }

    public boolean getRollbackOnly() {
        throw new UnsupportedOperationException("getRollbackOnly");
    }

    public TimerService getTimerService() {
        throw new UnsupportedOperationException("getTimerService");
    }

    /**
     * A local or remote object of the bean, and the handle to it. Business methods run the bean's
     * method of the same name and parameters, and the bean's exceptions reach the caller as they are.
     */
    private static final class View implements InvocationHandler, LocalHandle, Handle {
        private static final long serialVersionUID = 1L;

        private final Object bean;
        private final Object object;

        View(Object bean, Class... interfaces) {
            this.bean = bean;
            this.object = Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, this);
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            switch (method.getName()) {
                case "getLocalHandle":
                case "getHandle":
                    return this;
                case "isIdentical":
                case "equals":
                    return proxy == args[0];
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "toString":
                    return "EJB object of " + bean;
            }
            Class declaring = method.getDeclaringClass();
            if (declaring == EJBObject.class || declaring == EJBLocalObject.class)
                throw new UnsupportedOperationException(method.getName());
            try {
                return bean.getClass().getMethod(method.getName(), method.getParameterTypes()).invoke(bean, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }

        public EJBLocalObject getEJBLocalObject() {
            return (EJBLocalObject) object;
        }

        public EJBObject getEJBObject() {
            return (EJBObject) object;
        }
    }
}
