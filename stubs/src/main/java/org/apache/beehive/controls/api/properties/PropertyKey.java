// Stand-in for the controls library (org.apache.beehive.controls): names one member of a property set.
package org.apache.beehive.controls.api.properties;

import java.io.Serializable;
import java.lang.reflect.Method;

public class PropertyKey implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Class _propertySet;
    private final String _propertyName;

    public PropertyKey(Class propertySet, String propertyName)
    {
        _propertySet = propertySet;
        _propertyName = propertyName;
    }

    public Class getPropertySet()
    {
        return _propertySet;
    }

    public String getPropertyName()
    {
        return _propertyName;
    }

    public Class getPropertyType()
    {
        return getMember().getReturnType();
    }

    /** The member's declared default, or null when it has none. */
    public Object getDefaultValue()
    {
        return getMember().getDefaultValue();
    }

    private Method getMember()
    {
        try
        {
            return _propertySet.getMethod(_propertyName);
        }
        catch (NoSuchMethodException e)
        {
            throw new IllegalArgumentException("No property " + _propertyName + " in " + _propertySet.getName());
        }
    }

    public boolean equals(Object o)
    {
        return o instanceof PropertyKey && ((PropertyKey) o)._propertySet == _propertySet
            && ((PropertyKey) o)._propertyName.equals(_propertyName);
    }

    public int hashCode()
    {
        return _propertySet.hashCode() * 31 + _propertyName.hashCode();
    }

    public String toString()
    {
        return _propertySet.getName() + "." + _propertyName;
    }
}
