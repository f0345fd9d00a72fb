package com.bea.wlw.runtime.control.security.authorization;

import java.lang.reflect.Method;

import weblogic.security.spi.Resource;

/**
 * The handler, in a client class, of one event of a control: identified by application, module,
 * client class, control id, event set and event, so the same event handled by another client or
 * for another control field has its own policy.
 */
public class ControlEventHandlerResource implements Resource
{
    ControlEventHandlerResource(String appName, String moduleName, Class client, String controlId,
                                Class eventSet, Method event)
    {
        // Example key:
        // "controlEventHandler:app:web:com.x.Client:ctl1:com.x.Events.onDone(java.lang.String)".
        StringBuilder sb = new StringBuilder("controlEventHandler:");
        sb.append(appName).append(':').append(moduleName).append(':');
        // A null client writes "null" into the key.
        sb.append((client == null) ? null : client.getName()).append(':');
        sb.append(controlId).append(':');
        sb.append(eventSet.getName()).append('.').append(event.getName()).append('(');
        // Parameter types keep overloaded events of one event set apart.
        Class[] params = event.getParameterTypes();
        for (int i = 0; i < params.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(params[i].getName());
        }
        _key = sb.append(')').toString();
    }

    public String getKey()
    {
        return _key;
    }

    private final String _key;
}
