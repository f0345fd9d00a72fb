// Stand-in for the web-service container's request dispatcher.
package weblogic.wsee.ws.dispatch;

import weblogic.wsee.connection.Connection;
import weblogic.wsee.ws.WsPort;

/**
 * Dispatches a message to a service: it knows the port (and so the service class) and the
 * connection (and so the transport's service URI) the message came in on.
 */
public class Dispatcher {
    private final WsPort wsPort;
    private final Connection connection;

    public Dispatcher(WsPort wsPort, Connection connection) {
        this.wsPort = wsPort;
        this.connection = connection;
    }

    public WsPort getWsPort() {
        return wsPort;
    }

    public Connection getConnection() {
        return connection;
    }
}
