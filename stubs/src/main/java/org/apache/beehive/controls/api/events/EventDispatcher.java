// Stand-in for the controls library (org.apache.beehive.controls): delivers an event to the control a handle names.
package org.apache.beehive.controls.api.events;

import java.lang.reflect.InvocationTargetException;

import org.apache.beehive.controls.api.context.ControlHandle;

public interface EventDispatcher
{
    Object dispatchEvent(ControlHandle handle, EventRef event, Object[] args)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException;
}
