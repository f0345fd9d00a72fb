/*
 * Implements the timer control's scheduling hooks by delegating to a local timer-service EJB. The
 * EJB home is found through JNDI under a name built from the current application's name. Both the
 * JNDI context and the created EJB are cached in transient fields, so they are rebuilt lazily
 * after deserialization. The transactional mode chosen by the last scheduleTimer call is kept in a
 * serialized field and decides how cancelTimer removes a timer. Failures of every service call are
 * logged and rethrown as ControlException.
 */
package com.bea.control.timer;

import com.bea.control.TimerControl;
import com.bea.control.timer.ejb.TimerServiceLocal;
import com.bea.control.timer.ejb.TimerServiceLocalHome;
import com.bea.wlw.util.internal.ControlResources;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

import javax.ejb.CreateException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.bean.ControlImplementation;
import org.apache.beehive.controls.api.context.ControlHandle;

import weblogic.application.ApplicationAccess;
import weblogic.application.ApplicationContextInternal;
import weblogic.application.utils.ApplicationVersionUtils;

@ControlImplementation
public class EjbTimerControlImpl extends TimerControlImpl implements TimerControl, Serializable
{
  //-------------------------------------------------------------------------
  // Members
  //-------------------------------------------------------------------------
  private static final long serialVersionUID = -7948136694703639910L;

  /**
   * Created on first use by getInitialContext and reused afterwards, so later changes to the JNDI
   * settings do not take effect.
   */
  private transient InitialContext _initialContext;
  // Flag to denote whether a timer is transactional or not.
  private boolean _isTransactional;
  /**
   * Cached EJB from home.create(); it is null until the first service call and again after
   * deserialization.
   */
  private transient TimerServiceLocal _timerBean;

  // add a timer.
  @Override
  protected String scheduleTimer(final ControlHandle ctl, final Date theTime, final long duration,
                                 final boolean periodic, final boolean tx,
                                 final Serializable callbackData) throws ControlException
  {
    // At least one of a start time or a nonzero duration is required: a null time with duration
    // 5000 passes, while a null time with 0 is rejected.
    if (theTime == null && duration == 0) {
      final String message = ControlResources.getString("timer_control_ejbimpl_no_setting");
      _logger.warn(message);
      throw new ControlException(message);
    }

    // Set before the service call, so it changes even if scheduling then fails. A cancel before
    // any schedule uses the non-transactional path because the field defaults to false.
    this._isTransactional = tx; // set the flag for all the other methods

    try {
      if(tx){
        return getTimerService().createTimerTransactional(ctl, theTime, duration, periodic, callbackData);
      } else {
        return getTimerService().createTimer(ctl, theTime, duration, periodic, callbackData);
      }
    } catch (Exception e) {
      // The broad catch also rewraps ControlException and CreateException raised while obtaining
      // the service, so callers see the scheduling-failure message.
      final String message = ControlResources.getString("timer_control_ejbimpl_sched_fail");
      _logger.error(message);
      throw new ControlException(message, e);
    }
  }

  // remove a timer.
  @Override
  protected void cancelTimer(final String timerId) throws ControlException
  {
    try{
      // Uses the mode of the most recent scheduleTimer on this instance, not one recorded per
      // timer id.
      if(_isTransactional) getTimerService().cancelTimerTransactional(timerId);
      else getTimerService().cancelTimer(timerId);
    } catch (Exception e) {
      final String message = ControlResources.getString("timer_control_ejbimpl_cancel_fail");
      _logger.error(message);
      throw new ControlException(message, e);
    }
  }

  @Override
  protected boolean isCurrentlyRunning(final String timerId)
  {
    try {
      return getTimerService().isRunning(timerId);
    } catch (Exception e) {
      final String message = ControlResources.getString("timer_control_ejbimpl_checkrunning_fail");
      _logger.error(message);
      throw new ControlException(message, e);
    }
  }

  @Override
  protected Date getNextScheduledTimeout(final String timerId)
  {
    try {
      return getTimerService().getNextTimeout(timerId);
    } catch (Exception e) {
      final String message = ControlResources.getString("timer_control_ejbimpl_getnexttimeout_fail");
      _logger.error(message);
      throw new ControlException(message, e);
    }
  }

  protected InitialContext getInitialContext()
  {
    if (_initialContext == null) {
      // init JNDI
      final Hashtable<String, String> env = new Hashtable<String, String>();
      final TimerSettings props = _context.getControlPropertySet(TimerSettings.class);

      // Only non-empty settings are added; with an empty table the InitialContext falls back to
      // the default JNDI environment.
      if ((props.jndiContextFactory() != null) && (props.jndiContextFactory().length() != 0)) {
        env.put(Context.INITIAL_CONTEXT_FACTORY, props.jndiContextFactory());
      }

      if ((props.jndiProviderURL() != null) && (props.jndiProviderURL().length() != 0)) {
        env.put(Context.PROVIDER_URL, props.jndiProviderURL());
      }

      try {
        this._initialContext = new InitialContext(env);
      }
      catch (NamingException e){
        final String message = ControlResources.getString("timer_control_ejbimpl_init_ctx_fail");
        _logger.error(message);
        throw new ControlException(message, e);
      }
    }

    return this._initialContext;
  }


  // look up things with jndi. Check type if its non-null
  protected Object getResource(final String resourceName, Class theType) throws ControlException
  {
    try{
      final InitialContext cntxt = getInitialContext();
      final Object resource = cntxt.lookup(resourceName);

      // A null type skips the check; otherwise a looked-up object of another class is rejected
      // with a message naming the resource and the expected type.
      if (theType != null && !theType.isInstance(resource)) {
        final String message = ControlResources.getString("timer_control_ejbimpl_resource_mismatch",
            resourceName, theType.getName());
        _logger.error(message);
        throw new ControlException(message);
      }

      return resource;

    }
    catch (NamingException e){
      final String message = ControlResources.getString("timer_control_ejbimpl_naming_ex",resourceName);
      _logger.error(message);
      throw new ControlException(message, e);
    }
  }

  private TimerServiceLocal getTimerService() throws ControlException, CreateException
  {
    if (_timerBean == null) {
      final ApplicationAccess aa = ApplicationAccess.getApplicationAccess();

      // A missing application access and a missing current context both report the same lookup
      // error message.
      if (aa == null) {
        final String msg = ControlResources.getString("timer_control_ejbimpl_jndi_lookup_error");
        _logger.error(msg);
        throw new ControlException(msg);
      }

      final ApplicationContextInternal aci = aa.getCurrentApplicationContext();
      if(aci == null)
      {
        final String msg = ControlResources.getString("timer_control_ejbimpl_jndi_lookup_error");
        _logger.error(msg);
        throw new ControlException(msg);
      }
      
      // For an application whose name resolves to shop, this yields
      // shop.com.bea.control.timer.ejb.TimerServiceLocalHome.
      final String jndiName =
          ApplicationVersionUtils.getApplicationName(aci.getApplicationId()) + "."
          + TimerServiceLocalHome.class.getName();

      // Goes through getResource, so a wrongly typed binding fails as ControlException before this
      // cast.
      TimerServiceLocalHome home =
          (TimerServiceLocalHome) getResource(jndiName, TimerServiceLocalHome.class);

      _timerBean = home.create();
    }

    return _timerBean;
  }
}
