package com.bea.wlw.runtime.interceptors.txn;

import static example.TransactionExample.call;
import static org.junit.Assert.*;

import java.io.File;

import javax.transaction.Status;
import javax.transaction.Transaction;

import org.apache.beehive.controls.api.ControlException;
import org.junit.BeforeClass;
import org.junit.Test;

import com.bea.control.annotations.TransactionAttribute;
import com.bea.control.annotations.TransactionAttributeType;
import com.bea.wlw.runtime.interceptors.InterceptedBean;
import com.bea.wlw.util.internal.ControlResources;

import example.ExampleServer;
import example.TransactionExample;
import weblogic.transaction.TransactionHelper;

public class TransactionInterceptorTest
{
    /**
     * Appended when the caller's own transaction was suspended and is current again after the
     * call.
     */
    private static final String RESUMED = "; the caller's is current after";

    @BeforeClass
    public static void deploy()
    {
        ExampleServer.deploy(new File("example/app"));
    }

    @Test
    public void requiredMethodOfTheWebServiceRunsInANewCommittedTransaction() throws Exception
    {
        // The last argument gives the caller a transaction of its own, which is what RESUMED then
        // reports.
        assertEquals("ran in a new one, now committed", call("required", null, false));
        // No transaction may be left on the thread after the call.
        assertNull(current());
    }

    @Test
    public void attributesAgainstTheCallersTransaction() throws Exception
    {
        assertEquals("ran in a new one, now committed" + RESUMED, call("requiresNew", null, true));
        // MANDATORY without a caller's transaction is refused and the body runs in none.
        assertEquals("ControlException: " + ControlResources.getString("ctrl_txn_mandatory_error", "Txn status=NO_TRANSACTION")
                     + "; ran in none", call("mandatory", null, false));
        // NEVER is refused while the caller's transaction is active, and that transaction is still
        // current afterwards.
        assertEquals("ControlException: " + ControlResources.getString("ctrl_txn_never_error", "Txn status=ACTIVE")
                     + "; ran in none" + RESUMED, call("never", null, true));
        assertEquals("ran in none" + RESUMED, call("notSupported", null, true));
        assertEquals("ran in the caller's" + RESUMED, call("supports", null, true));
        assertEquals("ran in none", call("supports", null, false));
        assertNull(current());
    }

    @Test
    public void runtimeExceptionRollsBackCheckedOneCommits() throws Exception
    {
        // A runtime exception rolls the new transaction back; a checked one commits it by default.
        assertEquals("IllegalStateException: runtime failure; ran in a new one, now rolled back", call("required", "runtime", false));
        assertEquals("Exception: checked failure; ran in a new one, now committed", call("required", "checked", false));
    }

    /**
     * Turns checked exceptions into rollbacks for every method that declares no attribute of its
     * own.
     */
    @TransactionAttribute(value = TransactionAttributeType.REQUIRED, rollbackOnCheckedException = true)
    public interface Ledger
    {
        void post();

        /**
         * Overrides the interface's REQUIRED for this method only.
         */
        @TransactionAttribute(TransactionAttributeType.MANDATORY)
        void audit();
    }

    @Test
    public void interfaceAttributeAppliesWhenTheMethodHasNone() throws Exception
    {
        InterceptedBean bean = new InterceptedBean(Ledger.class);
        // An array so the lambda can record the transaction it ran in.
        Transaction[] ran = new Transaction[1];
        try
        {
            bean.call("post", () -> { ran[0] = current(); throw new Exception("checked"); });
            fail();
        }
        catch (Exception expected)
        {
            assertEquals("checked", expected.getMessage());
        }
        // The checked exception reaches the caller unchanged, yet the transaction it ran in was
        // rolled back.
        assertEquals(Status.STATUS_ROLLEDBACK, ran[0].getStatus());
        try
        {
            // Fails before the body because no caller's transaction exists.
            bean.call("audit", () -> null);
            fail();
        }
        catch (ControlException expected)
        {
            assertEquals(ControlResources.getString("ctrl_txn_mandatory_error", "Txn status=NO_TRANSACTION"), expected.getMessage());
        }
        assertNull(current());
    }

    @Test
    public void requiredCallbackEventRunsInTheContainersTransactionOnly() throws Exception
    {
        assertEquals("transacted notice 'books closed' reached the service; ran in a new one, now committed",
                     TransactionExample.callback());
        assertNull(current());
    }

    public interface Nested
    {
        @TransactionAttribute(TransactionAttributeType.REQUIRED)
        void outer();

        @TransactionAttribute(TransactionAttributeType.MANDATORY)
        void inner();

        @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
        void apart();
    }

    @Test
    public void nestedCallsAndEventsEndOnlyWhatTheirOwnPreBegan() throws Exception
    {
        InterceptedBean bean = new InterceptedBean(Nested.class);
        Transaction[] ran = new Transaction[3];
        // MANDATORY inside REQUIRED: the outer's transaction is still active after the inner returns.
        assertEquals(Status.STATUS_ACTIVE, (int) bean.call("outer", () -> {
            ran[0] = current();
            bean.call("inner", () -> null);
            // Read inside outer: the inner MANDATORY call joined the transaction without ending
            // it.
            return ran[0].getStatus();
        }));
        // Only outer's postInvoke commits it.
        assertEquals(Status.STATUS_COMMITTED, ran[0].getStatus());
        assertNull(current());
        // A REQUIRED callback event delivered by the web service inside a REQUIRED method.
        String answer = bean.call("outer", () -> {
            ran[0] = current();
            String handled = TransactionExample.callback();
            // The event ran in a transaction of its own that is already committed, and outer's is
            // current again.
            assertEquals(ran[0], current());
            assertEquals(Status.STATUS_ACTIVE, ran[0].getStatus());
            return handled;
        });
        assertEquals("transacted notice 'books closed' reached the service; ran in a new one, now committed", answer);
        assertEquals(Status.STATUS_COMMITTED, ran[0].getStatus());
        assertNull(current());
        // REQUIRES_NEW in REQUIRES_NEW inside the caller's transaction.
        TransactionHelper.getTransactionHelper().getUserTransaction().begin();
        Transaction caller = current();
        // Each REQUIRES_NEW gets a fresh transaction, suspending the one around it.
        bean.call("apart", () -> { ran[1] = current(); return bean.call("apart", () -> ran[2] = current()); });
        assertEquals(caller, current());
        assertEquals(Status.STATUS_ACTIVE, caller.getStatus());
        assertNotEquals(caller, ran[1]);
        assertNotEquals(ran[1], ran[2]);
        assertEquals(Status.STATUS_COMMITTED, ran[1].getStatus());
        assertEquals(Status.STATUS_COMMITTED, ran[2].getStatus());
        TransactionHelper.getTransactionHelper().getUserTransaction().rollback();
    }

    private static Transaction current()
    {
        return TransactionHelper.getTransactionHelper().getTransaction();
    }
}
