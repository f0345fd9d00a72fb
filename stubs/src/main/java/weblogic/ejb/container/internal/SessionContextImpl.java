// Stand-in for the EJB container's context of a session bean instance.
package weblogic.ejb.container.internal;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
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
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

import weblogic.ejb.container.interfaces.BaseEJBLocalObjectIntf;
import weblogic.ejb.container.interfaces.WLEJBContext;
import weblogic.ejb20.interfaces.LocalHandle;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.InMemoryRealm;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;
import weblogic.transaction.TransactionHelper;

/**
 * The session context of a bean instance: the caller is the subject current on the thread,
 * transactions are the thread's JTA transaction, and the timer service is the bean's. Its local
 * and (optional) remote objects are proxies of the bean's view interfaces that run each business
 * method on the bean and hand out handles to themselves. The bean is no web-service endpoint.
 */
public class SessionContextImpl implements SessionContext, WLEJBContext
{
    @SuppressWarnings("removal")
    private static final AuthenticatedSubject KERNEL_ID =
        AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

    private final String applicationName;
    private final EJBLocalHome home;
    private final TimerService timerService;
    private EJBLocalObject localObject;
    private EJBObject remoteObject;

    /** The timer service may be null for a bean that is no TimedObject. */
    public SessionContextImpl(String applicationName, EJBLocalHome home, TimerService timerService)
    {
        this.applicationName = applicationName;
        this.home = home;
        this.timerService = timerService;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    public void setEJBLocalObject(EJBLocalObject localObject)
    {
        this.localObject = localObject;
    }

    /** Creates the bean's local object, and its remote object when remoteInterface is not null. */
    public void setViews(Object bean, Class localInterface, Class remoteInterface)
    {
        localObject = (EJBLocalObject) new View(bean, localInterface, BaseEJBLocalObjectIntf.class).object;
        remoteObject = remoteInterface == null ? null : (EJBObject) new View(bean, remoteInterface).object;
    }

    public EJBLocalObject getEJBLocalObject()
    {
        if (localObject == null)
            throw new IllegalStateException("The bean has no local object yet");
        return localObject;
    }

    public EJBLocalHome getEJBLocalHome()
    {
        return home;
    }

    public EJBObject getEJBObject()
    {
        if (remoteObject == null)
            throw new IllegalStateException("The bean has no remote view");
        return remoteObject;
    }

    public EJBHome getEJBHome()
    {
        throw new IllegalStateException("The bean has no remote view");
    }

    public MessageContext getMessageContext()
    {
        throw new IllegalStateException("The bean is not a web-service endpoint");
    }

    public Principal getCallerPrincipal()
    {
        AuthenticatedSubject subject = SecurityServiceManager.getCurrentSubject(KERNEL_ID);
        return subject == null ? null : subject.getUser();
    }

    public boolean isCallerInRole(String roleName)
    {
        return InMemoryRealm.isInRole(SecurityServiceManager.getCurrentSubject(KERNEL_ID), roleName);
    }

    public UserTransaction getUserTransaction()
    {
        return TransactionHelper.getTransactionHelper().getUserTransaction();
    }

    public void setRollbackOnly()
    {
        try {
            TransactionHelper.getTransactionHelper().getTransactionManager().setRollbackOnly();
        }
        catch (SystemException e) {
            throw new IllegalStateException("No transaction to mark for rollback", e);
        }
    }

    public boolean getRollbackOnly()
    {
        TransactionManager tm = TransactionHelper.getTransactionHelper().getTransactionManager();
        try {
            if (tm.getTransaction() == null)
                throw new IllegalStateException("No transaction");
            return tm.getStatus() == Status.STATUS_MARKED_ROLLBACK;
        }
        catch (SystemException e) {
            throw new IllegalStateException("Cannot read the transaction status", e);
        }
    }

    public TimerService getTimerService()
    {
        if (timerService == null)
            throw new IllegalStateException("The bean is not a timed object");
        return timerService;
    }

    public Properties getEnvironment()
    {
        throw new UnsupportedOperationException("getEnvironment is deprecated; use JNDI");
    }

    public Identity getCallerIdentity()
    {
        throw new UnsupportedOperationException("getCallerIdentity is deprecated; use getCallerPrincipal");
    }

    public boolean isCallerInRole(Identity role)
    {
        throw new UnsupportedOperationException("isCallerInRole(Identity) is deprecated; use isCallerInRole(String)");
    }

    /**
     * A local or remote object of the bean, and the handle to it. Business methods run the bean's
     * method of the same name and parameters, and the bean's exceptions reach the caller as they are.
     */
    private static final class View implements InvocationHandler, LocalHandle, Handle
    {
        private static final long serialVersionUID = 1L;

        private final Object bean;
        private final Object object;

        View(Object bean, Class... interfaces)
        {
            this.bean = bean;
            this.object = Proxy.newProxyInstance(interfaces[0].getClassLoader(), interfaces, this);
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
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

        public EJBLocalObject getEJBLocalObject()
        {
            return (EJBLocalObject) object;
        }

        public EJBObject getEJBObject()
        {
            return (EJBObject) object;
        }
    }
}
