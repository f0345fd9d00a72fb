package com.bea.control.annotations;

import com.bea.control.interceptors.SecurityInterceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.beehive.controls.spi.svc.InterceptorAnnotation;

/**
 * This annotation specifies security roles and principals on control
 * methods.
 */
@InterceptorAnnotation(service=SecurityInterceptor.class)
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Security {
  // The default is one empty-string role rather than an empty array.
  public String[] rolesAllowed() default {""};
  // An empty string is the default for both run-as values.
  public String runAs() default "";
  public String runAsPrincipal() default "";

}
