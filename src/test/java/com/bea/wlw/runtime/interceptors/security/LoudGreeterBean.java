package com.bea.wlw.runtime.interceptors.security;

import org.apache.beehive.controls.api.context.ControlBeanContext;
import org.apache.beehive.controls.api.properties.PropertyMap;

import example.GreeterBean;

/**
 * The bean of LoudGreeter, as the controls library generates it: it extends its parent's bean and
 * declares none of the inherited methods.
 */
public class LoudGreeterBean extends GreeterBean implements LoudGreeter
{
    public LoudGreeterBean(ControlBeanContext beanContext, String controlId, PropertyMap propMap)
    {
        // Passing LoudGreeter.class makes the extension, not Greeter, this bean's control
        // interface.
        super(beanContext, controlId, propMap, LoudGreeter.class);
    }
}
