// Stand-in for the controls library's assembly context of the application (the application root).
package org.apache.beehive.controls.runtime.assembly;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.apache.beehive.controls.api.assembly.ControlAssemblyContext;

public class AppAssemblyContext extends BaseAssemblyContext
{
    AppAssemblyContext(Class<?> controlType, File moduleDir)
    {
        super(controlType, moduleDir);
    }

    public static class Factory implements ControlAssemblyContext.Factory
    {
        public ControlAssemblyContext newInstance(Class<?> controlIntf, Map<String, String> bindings,
                                                  Set<String> clients, File moduleRoot, String moduleName,
                                                  File srcOutputRoot)
        {
            return new AppAssemblyContext(controlIntf, moduleRoot);
        }
    }
}
