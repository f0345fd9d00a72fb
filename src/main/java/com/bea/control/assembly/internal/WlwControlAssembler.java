package com.bea.control.assembly.internal;

import java.io.File;

import org.apache.beehive.controls.api.assembly.ControlAssemblyContext;
import org.apache.beehive.controls.api.assembly.ControlAssemblyException;

/**
 * Simple interface to provide the ability to perform some manipulation of
 * an assembly or deployment unit for a control.
 *
 * @scope application
 * @exclude
 */

public interface WlwControlAssembler
{
    /**
     * Called for each control. Implementations return early if the control type is not theirs.
     */
    public void assemble(File appRoot, ControlAssemblyContext controlAssemblyContext)
            throws ControlAssemblyException;

}
