package weblogic.controls.container;

import java.lang.reflect.AnnotatedElement;

import org.apache.beehive.controls.api.context.ResourceContext;
import org.apache.beehive.controls.api.properties.PropertyMap;
import org.apache.beehive.controls.runtime.bean.ControlBean;

/**
 * This interface specifies methods that will be invoked by AnnotationOverrideHelper class
 * to set delegate PropertyMaps.
 */
public interface AnnotationOverrideSupplier 
{
    /**
     * Implementations attach the given map as the bean's delegate map for the element.
     */
    void setDelegateMapForBean ( PropertyMap map, ControlBean bean, AnnotatedElement annotElem );

    PropertyMap getBeanAnnotationMap(final ControlBean bean, final AnnotatedElement annotatedElement);
    
    /**
     * Called on resource acquisition; the helper uses it to enable cached reads and refresh stale
     * maps.
     */
    void addResourceContext(ResourceContext ctx, ControlBean ctrl);
    
    /**
     * Called on resource release; cached reads are turned off again.
     */
    void removeResourceContext(ResourceContext ctx, ControlBean ctrl);
}
