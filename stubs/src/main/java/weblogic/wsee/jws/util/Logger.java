// Stand-in for the web-service container's per-service logger.
package weblogic.wsee.jws.util;

/**
 * The logger a service gets from its context; the runtime does not read one.
 */
public interface Logger {
}
