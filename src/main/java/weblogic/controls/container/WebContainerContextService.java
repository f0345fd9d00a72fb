package weblogic.controls.container;

/**
 * This service is available in the WebControlContainerContext and provides
 * methods to obtain context-specific Web properties.
 */
public interface WebContainerContextService {
    /**
     * Returns the path of the context that the control is contained in.
     *
     * @return The path of the context that the control is contained in.
     */
    public String getContextPath();
}
