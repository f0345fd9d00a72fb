// Stand-in for the controls library's assembly context of a web module (its root holds WEB-INF/web.xml).
package org.apache.beehive.controls.runtime.assembly;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.apache.beehive.controls.api.assembly.ControlAssemblyContext;

public class WebAppAssemblyContext extends BaseAssemblyContext
{
    WebAppAssemblyContext(Class<?> controlType, File moduleDir)
    {
        super(controlType, moduleDir);
    }

    public static class Factory implements ControlAssemblyContext.Factory
    {
        public ControlAssemblyContext newInstance(Class<?> controlIntf, Map<String, String> bindings,
                                                  Set<String> clients, File moduleRoot, String moduleName,
                                                  File srcOutputRoot)
        {
            return new WebAppAssemblyContext(controlIntf, moduleRoot);
        }
    }
}
