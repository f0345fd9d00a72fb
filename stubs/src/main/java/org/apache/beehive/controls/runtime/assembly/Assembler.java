// Stand-in for the controls library's assembly driver.
package org.apache.beehive.controls.runtime.assembly;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import org.apache.beehive.controls.api.assembly.ControlAssemblyContext;
import org.apache.beehive.controls.api.assembly.ControlAssemblyException;

public final class Assembler
{
    private Assembler()
    {
    }

    /**
     * Builds, through the named context factory, the assembly context of each control type with
     * its implementation loaded. No control here names an assembler of its own, so none is run.
     */
    public static void assemble(File moduleRoot, String moduleName, File srcOutputRoot,
                                String factoryClassName, Map<String, String> controlTypesToImpls,
                                Map<String, Set<String>> controlTypesToClients, ClassLoader cl)
        throws ControlAssemblyException, IOException
    {
        try {
            ControlAssemblyContext.Factory factory = (ControlAssemblyContext.Factory)
                cl.loadClass(factoryClassName).getDeclaredConstructor().newInstance();
            for (Map.Entry<String, String> typeToImpl : controlTypesToImpls.entrySet()) {
                Class<?> controlType = cl.loadClass(typeToImpl.getKey());
                cl.loadClass(typeToImpl.getValue());
                factory.newInstance(controlType, controlTypesToImpls,
                                    controlTypesToClients.get(typeToImpl.getKey()),
                                    moduleRoot, moduleName, srcOutputRoot);
            }
        }
        catch (ReflectiveOperationException e) {
            throw new ControlAssemblyException("Control assembly with " + factoryClassName + " failed: " + e, e);
        }
    }
}
