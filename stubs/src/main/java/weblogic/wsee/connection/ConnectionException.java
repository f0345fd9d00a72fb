// Stand-in for the web-service container's connection failure.
package weblogic.wsee.connection;

import java.io.IOException;

/**
 * A message could not be sent or received over a connection.
 */
public class ConnectionException extends IOException {
    private static final long serialVersionUID = 1L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
