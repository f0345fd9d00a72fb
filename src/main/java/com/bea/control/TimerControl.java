package com.bea.control;

import com.bea.control.annotations.TransactionAttribute;
import com.bea.control.annotations.TransactionAttributeType;

import java.io.Serializable;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Date;

import org.apache.beehive.controls.api.bean.ControlInterface;
import org.apache.beehive.controls.api.events.EventSet;
import org.apache.beehive.controls.api.packaging.FeatureInfo;
import org.apache.beehive.controls.api.properties.PropertySet;

/**
 * Without an explicit binding, this interface is bound to the EJB timer implementation.
 */
@ControlInterface (defaultBinding="com.bea.control.timer.EjbTimerControlImpl")
public interface TimerControl 
{
  public void restart();
  public void start();
  public void stop();
  public void setTimeoutAt(Date time);
  public Date getTimeoutAt();
  public void setPayload(Serializable payload);
  public Serializable getPayload();
  public boolean isRunning();
  public long getTimeout();  
  public void setTimeout(long millis);  
  // Takes a duration string such as "5 s", the same form as TimerSettings.timeout.
  public void setTimeout(String timeout);
  public void setRepeatsEvery(long millis);
  // Takes a duration string such as "5 s"; the getter returns the interval in string form.
  public void setRepeatsEvery(String duration);
  public String getRepeatsEvery();
  // True means fixed delay between events, false means fixed interval, per the TimerSettings
  // description.
  public void setCoalesceEvents(boolean ceTimer);
  public boolean getCoalesceEvents();
  
  // Unicast: at most one listener receives timeout events.
  @EventSet (unicast = true)
  public interface Callback 
  {
    // Each timeout callback runs inside a transaction, joining an existing one or starting a new
    // one.
    @TransactionAttribute (TransactionAttributeType.REQUIRED)
    public void onTimeout (long millis, Serializable payload);
  }
  
  // Field-level timer configuration that can be supplied externally; each duration has both a
  // string and a seconds form.
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  @PropertySet(prefix="TimerSetting", externalConfig = true)
  public @interface TimerSettings {
    @FeatureInfo(shortDescription="initial timeout as duration, e.g. 5 s")
    String timeout() default "0 s";
    @FeatureInfo(shortDescription="initial timeout in seconds.")
    long timeoutSeconds() default 0;
    @FeatureInfo(shortDescription="re-occuring interval as duration, e.g. 5 s")
    String repeatsEvery() default "0 s";
    @FeatureInfo(shortDescription="re-occuring interval in seconds")
    long repeatsEverySeconds() default 0;
    @FeatureInfo(shortDescription="True if fixed delay else fixed interval")
    boolean coalesceEvents() default true;
    @FeatureInfo(shortDescription="True if timer operations participate in transactions")
    boolean transactional() default true;
    @FeatureInfo(shortDescription="JNDI context factory")
    String jndiContextFactory() default "";
    @FeatureInfo(shortDescription="JNDI provider URL")
    String jndiProviderURL() default "";        
  }
}
