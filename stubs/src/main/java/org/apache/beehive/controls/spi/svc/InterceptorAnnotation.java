// Stand-in for the controls library (org.apache.beehive.controls): names the interceptor service an annotation calls for.
package org.apache.beehive.controls.spi.svc;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.ANNOTATION_TYPE)
public @interface InterceptorAnnotation
{
    /** The interceptor's service interface, asked of the bean's context. */
    Class service();
}
