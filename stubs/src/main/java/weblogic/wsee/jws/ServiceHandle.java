// Stand-in for the web-service container's handle to a service instance.
package weblogic.wsee.jws;

/**
 * A reference to a service instance; no job reads one.
 */
public interface ServiceHandle {
}
