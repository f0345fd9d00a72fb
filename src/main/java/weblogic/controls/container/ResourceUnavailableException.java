package weblogic.controls.container;

/**
 * Thrown when a resource a control needs, such as the target of an event, cannot be reached.
 */
public class ResourceUnavailableException extends RuntimeException {

    /**
     * It is unchecked, so it passes through callers with no throws clause. The cause carries the
     * failure.
     */
    public ResourceUnavailableException(Throwable cause) {
        super(cause);
    }
}
