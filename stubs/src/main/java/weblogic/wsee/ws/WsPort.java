// Stand-in for the web-service container's service port.
package weblogic.wsee.ws;

/**
 * A port of a deployed service, leading to its endpoint.
 */
public class WsPort {
    private final WsEndpoint endpoint;

    public WsPort(WsEndpoint endpoint) {
        this.endpoint = endpoint;
    }

    public WsEndpoint getEndpoint() {
        return endpoint;
    }
}
