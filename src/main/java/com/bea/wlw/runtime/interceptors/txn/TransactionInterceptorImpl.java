/*
 * Applies the TransactionAttribute of a control method or event around that invocation on the
 * current thread. The pre hook reads the attribute and compares it with the thread's transaction
 * status. It then begins a transaction, suspends the current one, or throws, and it records what
 * it began and suspended on two per-thread stacks. The matching post hook pops those records and
 * marks a transaction rollback-only if the call threw. It then commits or rolls back what was
 * begun and resumes what was suspended, so pre and post hooks must pair up per call on the same
 * thread.
 */
package com.bea.wlw.runtime.interceptors.txn;

import com.bea.control.annotations.TransactionAttribute;
import com.bea.control.interceptors.TransactionInterceptor;
import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Deque;
import java.util.LinkedList;

import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.bean.ControlBean;
import org.apache.beehive.controls.api.context.ControlBeanContext;

import weblogic.controls.container.ExtendedTransactionService;
import weblogic.transaction.TransactionHelper;

/**
 * JTA/JTS Transaction handling for controls invoked within the WLS container.
 */
public class TransactionInterceptorImpl implements TransactionInterceptor {

    /**
     * A method with no attribute on itself or on the control interface pushes nothing, and
     * postInvoke skips it the same way, which keeps the per-thread stacks balanced.
     */
    public void preInvoke(ControlBean cb, Method m, Object[] args) {
        TransactionAttribute ta = getTransactionAttribute(cb, m);
        if (ta == null)
            return;
        // false marks a direct method call, so the callback shortcut for events is never taken
        // here.
        preEnforceTransaction(ta, cb.getControlBeanContext(), false);
    }


    /**
     * Pops what this call's preInvoke began and suspended, so it ends and resumes only those, not
     * what a nested call on the same thread began or suspended.
     */
    public void postInvoke(ControlBean cb, Method m, Object[] args, Object retval, Throwable t) {
        TransactionAttribute ta = getTransactionAttribute(cb, m);
        if (ta == null)
            return;
        UserTransaction begun = _userTxn.get().pop();
        Transaction suspended = _suspendedTxn.get().pop();
        // The rollback decision is made before postEnforceTransaction runs, so a transaction
        // marked here is rolled back rather than committed.
        if (t != null)
            handleInvokeException(t, begun, ta.rollbackOnCheckedException());
        postEnforceTransaction(ta, begun, suspended);
    }


    /**
     * Same as preInvoke but for event callbacks; true lets REQUIRED and REQUIRES_NEW defer to a
     * container service that sets up the callback's transaction.
     */
    public void preEvent(ControlBean cb, Class eventSet, Method m, Object[] args) {
        TransactionAttribute ta = getTransactionAttribute(cb, m);
        if (ta != null)
            preEnforceTransaction(ta, cb.getControlBeanContext(), true);
    }


    public void postEvent(ControlBean cb, Class eventSet, Method m, Object[] args, Object retVal, Throwable t) {
        TransactionAttribute ta = getTransactionAttribute(cb, m);
        if (ta == null)
            return;
        UserTransaction begun = _userTxn.get().pop();
        Transaction suspended = _suspendedTxn.get().pop();
        if (t != null)
            handleInvokeException(t, begun, ta.rollbackOnCheckedException());
        postEnforceTransaction(ta, begun, suspended);
    }


    /**
     * Enforces the attribute against the thread's current state; once it passes, pushes what this
     * call began and what it suspended (null for none) for its post call, and postEnforceTransaction
     * undoes exactly those.
     */
    private void preEnforceTransaction(TransactionAttribute ta, ControlBeanContext cbc, boolean isForCallback) {
        // Fetched before the switch even for attributes that never begin anything, so a missing
        // UserTransaction fails every attributed call.
        UserTransaction userTxn = getUserTransaction();
        UserTransaction begun = null;
        Transaction suspended = null;

        int status = -1;
        // The thread's own transaction takes precedence; the UserTransaction's status is consulted
        // only when the thread has none.
        Transaction existingTxn = getExistingTransaction();

        // If there is a transaction in progress, it's effectively active but
        // maybe we should verify from both APIs???
        if (existingTxn != null)
            status = getStatus(existingTxn);
        else
            status = getStatus(userTxn);


        // Example: with REQUIRES_NEW and an active transaction T, T is suspended, a new one begins
        // and (userTxn, T) is pushed; postEnforceTransaction later commits the new one and resumes
        // T. SUPPORTS and unknown values change nothing and push (null, null).
        switch (ta.value()) {
            case MANDATORY:
                // Only ACTIVE passes, so a transaction already marked for rollback fails MANDATORY
                // too.
                if (status != Status.STATUS_ACTIVE) {
                    String message = ControlResources.getString("ctrl_txn_mandatory_error", getTxnStatus(status));
                    logger.error(message);
                    throw new ControlException(message);
                }
                break;
            case NEVER:
                // Any status other than NO_TRANSACTION fails, including a marked or completing
                // transaction.
                if (status != Status.STATUS_NO_TRANSACTION) {
                    String message = ControlResources.getString("ctrl_txn_never_error", getTxnStatus(status));
                    logger.error(message);
                    throw new ControlException(message);
                }
                break;
            case REQUIRED:
            {
                // If a container service can set up the callback's transaction, the thread is left
                // untouched and only nulls are pushed; without the service, or if it declines, the
                // normal REQUIRED rule below applies.
                if (isForCallback) {
                    ExtendedTransactionService service =
                            cbc.getService(ExtendedTransactionService.class, null);
                    if (service != null) {  // sanity
                        if (service.canSetupTransactionForCallback()) {
                            assert (existingTxn != null); // shouldn't be possible
                            if (logger.isInfoEnabled())
                            {
                                String message = ControlResources.getString("ctrl_txn_required_callback");
                                logger.info(message);
                            }
                            break;
                        }
                    }
                }
                // everything else
                if (status == Status.STATUS_NO_TRANSACTION) {
                	if (logger.isDebugEnabled()) {
						String message = ControlResources
								.getString("ctrl_txn_required_starting_txn");
						logger.debug(message);
					}
                    begun = begin(userTxn);
                }
                break;
            }
            case REQUIRES_NEW:
            {
                if (isForCallback) {
                    ExtendedTransactionService service =
                            cbc.getService(ExtendedTransactionService.class, null);
                    if (service != null) {  // sanity
                        if (service.canSetupTransactionForCallback()) {
                            assert (existingTxn != null); // shouldn't be possible
                            if (logger.isInfoEnabled())
                            {
                                String message = ControlResources.getString("ctrl_txn_requiresnew_callback");
                                logger.info(message);
                            }
                            break;
                        }
                    }
                }
                // everything else
                if (status != Status.STATUS_NO_TRANSACTION) {
                	if (logger.isDebugEnabled()) {
						String message = ControlResources
								.getString("ctrl_txn_requiresnew_suspend");
						logger.debug(message);
					}
                    suspended = suspend();
                }
                if (logger.isDebugEnabled()) {
					String message = ControlResources
							.getString("ctrl_txn_requiresnew_startnew");
					logger.debug(message);
				}
                // A failure here after suspend() leaves the old transaction suspended: no post
                // call follows a failed pre call to resume it.
                begun = begin(userTxn);
                break;
            }
            case NOT_SUPPORTED:
                // The caller's transaction is parked for the duration of the call; nothing is
                // begun, so the begun entry stays null.
                if (status != Status.STATUS_NO_TRANSACTION)
                    suspended = suspend();
                break;
            case SUPPORTS:
            default:
        }
        _userTxn.get().push(begun);
        _suspendedTxn.get().push(suspended);
    }

    /**
     * Commits only what this call's begin() started (txn is non-null only then), then resumes what
     * its suspend() parked.
     */
    private void postEnforceTransaction(TransactionAttribute ta, UserTransaction txn, Transaction suspended) {
        // MANDATORY, NEVER and SUPPORTS only checked or ignored state in the pre call, so they
        // leave nothing to undo.
        switch (ta.value()) {
            case REQUIRED:
            {
                // A null txn means the call joined an existing transaction or was a callback the
                // container set up, so this call does not complete it.
                if (txn != null)
                    commitOrRollback(txn);
                break;
            }
            case REQUIRES_NEW:
            {
                if (txn != null)
                    commitOrRollback(txn);
                // Runs after the commit, so the new transaction is finished before the caller's is
                // reattached; a null suspended value is skipped.
                resume(suspended);
                break;
            }
            case NOT_SUPPORTED:
                resume(suspended);
                break;
            case MANDATORY:
            case NEVER:
            case SUPPORTS:
            default:
        }
    }


    /**
     * Chooses which transaction, if any, the exception dooms: the one this call began, or else the
     * thread's active one.
     */
    private void handleInvokeException(Throwable t, UserTransaction begun, boolean rollbackOnCheckedException) {
        // Example: an IOException with rollbackOnCheckedException false leaves begun untouched and
        // it is committed; an IllegalStateException marks it, and commitOrRollback then sees
        // MARKED_ROLLBACK and rolls it back.
        if (begun != null) {
            if (rollbackOnCheckedException || !isCheckedException(t))
                setRollbackOnly(begun);
        }
        else {
            Transaction tx = getExistingTransaction();
            if (tx != null) {
                int status = getStatus(tx);
                // A thread transaction that is not ACTIVE, such as one already marked, is left as
                // is.
                if (status == Status.STATUS_ACTIVE) {
                    // don't mark if not part of control's transaction
                    if (rollbackOnCheckedException || !isCheckedException(t))
                        setRollbackOnly(tx);
                }
            }
        }
    }


    /**
     * Anything that is not an Error or a RuntimeException counts as checked, including a Throwable
     * subclass that is neither; null counts as unchecked.
     */
    private static final boolean isCheckedException(Throwable t) {
        return (t == null
                || t instanceof Error
                || t instanceof RuntimeException) ? false : true;
    }


    private static TransactionAttribute getTransactionAttribute(ControlBean bean, Method m) {
        // The method's own attribute overrides the interface's; with neither, the result is null
        // and all four hooks return without touching the stacks.
        TransactionAttribute mta = m.getAnnotation(TransactionAttribute.class);
        Annotation cta = bean.getControlInterface().getAnnotation(TransactionAttribute.class);
        return mta != null
                ? mta
                : (TransactionAttribute) cta;
    }


    /**
     * Goes through the TransactionManager because UserTransaction offers no suspend; any failure
     * is logged and rethrown as ControlException.
     */
    private static Transaction suspend() {
        try {
            TransactionManager tm = getTransactionManager();
            return tm.suspend();
        }
        catch (Exception e) {
            String message = ControlResources.getString("ctrl_txn_suspend_fail");
            logger.error(message, e);
            throw new ControlException(message, e);
        }
    }


    /**
     * A null argument, meaning nothing was suspended, does nothing, so callers can pass the popped
     * value unchecked.
     */
    private static void resume(Transaction suspendedTxn) {
        try {
            if (suspendedTxn != null) {
                TransactionManager tm = getTransactionManager();
                tm.resume(suspendedTxn);
            }
        }
        catch (Exception e) {
            String message = ControlResources.getString("ctrl_txn_resume_fail");
            logger.error(message, e);
            throw new ControlException(message, e);
        }
    }

    /**
     * Example: MARKED_ROLLBACK rolls back; ROLLEDBACK, ROLLING_BACK and NO_TRANSACTION mean it is
     * already ending or gone, so nothing is done; ACTIVE and every other status commit.
     */
    private static void commitOrRollback(UserTransaction txn) {
        int status = getStatus(txn);
        if (status == Status.STATUS_MARKED_ROLLBACK)
            rollback(txn);
        else if (!(status == Status.STATUS_ROLLEDBACK ||
                status == Status.STATUS_ROLLING_BACK ||
                status == Status.STATUS_NO_TRANSACTION))
            commit(txn);
    }

    private static void commit(UserTransaction txn) {
        try {
            txn.commit();
        }
        catch (Exception e) {
            String message = ControlResources.getString("ctrl_txn_commit_fail");
            logger.error(message, e);
            throw new ControlException(message, e);
        }
    }

    /**
     * This overload marks the thread's existing Transaction; the next one marks a UserTransaction
     * that this call began.
     */
    private static void setRollbackOnly(Transaction txn) {
        try {
            txn.setRollbackOnly();
        }
        catch (Exception e) {
            String message = ControlResources.getString("ctrl_txn_setrollback_fail");
            logger.error(message, e);
            throw new ControlException(message, e);
        }
    }

    private static void setRollbackOnly(UserTransaction txn) {
        try {
            txn.setRollbackOnly();
        }
        catch (Exception e) {
            String message = ControlResources.getString("ctrl_txn_setrollback_fail");
            logger.error(message, e);
            throw new ControlException(message, e);
        }
    }

    /**
     * Returns the transaction only after begin succeeds, so a failed begin leaves nothing for
     * postInvoke to commit.
     */
    private static UserTransaction begin(UserTransaction txn) {
        try {
            txn.begin();
            return txn;
        }
        catch (Exception e) {
            String message = ControlResources.getString("ctrl_txn_begin_fail");
            logger.error(message, e);
            throw new ControlException(message, e);
        }
    }

    private static void rollback(UserTransaction txn) {
        try {
            txn.rollback();
        }
        catch (Exception e) {
            String message = ControlResources.getString("ctrl_txn_rollback_fail");
            logger.error(message, e);
            throw new ControlException(message, e);
        }
    }


    private static final int getStatus(UserTransaction txn) {
        try {
            return txn.getStatus();
        }
        catch (Exception e) {
            String message = ControlResources.getString("ctrl_txn_getstatus_fail");
            logger.error(message, e);
            throw new ControlException(message, e);
        }
    }

    private static final int getStatus(Transaction txn) {
        try {
            return txn.getStatus();
        }
        catch (Exception e) {
            String message = ControlResources.getString("ctrl_txn_getstatus_fail");
            logger.error(message, e);
            throw new ControlException(message, e);
        }
    }

    /**
     * Throws instead of returning null because preEnforceTransaction asks the result for its
     * status whenever the thread has no transaction.
     */
    private static final UserTransaction getUserTransaction() {
        UserTransaction tx = TransactionHelper.getTransactionHelper().getUserTransaction();
        if (tx == null) {
            String message = ControlResources.getString("ctrl_txn_getusertxn_fail");
            logger.error(message);
            throw new ControlException(message);
        }
        return tx;
    }

    /**
     * Callers treat a null result as no transaction on the thread.
     */
    private static final Transaction getExistingTransaction() {
        return TransactionHelper.getTransactionHelper().getTransaction();
    }

    private static final TransactionManager getTransactionManager() {
        TransactionManager tm = TransactionHelper.getTransactionHelper().getTransactionManager();
        if (tm == null) {
            String message = ControlResources.getString("ctrl_txn_get_txn_manager_fail");
            logger.error(message);
            throw new ControlException(message);
        }
        return tm;
    }


    /**
     * Labels a status code for the MANDATORY and NEVER error messages; a code outside the JTA
     * constants is shown as invalid, followed by its number.
     */
    private static final String getTxnStatus(int status) {
        switch (status) {
            case Status.STATUS_ACTIVE:
                return "Txn status=ACTIVE";
            case Status.STATUS_COMMITTED:
                return "Txn status=COMMITTED";
            case Status.STATUS_COMMITTING:
                return "Txn status=COMMITTING";
            case Status.STATUS_MARKED_ROLLBACK:
                return "Txn status=MARKED_ROLLBACK";
            case Status.STATUS_NO_TRANSACTION:
                return "Txn status=NO_TRANSACTION";
            case Status.STATUS_PREPARED:
                return "Txn status=PREPARED";
            case Status.STATUS_PREPARING:
                return "Txn status=PREPARING";
            case Status.STATUS_ROLLEDBACK:
                return "Txn status=ROLLEDBACK";
            case Status.STATUS_ROLLING_BACK:
                return "Txn status=ROLLING_BACK";
            case Status.STATUS_UNKNOWN:
                return "Txn status=UNKNOWN";
            default:
                return "Txn status=<invalid> " + status;
        }
    }


    /**
     * Per-thread state connecting pre and post calls: one entry per attributed call in progress,
     * innermost first, pushed by its pre call and popped by its post call; null where that call
     * began or suspended nothing (so LinkedList, which holds nulls).
     */
    private static ThreadLocal<Deque<Transaction>> _suspendedTxn = ThreadLocal.withInitial(LinkedList::new);
    /**
     * Kept in lockstep with _suspendedTxn: both are pushed together in preEnforceTransaction and
     * popped together in the post hooks, so entries at equal depth describe the same call.
     */
    private static ThreadLocal<Deque<UserTransaction>> _userTxn = ThreadLocal.withInitial(LinkedList::new);
    private static final WlwLogger logger = WlwLogger.getInstance(TransactionInterceptorImpl.class);
}
