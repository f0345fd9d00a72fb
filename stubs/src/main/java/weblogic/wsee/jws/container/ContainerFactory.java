// Stand-in for the web-service container's registry of deployed services and their instances.
package weblogic.wsee.jws.container;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import weblogic.wsee.connection.Connection;
import weblogic.wsee.connection.transport.ServerTransport;
import weblogic.wsee.message.WlMessageContext;
import weblogic.wsee.ws.dispatch.Dispatcher;

/**
 * Keeps the services deployed at their URIs and, per service, one {@link Container} for each
 * conversation id (and one for requests outside a conversation). Service URIs are compared with
 * exactly one leading slash, so "svc", "/svc" and "//svc" name the same service.
 */
public final class ContainerFactory {
    private static final String CONVERSATION_ID = "weblogic.wsee.conversation.ConversationId";

    private static final Map<String, Service> services = new HashMap<String, Service>();

    private ContainerFactory() {
    }

    /**
     * Deploys a service class at a service URI. Each instance created for it gets the listener the
     * factory makes for its container. A service already at that URI is replaced, with its
     * instances.
     */
    public static synchronized void deploy(Class<?> jwsClass, String serviceUri, String contextPath,
                                           Function<Container, ContainerListener> listenerFactory) {
        String uri = normalize(serviceUri);
        services.put(uri, new Service(jwsClass, uri, contextPath, listenerFactory));
    }

    /**
     * The container of the service at that URI for the conversation id (null outside a
     * conversation). Creating one instantiates the service class, adds its listener and calls the
     * listener's onCreate(); if that fails, nothing is kept. Null when no service is deployed at
     * the URI.
     */
    public static synchronized Container getContainer(String serviceUri, String conversationId) throws Exception {
        Service service = services.get(normalize(serviceUri));
        if (service == null) {
            return null;
        }
        Container container = service.containers.get(conversationId);
        if (container == null) {
            Object target = service.jwsClass.getDeclaredConstructor().newInstance();
            container = new Container(service.jwsClass, service.uri, service.contextPath, conversationId, target);
            ContainerListener listener = service.listenerFactory.apply(container);
            container.addListener(listener);
            listener.onCreate();
            service.containers.put(conversationId, container);
        }
        return container;
    }

    /**
     * The container of that service class for the message's conversation id. The message's
     * transport, when it names a service URI, picks among services of the same class.
     *
     * @throws IllegalStateException when there is none
     */
    public static synchronized Container getContainer(WlMessageContext context, Class jwsClass) {
        String uri = transportUri(context.getDispatcher());
        Object conversationId = context.getProperty(CONVERSATION_ID);
        for (Service service : services.values()) {
            if (service.jwsClass == jwsClass && (uri == null || service.uri.equals(normalize(uri)))) {
                Container container = service.containers.get(conversationId);
                if (container != null) {
                    return container;
                }
            }
        }
        throw new IllegalStateException("No instance of " + jwsClass.getName() + " for conversation "
                                        + conversationId + (uri == null ? "" : " at " + uri));
    }

    /**
     * The live container with that identity, or null.
     */
    static synchronized Container find(String serviceUri, String conversationId) {
        Service service = services.get(normalize(serviceUri));
        return service == null ? null : service.containers.get(conversationId);
    }

    private static String transportUri(Dispatcher dispatcher) {
        if (dispatcher == null) {
            return null;
        }
        Connection connection = dispatcher.getConnection();
        ServerTransport transport = connection == null ? null : connection.getTransport();
        return transport == null ? null : transport.getServiceURI();
    }

    private static String normalize(String serviceUri) {
        return "/" + serviceUri.trim().replaceFirst("^/+", "");
    }

    private static final class Service {
        final Class<?> jwsClass;
        final String uri;
        final String contextPath;
        final Function<Container, ContainerListener> listenerFactory;
        final Map<String, Container> containers = new HashMap<String, Container>();

        Service(Class<?> jwsClass, String uri, String contextPath,
                Function<Container, ContainerListener> listenerFactory) {
            this.jwsClass = jwsClass;
            this.uri = uri;
            this.contextPath = contextPath;
            this.listenerFactory = listenerFactory;
        }
    }
}
