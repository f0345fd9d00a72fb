// Stand-in for the application server's security view of a deployed component.
package weblogic.security.service;

import weblogic.security.spi.ApplicationInfo;

public class SecurityApplicationInfoImpl implements SecurityApplicationInfo
{
    private final ApplicationInfo.ComponentType componentType;
    private final String componentName;

    /**
     * A non-null application identifier qualifies the component name: "app" and "com.x.Foo" give
     * "app.com.x.Foo". With null, the component name is taken as already qualified.
     */
    public SecurityApplicationInfoImpl(String applicationIdentifier, ApplicationInfo.ComponentType componentType,
                                       String componentName)
    {
        this.componentType = componentType;
        this.componentName = (applicationIdentifier == null) ? componentName
                                                             : applicationIdentifier + "." + componentName;
    }

    public String getComponentName()
    {
        return componentName;
    }

    public ApplicationInfo.ComponentType getComponentType()
    {
        return componentType;
    }
}
