/*
 * Checks, at annotation-processing time, the two duration strings of a field's
 * TimerControl.TimerSettings annotation and reports a compile error for each one that Duration
 * rejects. No code is generated.
 */
package com.bea.wlw.runtime.timer.apt;

import com.bea.control.TimerControl;
import com.bea.wlw.runtime.core.util.Duration;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.FieldDeclaration;

import java.util.Set;

import org.apache.beehive.controls.runtime.generator.apt.TwoPhaseAnnotationProcessor;

public class TimerSettingsAnnotationProcessor extends TwoPhaseAnnotationProcessor {

    public TimerSettingsAnnotationProcessor(
            Set<AnnotationTypeDeclaration> atds,
            AnnotationProcessorEnvironment env) {
        super(atds, env);
    }

    @Override
    public void check() {
        super.check();
    }

    /**
     * Only field declarations are examined. Each string is parsed separately, so a field whose
     * timeout and repeatsEvery are both rejected gets two errors under the same message key.
     */
    public void check(Declaration decl) {
        if (decl instanceof FieldDeclaration) {
            FieldDeclaration fieldDecl = (FieldDeclaration) decl;
            TimerControl.TimerSettings setting = fieldDecl.getAnnotation(TimerControl.TimerSettings.class);

            String timeout = setting.timeout();
            try {
                // The Duration is built only to see whether parsing throws; the object is
                // discarded.
                new Duration(timeout);
            } catch (IllegalArgumentException e) {
                printError(decl, "timercontrol.invalid.timersetting");
            }

            String repeats = setting.repeatsEvery();
            try {
                new Duration(repeats);
            } catch (IllegalArgumentException e) {
                printError(decl, "timercontrol.invalid.timersetting");
            }
        }
    }

    /**
     * Empty because this processor only validates.
     */
    public void generate(Declaration decl) {
        // no generation needed
    }
}
