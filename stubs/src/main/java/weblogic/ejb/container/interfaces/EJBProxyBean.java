// Stand-in for the EJB container's marker of an instrumented bean proxy.
package weblogic.ejb.container.interfaces;

/**
 * Implemented by the proxies that stand for instrumented bean instances.
 */
public interface EJBProxyBean {
}
