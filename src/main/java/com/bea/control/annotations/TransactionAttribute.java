package com.bea.control.annotations;

import com.bea.control.interceptors.TransactionInterceptor;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.beehive.controls.spi.svc.InterceptorAnnotation;

/**
 * Methods carrying this are routed through TransactionInterceptor.
 */
@InterceptorAnnotation(service=TransactionInterceptor.class)
@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface TransactionAttribute 
{
  // With no value given, the method runs under REQUIRED.
  public TransactionAttributeType value() 
    default TransactionAttributeType.REQUIRED;
  // By default a checked exception does not force a rollback.
  public boolean rollbackOnCheckedException()
    default false;
}
