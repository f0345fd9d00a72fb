// Stand-in for the web-service container's connection factory.
package weblogic.wsee.connection;

/**
 * Creates client connections. Only the in-process "local" transport exists here, with the
 * SOAP 1.1 or 1.2 binding.
 */
public class ConnectionFactory {
    private static final ConnectionFactory INSTANCE = new ConnectionFactory();

    private ConnectionFactory() {
    }

    public static ConnectionFactory instance() {
        return INSTANCE;
    }

    public Connection createClientConnection(String transport, String binding) throws ConnectionException {
        if (!"local".equals(transport)) {
            throw new ConnectionException("Unsupported transport: " + transport);
        }
        if (!"SOAP11".equals(binding) && !"SOAP12".equals(binding)) {
            throw new ConnectionException("Unsupported binding: " + binding);
        }
        return new Connection(null);
    }
}
