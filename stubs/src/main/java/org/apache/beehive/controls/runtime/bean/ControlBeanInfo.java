// Stand-in for the controls library (org.apache.beehive.controls): the base of generated bean infos.
package org.apache.beehive.controls.runtime.bean;

import java.beans.SimpleBeanInfo;

public abstract class ControlBeanInfo extends SimpleBeanInfo
{
    protected ControlBeanInfo(Class beanClass)
    {
    }

    /** The display text of a descriptor name; no translations are installed, so it is the name. */
    protected String localizeString(String key)
    {
        return key;
    }
}
