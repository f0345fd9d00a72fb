// Stand-in for the controls library (org.apache.beehive.controls): a source of control property values.
package org.apache.beehive.controls.api.properties;

public interface PropertyMap
{
    /** The value of the property, or null when this map holds none. */
    Object getProperty(PropertyKey key);
}
