// Stand-in for the controls library (org.apache.beehive.controls): a serializable reference to an event method.
package org.apache.beehive.controls.api.events;

import java.io.Serializable;
import java.lang.reflect.Method;

public class EventRef implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Class _eventSet;
    private final String _name;
    private final Class[] _paramTypes;
    private transient Method _method;

    public EventRef(Method eventMethod)
    {
        _method = eventMethod;
        _eventSet = eventMethod.getDeclaringClass();
        _name = eventMethod.getName();
        _paramTypes = eventMethod.getParameterTypes();
    }

    /** The event method, found again on its event set after deserialization. */
    public Method getEventMethod() throws NoSuchMethodException
    {
        if (_method == null)
            _method = _eventSet.getMethod(_name, _paramTypes);
        return _method;
    }

    public String toString()
    {
        return _eventSet.getName() + "." + _name;
    }
}
