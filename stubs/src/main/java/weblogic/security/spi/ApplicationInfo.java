// Stand-in for the application server's description of a deployed component.
package weblogic.security.spi;

public interface ApplicationInfo
{
    String getComponentName();

    ComponentType getComponentType();

    enum ComponentType
    {
        CONTROL_RESOURCE
    }
}
