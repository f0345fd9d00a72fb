/*
 * Delivers timer expirations to a control by sending its onTimeout event, which is resolved once
 * by reflection when the class loads.
 */
package com.bea.control.timer;

import com.bea.control.TimerControl;
import com.bea.wlw.util.Logger;
import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.events.EventRef;

/**
 * Utility class for doing timer "callback" dispatch.
 *
 * @scope internal
 * @exclude
 */
public class CallbackDispatcher
{
  public static void dispatch(ControlHandle ctl, Serializable data, long scheduledTime)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
  {
    // Arguments follow the onTimeout(long, Serializable) order: first the scheduled time, boxed as
    // a Long, then the callback data.
    ctl.sendEvent(EVENT_REF, new Object[] {new Long(scheduledTime), data});
  }

  //-------------------------------------------------------------------------
  // Members
  //-------------------------------------------------------------------------
  private static Logger logger = WlwLogger.getInstance(CallbackDispatcher.class);
  private static final EventRef EVENT_REF;
  private static final String ON_TIMEOUT = "onTimeout";


  static {
    // Runs after logger is set, because static initializers execute in text order. If onTimeout
    // cannot be found, the unchecked ControlException makes class initialization fail, so no
    // dispatch can run.
    try {
      final Method callback = TimerControl.Callback.class.getMethod(ON_TIMEOUT,
          new Class[] {long.class, Serializable.class});
      EVENT_REF = new EventRef(callback);
    } catch (Exception ex) {
      final String message = ControlResources.getString("timer_control_dispatcher_init_error");
      logger.error(message, ex);
      throw new ControlException(message, ex);
    }

  }

}
