// Stand-in for the application server's transaction helper.
package weblogic.transaction;

import java.io.File;

import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

import com.arjuna.ats.arjuna.common.ObjectStoreEnvironmentBean;
import com.arjuna.ats.arjuna.common.arjPropertyManager;
import com.arjuna.common.internal.util.propertyservice.BeanPopulator;

/**
 * The server's JTA entry point, handing on to the Narayana transaction manager. Narayana keeps its
 * object store under {@code <java.io.tmpdir>/controls-tx-objectstore}.
 */
public final class TransactionHelper {
    private static final TransactionHelper INSTANCE;

    static {
        String dir = new File(System.getProperty("java.io.tmpdir"), "controls-tx-objectstore").getPath();
        arjPropertyManager.getObjectStoreEnvironmentBean().setObjectStoreDir(dir);
        BeanPopulator.getNamedInstance(ObjectStoreEnvironmentBean.class, "communicationStore").setObjectStoreDir(dir);
        // No recovery manager runs here, so the status service for it need not listen on a port.
        arjPropertyManager.getCoordinatorEnvironmentBean().setTransactionStatusManagerEnable(false);
        INSTANCE = new TransactionHelper();
    }

    private TransactionHelper() {
    }

    public static TransactionHelper getTransactionHelper() {
        return INSTANCE;
    }

    public UserTransaction getUserTransaction() {
        return com.arjuna.ats.jta.UserTransaction.userTransaction();
    }

    public TransactionManager getTransactionManager() {
        return com.arjuna.ats.jta.TransactionManager.transactionManager();
    }

    /**
     * The transaction of the calling thread, or null when it has none.
     */
    public Transaction getTransaction() {
        try {
            return getTransactionManager().getTransaction();
        } catch (SystemException e) {
            throw new IllegalStateException("Cannot get the thread's transaction", e);
        }
    }
}
