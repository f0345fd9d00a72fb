package example;

import javax.transaction.Transaction;

import weblogic.transaction.TransactionHelper;

/**
 * Calls the greeter's method of each transaction attribute through the web service, outside or
 * inside a transaction of the caller's, delivers its REQUIRED callback event, and prints what
 * each ran in.
 */
public class TransactionExample
{
    /**
     * Indexed by the javax.transaction.Status codes 0 to 9, so status 3 prints "committed".
     */
    private static final String[] STATUS = {"active", "marked for rollback", "prepared", "committed",
        "rolled back", "unknown", "none", "preparing", "committing", "rolling back"};

    /** The transaction the last greeter method or handler ran in, null for none. */
    private static Transaction seen;

    public static void run() throws Exception
    {
        System.out.println("REQUIRED outside a transaction:  " + call("required", null, false));
        System.out.println("REQUIRES_NEW inside one:         " + call("requiresNew", null, true));
        System.out.println("MANDATORY outside one:           " + call("mandatory", null, false));
        System.out.println("NEVER inside one:                " + call("never", null, true));
        System.out.println("NOT_SUPPORTED inside one:        " + call("notSupported", null, true));
        System.out.println("SUPPORTS inside one:             " + call("supports", null, true));
        System.out.println("SUPPORTS outside one:            " + call("supports", null, false));
        System.out.println("REQUIRED, runtime exception:     " + call("required", "runtime", false));
        System.out.println("REQUIRED, checked exception:     " + call("required", "checked", false));
        System.out.println("REQUIRED callback event:         " + callback());
    }

    /** Records the transaction the caller runs in, then fails as asked ("runtime" or "checked"). */
    static void see(String failure) throws Exception
    {
        // null when the caller runs outside any transaction.
        seen = TransactionHelper.getTransactionHelper().getTransaction();
        if ("runtime".equals(failure))
            throw new IllegalStateException("runtime failure");
        if ("checked".equals(failure))
            throw new Exception("checked failure");
    }

    /**
     * Runs the operation as alice, inside a transaction the caller begins when asked; tells what
     * it threw, the transaction the greeter's method ran in and, for a caller's transaction,
     * whether it is current again after (it is then rolled back).
     */
    public static String call(String operation, String failure, boolean inCallersTransaction) throws Exception
    {
        TransactionHelper helper = TransactionHelper.getTransactionHelper();
        if (inCallersTransaction)
            helper.getUserTransaction().begin();
        // null unless a transaction was begun just above.
        Transaction caller = helper.getTransaction();
        // Cleared so that a method that never reaches see reports "ran in none" instead of an
        // earlier call's transaction.
        seen = null;
        String result = "";
        try
        {
            ExampleServer.request("alice", "transactions", operation, failure);
        }
        catch (Exception e)
        {
            // The exception's text ends in "; " so that the transaction description can follow it.
            result = e.getClass().getSimpleName() + ": " + e.getMessage() + "; ";
        }
        result += describe(caller);
        // True only when the call left the caller's transaction current. It is then rolled back so
        // that no transaction remains on the thread for the next call.
        if (caller != null && caller.equals(helper.getTransaction()))
        {
            helper.getUserTransaction().rollback();
            result += "; the caller's is current after";
        }
        return result;
    }

    /** Sends the greeter's REQUIRED onTransactedNotice as alice; tells what its handler ran in. */
    public static String callback() throws Exception
    {
        // Cleared so that a handler which never reaches see reports "ran in none".
        seen = null;
        String answer = SecurityExample.notice("alice", "onTransactedNotice", "books closed");
        // With a null caller, any transaction the handler saw is reported as a new one.
        return answer + "; " + describe(null);
    }

    private static String describe(Transaction caller) throws Exception
    {
        if (seen == null)
            return "ran in none";
        // For example, a new transaction that has since rolled back has status 4 and prints
        // "rolled back".
        return seen.equals(caller) ? "ran in the caller's" : "ran in a new one, now " + STATUS[seen.getStatus()];
    }
}
