// Stand-in for the EJB container's handle to a local EJB object.
package weblogic.ejb20.interfaces;

import java.io.Serializable;

import javax.ejb.EJBLocalObject;

/**
 * A serializable reference to a local EJB object.
 */
public interface LocalHandle extends Serializable {
    EJBLocalObject getEJBLocalObject();
}
