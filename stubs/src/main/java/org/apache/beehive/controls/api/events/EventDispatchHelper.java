// Stand-in for the controls library (org.apache.beehive.controls): sends an event through a control handle.
package org.apache.beehive.controls.api.events;

import java.lang.reflect.InvocationTargetException;

import org.apache.beehive.controls.api.context.ControlHandle;

public class EventDispatchHelper
{
    public Object dispatchEvent(ControlHandle handle, EventRef event, Object[] args)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException
    {
        return handle.sendEvent(event, args);
    }
}
