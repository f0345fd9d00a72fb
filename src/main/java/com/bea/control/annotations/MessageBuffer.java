package com.bea.control.annotations;

import com.bea.control.interceptors.MessageBufferService;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.beehive.controls.spi.svc.InterceptorAnnotation;

/**
 * Methods carrying this are queued and run asynchronously through MessageBufferService.
 */
@InterceptorAnnotation(service=MessageBufferService.class)
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface MessageBuffer
{
  // When false, the method is called directly rather than buffered.
  public boolean enable() default true;
  // How many times a failed buffered call is retried.
  public int retryCount() default 0;
  // The wait between retries, as a duration such as "30 seconds".
  public String retryDelay() default "0 seconds";
}
