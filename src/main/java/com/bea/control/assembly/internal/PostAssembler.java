package com.bea.control.assembly.internal;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.beehive.controls.api.assembly.ControlAssemblyContext;
import org.apache.beehive.controls.api.assembly.ControlAssemblyException;

/**
 * Simple interface to provide the ability to perform some manipulation of
 * an assembly or deployment unit after an application has been assembled.
 *
 * @scope application
 * @exclude
 */

public interface PostAssembler
{
    /**
     * Runs once the whole application has been assembled, with the control-type-to-implementation
     * and control-type-to-clients maps. It can change the application's or the module's descriptors.
     */
    void assemble(File appRoot, File moduleRoot, String moduleName,
        File srcOutputRoot, Map<String, String> controlTypesToImpls,
        Map<String, Set<String>> controlTypesToClients,
        List<Class<? extends ControlAssemblyContext>> assemblyContextClasses, ClassLoader cl) throws ControlAssemblyException;

}
