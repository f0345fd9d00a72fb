package weblogic.controls.container;

/**
 *  This interface packages Web-specific context properties.
 */
public interface WebControlContainerContext {
    /**
     * Returns the path of the context that the control is contained in.
     *
     * @return The path of the context that the control is contained in.
     */
    public String getContextPath();
}
