// Stand-in for the controls library (org.apache.beehive.controls): the listeners of one event set of a bean; generated
// notifiers extend it and forward each event to every listener.
package org.apache.beehive.controls.runtime.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventNotifier implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<Object> _listeners = new ArrayList<Object>();

    public EventNotifier()
    {
    }

    public synchronized void addListener(Object listener)
    {
        _listeners.add(listener);
    }

    public synchronized void removeListener(Object listener)
    {
        _listeners.remove(listener);
    }

    /** Iterates over a copy, so listeners may be added or removed while events are delivered. */
    public synchronized Iterator listenerIterator()
    {
        return new ArrayList<Object>(_listeners).iterator();
    }

    public synchronized int getListenerCount()
    {
        return _listeners.size();
    }

    public synchronized Object[] getListeners(Object[] listeners)
    {
        return _listeners.toArray(listeners);
    }
}
