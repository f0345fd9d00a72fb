// Stand-in for the application server's control-method resource.
package weblogic.security.service;

import weblogic.security.spi.Resource;

/**
 * A method of a control interface in an application; overloads are separate resources.
 */
public class ControlResource implements Resource
{
    private final String key;

    public ControlResource(String applicationName, String controlInterfaceName, String methodName,
                           String[] parameterTypeNames)
    {
        key = "control:" + applicationName + ":" + controlInterfaceName + "." + methodName
            + "(" + String.join(",", parameterTypeNames) + ")";
    }

    public String getKey()
    {
        return key;
    }
}
