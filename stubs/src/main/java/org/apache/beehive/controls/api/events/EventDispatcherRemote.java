// Stand-in for the controls library (org.apache.beehive.controls): an event dispatcher reached through a remote object.
package org.apache.beehive.controls.api.events;

import java.lang.reflect.InvocationTargetException;
import java.rmi.RemoteException;

import org.apache.beehive.controls.api.context.ControlHandle;

public interface EventDispatcherRemote
{
    Object dispatchEvent(ControlHandle handle, EventRef event, Object[] args)
        throws IllegalAccessException, IllegalArgumentException, InvocationTargetException, RemoteException;
}
