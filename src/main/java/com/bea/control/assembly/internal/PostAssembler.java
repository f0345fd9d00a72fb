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
     * Runs once the whole application has been assembled, with module-to-context and
     * module-URI-to-control-class maps. It can change the output directory or the connector unit.
     */
    void assemble(File connAdapterUnit, File deploymentUnitDir, String connAdapterName,
        File inputApplicationDir, Map<String, String> modulesWithContext,
        Map<String, Set<String>> moduleUrisAndControlClasses,
        List<Class<? extends ControlAssemblyContext>> acClasses, ClassLoader cl) throws ControlAssemblyException;

}
