// Stand-in for the controls library (org.apache.beehive.controls): the outermost context of the controls in a container.
package org.apache.beehive.controls.api.context;

import org.apache.beehive.controls.api.bean.ControlBean;
import org.apache.beehive.controls.api.events.EventDispatcher;

public interface ControlContainerContext extends ControlBeanContext, EventDispatcher
{
    void beginContext();

    void endContext();

    /** The bean with that id, nested ids joined by '/', or null. */
    ControlBean getBean(String id);

    ControlHandle getControlHandle(ControlBean bean);
}
