// Stand-in for the controls library's assembly context: one control type being assembled into one module.
package org.apache.beehive.controls.api.assembly;

import java.io.File;
import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.Set;

public interface ControlAssemblyContext
{
    /**
     * The control interface being assembled.
     */
    Class<?> getControlType();

    /**
     * The root directory of the module being assembled.
     */
    File getModuleDir();

    /**
     * The annotation of the given type on the control interface, or null if it has none.
     */
    <T extends Annotation> T getControlAnnotation(Class<T> annotationType);

    /**
     * Builds contexts of one kind; a build tool names an implementation by class name.
     */
    interface Factory
    {
        ControlAssemblyContext newInstance(Class<?> controlIntf, Map<String, String> bindings,
                                           Set<String> clients, File moduleRoot, String moduleName,
                                           File srcOutputRoot)
            throws ControlAssemblyException;
    }
}
