// Stand-in for the web-service container's message context.
package weblogic.wsee.message;

import java.util.Iterator;

import weblogic.wsee.ws.dispatch.Dispatcher;

/**
 * The context of one message going through the web-service container: the dispatcher that
 * leads to the service, a fault, the headers and named properties.
 */
public abstract class WlMessageContext {

    public WlMessageContext() {
    }

    public abstract Dispatcher getDispatcher();

    public abstract void setDispatcher(Dispatcher dispatcher);

    public abstract Throwable getFault();

    public abstract void setFault(Throwable fault);

    public abstract boolean hasFault();

    public abstract MsgHeaders getHeaders();

    public abstract void setHeaders(MsgHeaders headers);

    public abstract void setProperty(String name, Object value);

    public abstract Object getProperty(String name);

    public abstract void removeProperty(String name);

    public abstract boolean containsProperty(String name);

    public abstract Iterator getPropertyNames();
}
