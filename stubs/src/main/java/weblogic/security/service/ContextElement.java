// Stand-in for the application server's security context element.
package weblogic.security.service;

/**
 * One named value of a ContextHandler.
 */
public class ContextElement
{
    private final String name;
    private final Object value;

    public ContextElement(String name, Object value)
    {
        this.name = name;
        this.value = value;
    }

    public Object getValue()
    {
        return value;
    }
}
