// Stand-in for the web-service container's message headers.
package weblogic.wsee.message;

/**
 * The protocol headers of a message; only carried, never read.
 */
public interface MsgHeaders {
}
