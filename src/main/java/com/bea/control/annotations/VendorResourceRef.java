package com.bea.control.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.beehive.controls.api.packaging.FeatureInfo;

/**
 * This annotation allows control authors to specify a vendor-specific
 * value for a resource ref.
 */

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface VendorResourceRef
{
  /**
   * An empty string is the default when no vendor-specific value is set.
   */
  @FeatureInfo(shortDescription="The vendor-specific value for the resource ref")
  String value() default "";
}
