// Stand-in for the controls library (org.apache.beehive.controls): an addressable reference to a control that events are sent through.
package org.apache.beehive.controls.api.context;

import java.lang.reflect.InvocationTargetException;

import org.apache.beehive.controls.api.events.EventRef;

public interface ControlHandle
{
    String getControlID();

    Object sendEvent(EventRef event, Object[] args)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException;
}
