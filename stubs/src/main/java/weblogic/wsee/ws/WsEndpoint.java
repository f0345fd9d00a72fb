// Stand-in for the web-service container's service endpoint.
package weblogic.wsee.ws;

/**
 * The endpoint of a deployed service: the class that implements it.
 */
public class WsEndpoint {
    private final Class jwsClass;

    public WsEndpoint(Class jwsClass) {
        this.jwsClass = jwsClass;
    }

    public Class getJwsClass() {
        return jwsClass;
    }
}
