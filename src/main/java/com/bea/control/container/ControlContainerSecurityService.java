package com.bea.control.container;

import java.io.Serializable;
import java.security.Principal;

/**
 * Security information about the caller of a control container.
 */

public interface ControlContainerSecurityService extends Serializable
{
  /**
   * Allows security role-based auth checks of the J2EE caller.
   *
   * @param roleReference the security role reference to check.
   */
  boolean isCallerInRole(String roleReference);

  /**
   * Returns a representation of the J2EE caller.
   */
  Principal getCallerPrincipal();

}
