// Stand-in for the web-service container's description of a service's protocol.
package weblogic.wsee.jws;

/**
 * The protocol a service is reached by; the runtime does not read one.
 */
public interface Protocol {
}
