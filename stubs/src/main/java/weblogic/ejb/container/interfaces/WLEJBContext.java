// Stand-in for the EJB container's bean context.
package weblogic.ejb.container.interfaces;

/**
 * The container's EJB contexts know the application their bean belongs to.
 */
public interface WLEJBContext {
    String getApplicationName();
}
