// Stand-in for the controls library (org.apache.beehive.controls): the context of one control bean.
package org.apache.beehive.controls.api.context;

import java.beans.beancontext.BeanContextServices;
import java.lang.annotation.Annotation;

import org.apache.beehive.controls.api.bean.ControlBean;

public interface ControlBeanContext extends BeanContextServices
{
    /** A service of the given class from the contexts around this one, or null. */
    <T> T getService(Class<T> serviceClass, Object selector);

    /** The bean's current values for a property set. */
    <T extends Annotation> T getControlPropertySet(Class<T> propertySet);

    /** The handle through which events reach this bean from outside, or null. */
    ControlHandle getControlHandle();

    ControlBean getControlBean();
}
