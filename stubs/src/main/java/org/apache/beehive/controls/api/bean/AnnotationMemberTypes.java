// Stand-in for the controls library (org.apache.beehive.controls): member type markers for annotation members.
package org.apache.beehive.controls.api.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public interface AnnotationMemberTypes
{
    /** The member holds a file path. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface FilePath
    {
    }

    /** The member holds a qualified XML name. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface QName
    {
    }
}
