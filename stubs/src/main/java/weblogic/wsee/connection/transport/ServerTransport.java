// Stand-in for the web-service container's server-side transport.
package weblogic.wsee.connection.transport;

/**
 * The transport a request came in on, addressed by the service URI it was sent to.
 */
public class ServerTransport {
    private final String serviceUri;

    public ServerTransport(String serviceUri) {
        this.serviceUri = serviceUri;
    }

    public String getServiceURI() {
        return serviceUri;
    }
}
