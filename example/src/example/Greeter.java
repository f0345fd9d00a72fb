package example;

import org.apache.beehive.controls.api.bean.ControlInterface;
import org.apache.beehive.controls.api.events.EventSet;

import com.bea.control.ExternalCallbackTarget;
import com.bea.control.annotations.Security;
import com.bea.control.annotations.TransactionAttribute;
import com.bea.control.annotations.TransactionAttributeType;
import com.bea.control.annotations.MessageBuffer;
import com.bea.control.callbacks.MessageBufferFailure;

/**
 * The example application's own control: it greets, and reports what its container told it.
 */
@ControlInterface
public interface Greeter
{
    /**
     * Unicast: at most one listener, so sending onGreeting through the handle returns that
     * listener's answer.
     */
    @EventSet(unicast = true)
    public interface Callback
    {
        /** Raised through the control's handle; the client's answer comes back. */
        String onGreeting(String greeting);
    }

    /** Greets the caller and describes the services the control saw. */
    String greet(String name);

    // Transactions: each method records the transaction it runs in (TransactionExample.see) and
    // then fails as asked: with "runtime" or "checked" an exception of that kind, else not.

    @TransactionAttribute(TransactionAttributeType.REQUIRED)
    void required(String failure) throws Exception;

    @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)
    void requiresNew(String failure) throws Exception;

    /**
     * MANDATORY requires the caller to be in a transaction and NEVER requires it not to be, so
     * each fails in the other case.
     */
    @TransactionAttribute(TransactionAttributeType.MANDATORY)
    void mandatory(String failure) throws Exception;

    @TransactionAttribute(TransactionAttributeType.NEVER)
    void never(String failure) throws Exception;

    @TransactionAttribute(TransactionAttributeType.NOT_SUPPORTED)
    void notSupported(String failure) throws Exception;

    @TransactionAttribute(TransactionAttributeType.SUPPORTS)
    void supports(String failure) throws Exception;

    // Security: adminOnly is for role admin; the run-as methods answer the name of the subject they run as.

    @Security(rolesAllowed = "admin")
    String adminOnly();

    @Security(runAs = "operator")
    String asOperator();

    /**
     * bob, named here as principal, holds no operator role in the realm that ExampleServer.deploy
     * sets up.
     */
    @Security(runAs = "operator", runAsPrincipal = "bob")
    String asPrincipal();

    /** Events an outside party sends to the control's client through the control's handle. */
    @EventSet(unicast = true)
    public interface Notice
    {
        @ExternalCallbackTarget.ExternalCallbackEvent
        String onAdminNotice(String text);

        @ExternalCallbackTarget.ExternalCallbackEvent
        String onOperatorNotice(String text);

        /**
         * Unlike the two events above, this one is not marked as an external callback event; it
         * carries a transaction attribute instead.
         */
        @TransactionAttribute(TransactionAttributeType.REQUIRED)
        String onTransactedNotice(String text);
    }

    /** Describes the caller and the request as the control's EJB or servlet container context reports them. */
    String describeContainer();
    /** Buffered: runs later, and asks for a retry while it has run no more than failures times. */
    @MessageBuffer(enable = true, retryCount = 2, retryDelay = "1 s")
    void deliver(String note, int failures);

    /** Raises the buffered callback onNotice. */
    void announce(String notice);

    /** A buffered callback, and onAsyncFailure for buffered calls that fail for good. */
    @EventSet
    public interface Async extends MessageBufferFailure
    {
        /**
         * onNotice is buffered itself, so announce can return before any listener has heard it.
         */
        @MessageBuffer(enable = true)
        void onNotice(String notice);
    }
}
