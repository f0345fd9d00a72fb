// Stand-in for the web-service container's handle to a service instance.
package weblogic.wsee.jws;

/**
 * A reference to a service instance; the runtime does not read one.
 */
public interface ServiceHandle {
}
