package com.bea.control;

import com.bea.control.interceptors.SecurityInterceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.beehive.controls.api.properties.PropertySet;
import org.apache.beehive.controls.spi.svc.InterceptorAnnotation;

/**
 * Holds the annotations that mark external callback entry points and the roles allowed to call
 * them.
 */
public interface ExternalCallbackTarget
{
  /**
   * Methods or types carrying this are routed through SecurityInterceptor; the annotation has no
   * members of its own.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target({ElementType.TYPE, ElementType.METHOD})
  @PropertySet(prefix="ExternalCallbackEvent", optional=true, externalConfig=false, hasSetters = false)
  @InterceptorAnnotation(service=SecurityInterceptor.class)
    public @interface ExternalCallbackEvent {
    }
    
    @Retention(RetentionPolicy.RUNTIME)
    @Target({ElementType.FIELD, ElementType.METHOD})
    @PropertySet(prefix="CallbackSecurity", optional=true, externalConfig=true, hasSetters=false)
      public @interface CallbackSecurity 
     {
    // The default is a single empty-string role, not an empty array.
    String[] rolesAllowed() default {""};
     }
}
