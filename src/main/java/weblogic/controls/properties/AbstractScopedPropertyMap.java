package weblogic.controls.properties;

import java.io.Serializable;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;

import org.apache.beehive.controls.api.properties.AnnotatedElementMap;
import org.apache.beehive.controls.api.properties.PropertyKey;

import weblogic.j2ee.descriptor.wl.AnnotationInstanceBean;
import weblogic.logging.NonCatalogLogger;
import weblogic.metadata.management.AnnotationProxy;

/**
 * Abstract class that enables get property, adapts to annotation overrides
 * at application and module level
 * The concrete classes have to provide an implementation of
 * {@link #getLocalScopedAnnotationOverride(PropertyKey, AnnotatedElement)
 * getLocalScopedAnnotationOverride()} and 
 * {@link #getAppScopedAnnotationOverride(PropertyKey, AnnotatedElement)
 * getAppScopedAnnotationOverride()}, from where the annotation 
 * overrides can be obtained.
 *
 */
public abstract class AbstractScopedPropertyMap extends AnnotatedElementMap implements Serializable 
{
  /**
   * Decides which level is tried first when both app and module overrides exist; the other level
   * is only consulted if the first yields a null value.
   */
  protected boolean _preferAppScoped = true;
  
  protected AbstractScopedPropertyMap(AnnotatedElement annotElem)
  {
      super(annotElem);
  }
  
  protected static NonCatalogLogger _logger = 
    new NonCatalogLogger(AbstractScopedPropertyMap.class.getName());
  /**
   * This method is an overridden implementation of 
   * <code>AnnotatedElementMap.getProperty</code> method.
   * The property is corresponding to the value of the property from 
   * annotation overrides descriptor file. 
   *
   * Uses <code>AnnotationProxy</code> to read the overridden value.
   * When overrides exist at both app and module level, the level chosen
   * by <code>_preferAppScoped</code> is tried first, then the other one.
   */
  public final synchronized Object getProperty(PropertyKey key) 
  {
	Object value = null;
	AnnotatedElement annotElem = getAnnotatedElement();
	String keyName = key.getPropertyName();
	Class keyType = key.getPropertyType();
	//get the annotation overrides at app and module level for this element 
	AnnotationInstanceBean appInstanceBean = getAppScopedAnnotationOverride(key,annotElem);
	AnnotationInstanceBean instanceBean = getLocalScopedAnnotationOverride(key,annotElem);
	// With no override at either level the base map answers alone, so no override logging happens
	// on this path.
	if( instanceBean == null && appInstanceBean == null){ 	
		//no overrides, return super.getProperty() 
 		return super.getProperty(key);
   	}else{
	    if(appInstanceBean != null && instanceBean == null){
	        //override provided @ app level
   		    value = AnnotationProxy.getValueForMember(keyName, keyType, appInstanceBean);
   		    _logger.debug("Resolving annotation override for " + keyName +
   		    	    " at app level. Value = " + value);
			
   	    }else if (instanceBean != null && appInstanceBean == null){
   	    	//override provided @ module level 
			value = AnnotationProxy.getValueForMember(keyName, keyType, instanceBean);	
    		_logger.debug("Resolving annotation override for " + keyName +
       	        " at module level. Value = " + value);
				
   	    }else{ //overrides provided @ both level 
 		    _logger.debug("Annotation override for " + keyName +" present at both app and module level");
 		    // Both levels present: the preferred level wins unless its value counts as null, in
 		    // which case the other level is used.
 		    if(_preferAppScoped){
 		    	//first preference app level
			    value = AnnotationProxy.getValueForMember(keyName, keyType, appInstanceBean);
			    _logger.debug("Resolving annotation override for " + keyName +
	       	        " at app level. Value = " + value);
			    if(isNull(value)){
		    		//if null try module level now
					value = AnnotationProxy.getValueForMember(keyName, keyType, instanceBean);
					_logger.debug("    Trying module level now. Value = " + value);
				}	
   	    	}else{
			    value = AnnotationProxy.getValueForMember(keyName, keyType, instanceBean);
				_logger.debug("Resolving annotation override for " + keyName +
			       	    " at module level. Value = " + value);
			    if(isNull(value)){
		    		//if null try app level now
					value = AnnotationProxy.getValueForMember(keyName, keyType, appInstanceBean);
					_logger.debug("    Trying app level now. Value = " + value);
				}	
   	    	}
   	    	
     	}
			
      }
		
  	  // An override bean can exist without supplying this member, so a null or all-null result
  	  // falls back to the base value rather than returning null.
  	  if(isNull(value)) {
	   	_logger.debug("There are annotation overrides, but value is not found for "+keyName);
	   	        return super.getProperty(key);
	   	    }
	  // Calls the base lookup a second time only to log the original value; the override is what
	  // is returned.
	  _logger.debug("Original value for "+keyName+" is "+super.getProperty(key)+", overriden value is "
	        +value);    
	  return value;
  
  }

  /**
   * A value counts as null when it is null itself or an array whose
   * elements are all null.
   */
  private boolean isNull(Object value) {
      // An array such as {null, null} also counts as null, so an override that only lists empty
      // entries does not hide the base value. An empty array counts as null too, since the loop
      // never finds a non-null element.
      if (value==null) {
    	  return true;
      }
      if(value.getClass().isArray()) {
		  Object element = null;
		  int arraylength = Array.getLength(value);
		  for(int i=0; i<arraylength; i++) {
			  element = Array.get(value, i);
			  if(element != null)
				  return false;
		  }
		  return true;
	     
	  } 
      return false;
  }
  /**
   * Implemented in the concrete class as a way to obtain override at
   * module level 
   */
  protected abstract AnnotationInstanceBean getLocalScopedAnnotationOverride
      (PropertyKey key, AnnotatedElement annotElem);
  
  /**
   * Implemented in the concrete class as a way to obtain override at
   * app level 
   */
  protected abstract AnnotationInstanceBean getAppScopedAnnotationOverride
      (PropertyKey key, AnnotatedElement annotElem);
}
