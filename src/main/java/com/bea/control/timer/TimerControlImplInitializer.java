package com.bea.control.timer;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.context.ControlBeanContext;
import org.apache.beehive.controls.runtime.bean.ControlBean;
import org.apache.beehive.controls.runtime.bean.ImplInitializer;

/**
 * The control implementation initializer.
 */
public class TimerControlImplInitializer extends ImplInitializer {

  /**
   * ControlBeanContext service - The framework injects bidirectional connections between a client and
   * a control by setting the bean context on the control.
   */
  public void initServices(ControlBean bean, Object controlImpl) {
    // The base class wiring runs before the context is injected, matching the order in which the
    // framework expects services.
    TimerControlImpl ctrl = (TimerControlImpl)controlImpl;
    super.initServices(bean,ctrl);

    ControlBeanContext service = bean.getControlBeanContext();
    try {
      // A control without a bean context could not read its settings or handle, so setup fails
      // early instead of later.
      if (service == null) {
        throw new ControlException("Contextual service org.apache.beehive.controls.api.context.ControlBeanContext" +
                                   " is not available");
      }

      // store the service in the impl if the impl declares the service
      ctrl._context = service;
    }
    catch (RuntimeException re) {
      // Runtime exceptions pass through unchanged; only checked ones are wrapped.
      throw re;
    }
    catch (Exception e) {
      throw new ControlException("Contextual service initialization failure", e);
    }
  }

  public void resetServices(ControlBean bean, Object controlImpl) {
    TimerControlImpl ctrl = (TimerControlImpl)controlImpl;
    super.resetServices(bean, ctrl);
    try {
      // Clearing the context on reset keeps a pooled or serialized instance from holding the old
      // bean context.
      ctrl._context = null;
    }
    catch (RuntimeException re) {
      throw re;
    }
    catch (Exception e) {
      throw new ControlException("Contextual service reset failure", e);
    }
  }
}
