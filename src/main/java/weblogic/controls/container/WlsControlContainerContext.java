/*
 * Extends the Beehive container context so that initialize registers configured services and
 * beginContext asks the children for a message buffer service once per instance. Annotation
 * override calls go through a lazily built AnnotationOverrideHelper, which calls back into
 * setDelegateMapForBean and shares per-bean map lists keyed by control ID. Event dispatch first
 * instantiates the target control and all of its ancestors.
 */
package weblogic.controls.container;

import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.context.ResourceContext;
import org.apache.beehive.controls.api.events.EventRef;
import org.apache.beehive.controls.api.properties.PropertyMap;
import org.apache.beehive.controls.runtime.bean.ControlBean;
import org.apache.beehive.controls.runtime.bean.ControlContainerContext;

import weblogic.controls.properties.CachedPropertyMap;

/**
 * WebLogic enhancement to the Beehive ControlContainerContext, adding configured
 * services and annotation override support.
 */
public class WlsControlContainerContext extends ControlContainerContext
    implements AnnotationOverrideSupplier
{
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize() {
        // The parent is initialized before any services are added to it.
        super.initialize();
        configureServices();
    }
    
    /**
     * Hook for subclasses.
     */
    protected void configureServices() {
        // Passes a fixed class, so subclasses read the same service files unless they override
        // this hook.
        ConfiguredServiceProvider.configureServices(this, WlsControlContainerContext.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void beginContext() {
        super.beginContext();
        // The flag is transient, so after deserialization it is false again and the request runs
        // once more.
        if(!_messageBufferEnsured){
            ContainerContextHelper.ensureMessageBufferService(this);
            _messageBufferEnsured = true;
        }
    }

    @Override
    public synchronized void addResourceContext(ResourceContext resourceContext, ControlBean bean)
    {
        // The helper first marks this bean's cached maps to read from cache, reloading overrides
        // when one is stale, before the parent handles the context.
        getDelegate().addResourceContext(resourceContext, bean);
        super.addResourceContext(resourceContext, bean);
    }

    @Override
    public synchronized void removeResourceContext(ResourceContext resourceContext, ControlBean bean)
    {
        // Removal reverses the order of addResourceContext: the parent acts first, then the helper
        // stops the maps reading from cache.
        super.removeResourceContext(resourceContext, bean);
        getDelegate().removeResourceContext(resourceContext, bean);
    }

    public void setDelegateMapForBean(PropertyMap map, ControlBean bean, AnnotatedElement annotElem)
    {
        // Uses the parent's setDelegateMap; the helper calls this for each map it creates.
        setDelegateMap(map, bean, annotElem);
    }

    public PropertyMap getBeanAnnotationMap(ControlBean bean, AnnotatedElement element)
    {
        return getDelegate().getBeanAnnotationMap(bean, element);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public Object dispatchEvent(ControlHandle ctrl, EventRef event, Object[] args) 
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        
        // A null handle or null control ID is rejected before any control is touched.
        if (ctrl != null && ctrl.getControlID() != null)
            ensureNestedControls(ctrl.getControlID());                        
        else
            throw new IllegalArgumentException("Invalid control handle: " + ctrl); 
        
        return super.dispatchEvent(ctrl, event, args);
    }
    
    /**
     * Ensures that the specified control as well as all parent controls are
     * instantiated. 
     */
    protected void ensureNestedControls(String controlID) {
        // A null or empty ID returns without creating anything.
        if (controlID == null || controlID.length() <= 0)
            return;
        
        // For the ID a/b/c this visits a and then a/b; a parent that is not found is skipped, but
        // a missing target throws below.
        for (int delim = controlID.indexOf('/'); delim >= 0; delim = controlID.indexOf('/', delim+1)) {
            String parentID = controlID.substring(0, delim);
            ControlBean parent = 
                getBean(parentID);
            if (parent != null)
                parent.ensureControl();
        }
        
        ControlBean bean = getBean(controlID);
        if (bean == null)
            throw new IllegalArgumentException("Invalid bean ID: " + controlID);
        else
            bean.ensureControl();
    }
    
    /**
     * Created on first use; the field is not transient, so the lists survive serialization.
     */
    private HashMap<String, LinkedList<CachedPropertyMap>> getBeanPropertyMaps()
    {
        if ( _beanPropertyMaps == null )
            _beanPropertyMaps = new HashMap<String, LinkedList<CachedPropertyMap>>();
        
        return _beanPropertyMaps;
    }
    
    private AnnotationOverrideHelper getDelegate()
    {
        // After deserialization the helper is rebuilt here over the restored lists, and its
        // constructor reloads the current overrides.
        if ( _delegate == null )
            _delegate = new AnnotationOverrideHelper(this, getBeanPropertyMaps());
        
        return _delegate;
    }
    
    private transient AnnotationOverrideHelper _delegate;

    private static final long serialVersionUID = 1486047872742712912L;
    /**
     * Maps each control ID to the cached property maps made for that bean.
     */
    private HashMap<String, LinkedList<CachedPropertyMap>> _beanPropertyMaps;
    private transient boolean _messageBufferEnsured;
}
