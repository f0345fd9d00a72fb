/*
 * Hooks into two-phase annotation processing for the annotation types it is given, but its check
 * and generate phases are both empty, so it reports no errors and generates no sources.
 */
package com.bea.wlw.runtime.interceptors.security.apt;

import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;

import java.util.Set;

import org.apache.beehive.controls.runtime.generator.apt.TwoPhaseAnnotationProcessor;

public class SecurityAnnotationProcessor extends TwoPhaseAnnotationProcessor
{
    public SecurityAnnotationProcessor(Set<AnnotationTypeDeclaration> atds, AnnotationProcessorEnvironment env)
    {
        super(atds, env);
    }


    public void check(Declaration decl)
    {
    }

    public void generate(Declaration decl)
    {
    }
}
