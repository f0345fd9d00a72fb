// Stand-in for the web-service container's per-service logger.
package weblogic.wsee.jws.util;

/**
 * The logger a service gets from its context; no job reads one.
 */
public interface Logger {
}
