// Stand-in for the EJB container's local-object interface.
package weblogic.ejb.container.interfaces;

import weblogic.ejb20.interfaces.LocalHandle;

/**
 * Implemented by the container's local EJB objects: each can give a handle to itself.
 */
public interface BaseEJBLocalObjectIntf {
    LocalHandle getLocalHandle();
}
