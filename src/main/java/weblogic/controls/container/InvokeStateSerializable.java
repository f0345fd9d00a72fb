package weblogic.controls.container;

/**
 * Optional service that allows a Java Control to save and initialize
 * its invoke state.
 */
public interface InvokeStateSerializable {
    /**
     * Serializes the Java Control's field state.
     *
     * @return A byte array holding the serialized field state.
     */
    byte[] serializeState();

    /**
     * Initializes the Java Control's invoke state.
     *
     * @throws IllegalStateException if the Java Control is not in a
     *    serializable state.
     */
    void initializeInvokeState() throws IllegalStateException;
}
