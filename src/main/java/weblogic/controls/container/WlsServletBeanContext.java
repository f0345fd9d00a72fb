/*
 * Servlet version of the container context, with the same behaviour: services are configured under
 * this class's own name, a message buffer service is requested once per instance, and annotation
 * override calls go through a lazily built AnnotationOverrideHelper that shares per-bean map
 * lists.
 */
package weblogic.controls.container;

import java.lang.reflect.AnnotatedElement;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.beehive.controls.api.context.ResourceContext;
import org.apache.beehive.controls.api.properties.PropertyMap;
import org.apache.beehive.controls.runtime.bean.ControlBean;
import org.apache.beehive.controls.runtime.servlet.ServletBeanContext;

import weblogic.controls.properties.CachedPropertyMap;

/*
 * Servlet bean context with configured services and annotation override support.
 */
public class WlsServletBeanContext extends ServletBeanContext
    implements AnnotationOverrideSupplier
{
    @Override
    public void initialize() {
        super.initialize();
        // Services are looked up under this class's name, so they are read from different
        // definition files than those of WlsControlContainerContext.
        ConfiguredServiceProvider.configureServices(this, WlsServletBeanContext.class);
    }

    @Override
    public void beginContext() {
        super.beginContext();
        // Transient flag, so a deserialized context repeats the request once.
        if(!_messageBufferEnsured){
            ContainerContextHelper.ensureMessageBufferService(this);
            _messageBufferEnsured = true;
        }
    }

    @Override
    public synchronized void addResourceContext(ResourceContext resourceContext, ControlBean bean)
    {
        // Cached maps are marked and refreshed before the parent sees the resource context.
        getDelegate().addResourceContext(resourceContext, bean);
        super.addResourceContext(resourceContext, bean);
    }

    @Override
    public synchronized void removeResourceContext(ResourceContext resourceContext, ControlBean bean)
    {
        // Mirrors addResourceContext: the parent first, then the maps stop reading from cache.
        super.removeResourceContext(resourceContext, bean);
        getDelegate().removeResourceContext(resourceContext, bean);
    }

    public void setDelegateMapForBean(PropertyMap map, ControlBean bean, AnnotatedElement annotElem)
    {
        setDelegateMap(map, bean, annotElem);
    }

    public PropertyMap getBeanAnnotationMap(ControlBean bean, AnnotatedElement element)
    {
        // The helper reloads overrides, builds the map, and tracks it under the bean's control ID.
        return getDelegate().getBeanAnnotationMap(bean, element);
    }
    
    private HashMap<String, LinkedList<CachedPropertyMap>> getBeanPropertyMaps()
    {
        if ( _beanPropertyMaps == null )
            _beanPropertyMaps = new HashMap<String, LinkedList<CachedPropertyMap>>();
        
        return _beanPropertyMaps;
    }
    
    private AnnotationOverrideHelper getDelegate()
    {
        if ( _delegate == null )
            _delegate = new AnnotationOverrideHelper(this, getBeanPropertyMaps());
        
        return _delegate;
    }
    
    /**
     * Not serialized; rebuilt on demand over the serialized map lists.
     */
    private transient AnnotationOverrideHelper _delegate;

    private static final long serialVersionUID = 8176725459581139379L;
    /**
     * Keyed by control ID, holding every map handed out for that bean.
     */
    private HashMap<String, LinkedList<CachedPropertyMap>> _beanPropertyMaps;
    private transient boolean _messageBufferEnsured;
}
