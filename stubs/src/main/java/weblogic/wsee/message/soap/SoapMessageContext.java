// Stand-in for the web-service container's SOAP message context.
package weblogic.wsee.message.soap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.soap.SOAPMessage;

import weblogic.wsee.message.MsgHeaders;
import weblogic.wsee.message.WlMessageContext;
import weblogic.wsee.ws.dispatch.Dispatcher;

/**
 * A message context that carries a SAAJ message; properties are kept in a map.
 */
public class SoapMessageContext extends WlMessageContext {
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private Dispatcher dispatcher;
    private Throwable fault;
    private MsgHeaders headers;
    private SOAPMessage message;

    public SoapMessageContext() {
    }

    public SOAPMessage getMessage() {
        return message;
    }

    public void setMessage(SOAPMessage message) {
        this.message = message;
    }

    public Dispatcher getDispatcher() {
        return dispatcher;
    }

    public void setDispatcher(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    public Throwable getFault() {
        return fault;
    }

    public void setFault(Throwable fault) {
        this.fault = fault;
    }

    public boolean hasFault() {
        return fault != null;
    }

    public MsgHeaders getHeaders() {
        return headers;
    }

    public void setHeaders(MsgHeaders headers) {
        this.headers = headers;
    }

    public void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    public void removeProperty(String name) {
        properties.remove(name);
    }

    public boolean containsProperty(String name) {
        return properties.containsKey(name);
    }

    /**
     * Iterates over a copy of the names, so properties may be set while iterating.
     */
    public Iterator getPropertyNames() {
        return new ArrayList<String>(properties.keySet()).iterator();
    }
}
