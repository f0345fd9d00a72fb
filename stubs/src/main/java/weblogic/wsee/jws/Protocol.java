// Stand-in for the web-service container's description of a service's protocol.
package weblogic.wsee.jws;

/**
 * The protocol a service is reached by; no job reads one.
 */
public interface Protocol {
}
