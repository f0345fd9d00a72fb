/*
 * Declares two annotations, ServicePolicy and CallbackPolicy, that are placed on types, kept at
 * run time, and each hold one file path in value(). Both are marked with the control annotation
 * constraint that allows their value to be overridden externally.
 */
package weblogic.controls.jws;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.beehive.controls.api.bean.AnnotationConstraints;
import org.apache.beehive.controls.api.bean.AnnotationMemberTypes;

public interface WssePolicy {
    @Retention( RetentionPolicy.RUNTIME )
    @Target( { ElementType.TYPE } )
    @AnnotationConstraints.AllowExternalOverride
    public @interface ServicePolicy {
        @AnnotationMemberTypes.FilePath
        String value();
    }

    @Retention( RetentionPolicy.RUNTIME )
    @Target( { ElementType.TYPE } )
    @AnnotationConstraints.AllowExternalOverride
    public @interface CallbackPolicy {
        @AnnotationMemberTypes.FilePath
        String value();
    }

}
