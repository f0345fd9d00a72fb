// Stand-in for the controls library's assembly contexts: what the three kinds share.
package org.apache.beehive.controls.runtime.assembly;

import java.io.File;
import java.lang.annotation.Annotation;

import org.apache.beehive.controls.api.assembly.ControlAssemblyContext;

abstract class BaseAssemblyContext implements ControlAssemblyContext
{
    private final Class<?> _controlType;
    private final File _moduleDir;

    BaseAssemblyContext(Class<?> controlType, File moduleDir)
    {
        _controlType = controlType;
        _moduleDir = moduleDir;
    }

    public Class<?> getControlType()
    {
        return _controlType;
    }

    public File getModuleDir()
    {
        return _moduleDir;
    }

    public <T extends Annotation> T getControlAnnotation(Class<T> annotationType)
    {
        return _controlType.getAnnotation(annotationType);
    }
}
