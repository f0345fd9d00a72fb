// Stand-in for the EJB container's context of a session bean instance.
package weblogic.ejb.container.internal;

import java.security.AccessController;
import java.security.Identity;
import java.security.Principal;
import java.util.Properties;

import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.SessionContext;
import javax.ejb.TimerService;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;

import weblogic.ejb.container.interfaces.WLEJBContext;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.InMemoryRealm;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;
import weblogic.transaction.TransactionHelper;

/**
 * The session context of a bean with a local view: the caller is the subject current on the
 * thread, transactions are the thread's JTA transaction, and the timer service is the bean's.
 * The bean has no remote view and is no web-service endpoint.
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
        throw new IllegalStateException("The bean has no remote view");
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
}
