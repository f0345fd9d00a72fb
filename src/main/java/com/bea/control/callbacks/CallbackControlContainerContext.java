package com.bea.control.callbacks;

/**
 * Gives callback handling access to information from the control container.
 *
 * @scope symbolic
 * @exclude
 */
public interface CallbackControlContainerContext
{
  /**
   * Returns the name of the client class associated with the callback type supported by
   * the control container.
   *
   * @return the name of the client class.
   */
  public String getControlClientClassName();
}
