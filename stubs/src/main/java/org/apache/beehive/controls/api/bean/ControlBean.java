// Stand-in for the controls library (org.apache.beehive.controls): the public view of a control bean.
package org.apache.beehive.controls.api.bean;

import java.beans.beancontext.BeanContext;
import java.beans.beancontext.BeanContextProxy;
import java.io.Serializable;

import org.apache.beehive.controls.api.context.ControlBeanContext;

public interface ControlBean extends BeanContextProxy, Serializable
{
    ControlBeanContext getControlBeanContext();

    /** The bean's id within its container, nested ids joined by '/'. */
    String getControlID();

    Class getControlInterface();

    /** The context that holds this bean. */
    BeanContext getBeanContext();
}
