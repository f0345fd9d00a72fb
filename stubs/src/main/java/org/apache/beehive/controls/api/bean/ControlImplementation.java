// Stand-in for the controls library (org.apache.beehive.controls): marks a control implementation class.
package org.apache.beehive.controls.api.bean;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares no members here, unlike the library's annotation, which names an assembler among
 * others.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ControlImplementation
{
}
