package weblogic.controls.container;

import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.beans.beancontext.BeanContext;
import java.beans.beancontext.BeanContextChild;
import java.beans.beancontext.BeanContextServiceRevokedListener;
import java.beans.beancontext.BeanContextServices;
import java.lang.reflect.AnnotatedElement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.TooManyListenersException;

import org.apache.beehive.controls.api.context.ControlBeanContext;
import org.apache.beehive.controls.api.context.ResourceContext;
import org.apache.beehive.controls.api.properties.PropertyMap;
import org.apache.beehive.controls.runtime.bean.ControlBean;

import weblogic.controls.properties.CachedPropertyMap;
import weblogic.j2ee.descriptor.wl.AnnotationOverridesBean;

/**
 * This class handles AnnotationOverrideSupplier calls, keeping the cached property maps of each control bean.
 */
public final class AnnotationOverrideHelper 
    implements AnnotationOverrideSupplier
{
    /**
     * Default class constructor.
     * @param supplier The AnnotationOverrideSupplier that will receive delegated calls.
     * @param beanPropertyMaps  This argument is the HashMap of shared PropertyMaps.
     */
    AnnotationOverrideHelper ( AnnotationOverrideSupplier supplier, HashMap<String, LinkedList<CachedPropertyMap>> beanPropertyMaps )
    {
        _supplier = supplier;
        assert ( _supplier != null ) : "Parameter supplier cannot be null";

        _beanPropertyMaps = beanPropertyMaps;
        assert ( _beanPropertyMaps != null ) : "Parameter beanPropertyMaps cannot be null";
        
        loadCache();
    }
    
    /**
     * {@inheritDoc}
     */
    public void setDelegateMapForBean ( PropertyMap map, ControlBean bean, AnnotatedElement annotElem )
    {
        _supplier.setDelegateMapForBean(map, bean, annotElem);
    }
    
    /**
     * {@inheritDoc}
     */
    public PropertyMap getBeanAnnotationMap(final ControlBean bean, final AnnotatedElement annotatedElement)
    {
        // The map is returned even for a null bean, but is then neither delegated nor tracked.
        // The overrides are reloaded so the map holds those of the version it is stamped with.
        loadCache();
        CachedPropertyMap map = new CachedPropertyMap (annotatedElement, _moduleScopedOverrides,
            _appScopedOverrides);
        if ( bean != null )
        {
            setDelegateMapForBean(map, bean, annotatedElement);
            // Tracked per control ID so later resource-context events can switch caching and
            // refresh every map of the bean.
            getAnnotationMapsForControlBean(bean).add(map);
            // The resource context service is only requested when overrides exist; without
            // overrides there is nothing to refresh.
            if ( (_moduleScopedOverrides !=null) || (_appScopedOverrides != null) )
                addResourceContextService (bean);
        }
        return map;
    }
    
    /**
     * Requests the resource context service for the bean from the bean context that contains it.
     * @param bean The control bean for which to request the service.
     */
    private void addResourceContextService (ControlBean bean)
    {
        BeanContext bc = bean.getBeanContext();
        if ((bc != null) && ((bc instanceof BeanContextServices)))
        {
            BeanContextServices contextService = (BeanContextServices) bc;
            ControlBeanContext cbc = bean.getControlBeanContext();
            try
            {
                // The control bean context serves as both child and revocation listener, so it
                // must implement both interfaces.
                contextService.getService((BeanContextChild) cbc, bean, ResourceContext.class, null,
                    (BeanContextServiceRevokedListener) cbc);
            }
            catch (TooManyListenersException te)
            {
                // A listener conflict is logged rather than thrown; the bean still works, just
                // without override refreshes.
                String message = ControlResources.getString("ao_resource_context_failure", bean.getControlID());
                logger.error(message, te);
            }
        }
        
    }
    
    /**
     * {@inheritDoc}
     */
    public void addResourceContext(ResourceContext ctx, ControlBean ctrl)
    {
        if ( ctrl != null )
        {
            // At most one cache reload per call: the first stale map triggers it, and that map
            // plus all later maps are refreshed.
            boolean refreshed = false;
            LinkedList<CachedPropertyMap> mapList = getAnnotationMapsForControlBean(ctrl);
            for ( CachedPropertyMap map : mapList )
            {
                map.setReadFromCache(true);
                if ( !refreshed && map.isStale() )
                {
                    loadCache();
                    refreshed = true;
                }

                // Maps before the first stale one are not refreshed in this pass.
                if ( refreshed )
                    map.refresh(_moduleScopedOverrides, _appScopedOverrides);
            }
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public void removeResourceContext(ResourceContext ctx, ControlBean ctrl)
    {
        // A null ctrl here throws NullPointerException, unlike addResourceContext which ignores
        // it.
        LinkedList<CachedPropertyMap> mapList = getAnnotationMapsForControlBean(ctrl);
        for ( CachedPropertyMap map : mapList )
            map.setReadFromCache(false);
    }
    
    /**
     * This method returns references to the linked list of CachedPropertyMap instances which have been 
     * created for the stipulated control bean.  If there are no such references, a list is constructed.
     */
    private LinkedList<CachedPropertyMap> getAnnotationMapsForControlBean(ControlBean bean)
    {
        // Keyed by control ID, so beans sharing an ID share one list.
        LinkedList<CachedPropertyMap> list = _beanPropertyMaps.get(bean.getControlID());
        if ( list == null )
        {
            list = new LinkedList<CachedPropertyMap>();
            _beanPropertyMaps.put(bean.getControlID(), list);
        }
        return list;
    }
    
    /**
     * Fetches both override sets; either may be null.
     */
    private void loadCache()
    {
        _moduleScopedOverrides = CachedPropertyMap.getModuleScopedAnnotationOverrides();
        _appScopedOverrides =  CachedPropertyMap.getAppScopedAnnotationOverrides();
    }
    
    private AnnotationOverrideSupplier _supplier;
    private HashMap<String, LinkedList<CachedPropertyMap>> _beanPropertyMaps;
    
    private AnnotationOverridesBean _moduleScopedOverrides;
    private AnnotationOverridesBean _appScopedOverrides;
    
    private static WlwLogger logger = WlwLogger.getInstance(AnnotationOverrideHelper.class);
}
