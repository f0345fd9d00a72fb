// Stand-in for the web-service container's connection.
package weblogic.wsee.connection;

import java.util.Map;

import javax.xml.soap.SOAPMessage;

import weblogic.wsee.callback.controls.ControlCallbackData;
import weblogic.wsee.connection.transport.ServerTransport;
import weblogic.wsee.jws.container.Container;
import weblogic.wsee.jws.container.ContainerFactory;
import weblogic.wsee.message.WlMessageContext;
import weblogic.wsee.message.soap.SoapMessageContext;

/**
 * A connection of the in-process "local" transport. On the server side it holds the transport a
 * request came in on. As a client connection it delivers a control callback to the service named
 * by the endpoint address {@code local:/<service URI>}: {@link #send} runs the callback as a
 * request on the target service instance, {@link #receive} puts the result, or what was thrown,
 * on the caller's context.
 */
public class Connection {
    private static final String ENDPOINT_ADDRESS = "javax.xml.rpc.service.endpoint.address";
    private static final String LOCAL_SCHEME = "local:";
    private static final String REQUEST = "weblogic.wsee.local.invoke.request";
    private static final String CALLBACK_DATA = "weblogic.wsee.callback.controls.ControlCallbackData";
    private static final String CONVERSATION_ID = "weblogic.wsee.conversation.ConversationId";
    private static final String[] REPLY_PROPERTIES = {
        "control.callback.return.value",
        "weblogic.wsee.local.invoke.throwable"
    };

    private final ServerTransport transport;
    private WlMessageContext reply;

    public Connection(ServerTransport transport) {
        this.transport = transport;
    }

    /**
     * The transport of a server-side connection; null for a client connection.
     */
    public ServerTransport getTransport() {
        return transport;
    }

    public void send(WlMessageContext context) throws ConnectionException {
        Object address = context.getProperty(ENDPOINT_ADDRESS);
        if (!(address instanceof String) || !((String) address).startsWith(LOCAL_SCHEME)) {
            throw new ConnectionException("Not a local endpoint address: " + address);
        }
        Object request = context.getProperty(REQUEST);
        if (!(request instanceof Map) || !(((Map<?, ?>) request).get(CALLBACK_DATA) instanceof ControlCallbackData)) {
            throw new ConnectionException("The message carries no control callback");
        }
        Map<?, ?> requestMap = (Map<?, ?>) request;
        String serviceUri = ((String) address).substring(LOCAL_SCHEME.length()).replaceFirst("^/+", "/");
        Container target;
        try {
            target = ContainerFactory.getContainer(serviceUri, (String) requestMap.get(CONVERSATION_ID));
        } catch (Exception e) {
            throw new ConnectionException("Cannot create the service instance at " + serviceUri, e);
        }
        if (target == null) {
            throw new ConnectionException("No service is deployed at " + serviceUri);
        }
        SOAPMessage message = context instanceof SoapMessageContext
                ? ((SoapMessageContext) context).getMessage() : null;
        reply = target.deliverCallback((ControlCallbackData) requestMap.get(CALLBACK_DATA), requestMap, message);
    }

    public void receive(WlMessageContext context) throws ConnectionException {
        if (reply == null) {
            throw new ConnectionException("Nothing was sent on this connection");
        }
        for (String name : REPLY_PROPERTIES) {
            if (reply.containsProperty(name)) {
                context.setProperty(name, reply.getProperty(name));
            }
        }
        reply = null;
    }
}
