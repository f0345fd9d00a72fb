// Stand-in for the web-service container's control-callback request data.
package weblogic.wsee.callback.controls;

import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.events.EventRef;

/**
 * One control event on its way back to the service that holds the control: the control's
 * handle, the event and its arguments; the service's URI travels in the endpoint address.
 */
public class ControlCallbackData {
    private final ControlHandle handle;
    private final EventRef eventRef;
    private final Object[] args;

    public ControlCallbackData(ControlHandle handle, EventRef eventRef, Object[] args, String serviceUri) {
        this.handle = handle;
        this.eventRef = eventRef;
        this.args = args;
    }

    public ControlHandle getHandle() {
        return handle;
    }

    public EventRef getEventRef() {
        return eventRef;
    }

    public Object[] getArgs() {
        return args;
    }
}
