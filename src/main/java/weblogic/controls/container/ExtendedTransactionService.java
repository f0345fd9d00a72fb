package weblogic.controls.container;

/**
 * Optional service used to determine whether a transaction can
 * be set up for callback.
 */
public interface ExtendedTransactionService {
    /**
     * Returns true when a transaction can be set up for a callback.
     */
    boolean canSetupTransactionForCallback();
}
