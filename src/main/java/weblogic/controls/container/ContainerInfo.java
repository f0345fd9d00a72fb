/*
 * Reports whether a container keeps state and supports message buffering.
 */
package weblogic.controls.container;

public interface ContainerInfo {
    
    boolean isStateful();
    boolean isBufferingSupported();
}
