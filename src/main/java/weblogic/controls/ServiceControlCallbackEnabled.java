/*
 * Serializable contract for an object that exposes a context path, fills callback handle and
 * header maps, and takes a control ID.
 */
package weblogic.controls;

import java.io.Serializable;
import java.util.Map;

import weblogic.wsee.message.WlMessageContext;

public interface ServiceControlCallbackEnabled extends Serializable {

    public String getContextPath();

    public void populateHandle(Map handle, WlMessageContext messageContext);

    public void populateCallbackHeaderMapWithStrings(Map h);

    public void setControlID(String id);
    
}
