/*
 * Resolves annotation overrides for one annotated element from per-instance caches of module-level
 * and app-level override descriptors, or through a WlwPropertyMap delegate while cache reading is
 * off, as it is after construction. The constructor and refresh(moduleScoped, appScoped) fill the
 * caches from the beans passed in, while refresh() and the first cached lookup on an uninitialized
 * map fetch cloned descriptors from AnnotationOverridesFinder. Each fill records the finder's
 * current override version, which isStale compares with the latest one. Lookups match the element
 * by kind, declaring class and member name, then take the first instance naming the property's
 * annotation class.
 */
package weblogic.controls.properties;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.apache.beehive.controls.api.properties.PropertyKey;

import weblogic.descriptor.Descriptor;
import weblogic.j2ee.descriptor.wl.AnnotatedClassBean;
import weblogic.j2ee.descriptor.wl.AnnotatedFieldBean;
import weblogic.j2ee.descriptor.wl.AnnotatedMethodBean;
import weblogic.j2ee.descriptor.wl.AnnotationInstanceBean;
import weblogic.j2ee.descriptor.wl.AnnotationOverridesBean;
import weblogic.j2ee.descriptor.wl.AnnotationOverridesBeanImpl;
import weblogic.logging.NonCatalogLogger;
import weblogic.metadata.management.AnnotationOverridesFinder;

/**
 * The inherited getProperty chooses between the two scopes; this class only supplies the per-scope
 * override lookups and keeps their caches current.
 */
public class CachedPropertyMap extends AbstractScopedPropertyMap
                               implements Serializable 
{
    
    /**
     * Module-level class overrides keyed by fully qualified class name, holding only classes whose
     * override array is non-empty; transient, so it is rebuilt rather than serialized.
     */
    private transient HashMap<String, AnnotationInstanceBean[]> 
                                                     _classAnnotationCache;
    
    /**
     * Module-level field overrides, keyed first by declaring class name and then by field name; a
     * class gets an inner map as soon as it lists any field, even one without annotations.
     */
    private transient HashMap<String, HashMap<String, AnnotationInstanceBean[]>> 
                                                     _fieldAnnotationCache;

    /**
     * Module-level method overrides keyed by declaring class name, then by method name only, so
     * overloads of one name share an entry and the last one listed with annotations wins.
     */
    private transient HashMap<String, HashMap<String, AnnotationInstanceBean[]>> 
                                                     _methodAnnotationCache;

    // Cache for the app-level overrides
    private transient HashMap<String, AnnotationInstanceBean[]> 
                                                     _appScopedClassAnnotationCache;
    
    /**
     * App-level counterparts of the field and method maps, filled from the app-scoped descriptor
     * by the same routines.
     */
    private transient HashMap<String, HashMap<String, AnnotationInstanceBean[]>> 
                                                     _appScopedFieldAnnotationCache;

    private transient HashMap<String, HashMap<String, AnnotationInstanceBean[]>> 
                                                     _appScopedMethodAnnotationCache;

    
    /**
     * Created on first use by getWlwPropertyMap and never serialized, so a deserialized map builds
     * a new delegate when it needs one.
     */
    private transient WlwPropertyMap _delegateWlwMap;
    
    //When this property is false, we are expected to delegate to
    //WlwPropertyMap.
    private volatile boolean _readCache;
    
    /**
     * Sentinel meaning no cache is loaded; since isStale tests current > recorded, an
     * uninitialized map counts as stale whenever the finder reports version 0 or higher.
     */
    private static final long UNINITIALIZED = -1l;
    
    /**
     * Volatile so that the unlocked first check in ensureCacheLoaded and the read in isStale see
     * the value populate writes, which it sets only after the maps are filled.
     */
    private transient volatile long _versionID = UNINITIALIZED;
    
    /**
     * Hides the superclass logger of the same name, so the log lines written by the inherited
     * getProperty still go to the AbstractScopedPropertyMap logger.
     */
    protected static NonCatalogLogger _logger = 
        new NonCatalogLogger(CachedPropertyMap.class.getName());

    /**
     * Both the module and app level overrides are passed in.
     * @param annotElem
     * @param moduleScoped
     * @param appScoped
     */
    public CachedPropertyMap(AnnotatedElement annotElem,
    		AnnotationOverridesBean moduleScoped, AnnotationOverridesBean appScoped)
    {
      super(annotElem);
      // Must run before populate, which starts with expire and clears the maps created here; a map
      // that had not been created would make that clear throw NullPointerException. It also leaves
      // _readCache false, so lookups delegate until setReadFromCache(true) is called.
      init();
      populate(moduleScoped, appScoped);
    }
    
    /**
     * Since _versionID is transient, it keeps the UNINITIALIZED value from init, so the first
     * cached lookup after deserialization reloads from AnnotationOverridesFinder rather than from
     * the beans given to the constructor.
     */
    private void readObject(ObjectInputStream in) throws IOException,
                                                         ClassNotFoundException
    {
        // init() recreates the transient caches before the fields are read, so the read-from-cache
        // flag it resets is then restored from the stream.
        init();                                                 
        in.defaultReadObject();
    }
    
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Of this class's own fields only _readCache is written; the six caches, the delegate and
        // the version are left out.
        out.defaultWriteObject();
    }
    
    /**
     * Switches lookups between the caches (true) and the WlwPropertyMap delegate (false) without
     * loading or clearing anything; if still uninitialized, the caches load lazily on the next
     * cached lookup.
     */
    public void setReadFromCache(boolean readCache)
    {
        _readCache = readCache;
    }
    
    /**
     * Creates empty maps for all six caches and resets the version and the read flag, leaving the
     * map unloaded and delegating.
     */
    private void init()
    {
        _classAnnotationCache = new HashMap<String, AnnotationInstanceBean[]>();
        _fieldAnnotationCache = 
            new HashMap<String, HashMap<String, AnnotationInstanceBean[]>>();
        _methodAnnotationCache = 
            new HashMap<String, HashMap<String, AnnotationInstanceBean[]>>();
        
        _appScopedClassAnnotationCache = new HashMap<String, AnnotationInstanceBean[]>();
        _appScopedFieldAnnotationCache = 
            new HashMap<String, HashMap<String, AnnotationInstanceBean[]>>();
        _appScopedMethodAnnotationCache = 
            new HashMap<String, HashMap<String, AnnotationInstanceBean[]>>();
 
        _versionID = UNINITIALIZED;
        _readCache = false;
    }
    
    /**
     * Returns the module level override for the given key and element,
     * from the cache when reading from cache is enabled, otherwise from
     * the delegate <code>WlwPropertyMap</code>.
     */
    protected AnnotationInstanceBean getLocalScopedAnnotationOverride
                          (PropertyKey key, AnnotatedElement annotElem)
    {
        // The flag is volatile and read without a lock, so a change made through setReadFromCache
        // applies from the next lookup.
        if (_readCache)
        {
            // Loads only when no version is recorded; a loaded but stale cache is used as it
            // stands until refresh is called.
            ensureCacheLoaded();

            // The property set's class name is compared with each cached instance's annotation
            // class name.
            String annotClassName = key.getPropertySet().getName();
            
            return lookupAnnotationFromCache(annotClassName, annotElem,
                 _classAnnotationCache, _fieldAnnotationCache, 
                 _methodAnnotationCache);
        }
        else 
        {
            WlwPropertyMap propertyMap = getWlwPropertyMap();
            return propertyMap.getLocalScopedAnnotationOverride(key, annotElem);
        }
    }
    
    /**
     * Returns the app level override for the given key and element,
     * from the cache when reading from cache is enabled, otherwise from
     * the delegate <code>WlwPropertyMap</code>.
     */
    
    protected AnnotationInstanceBean getAppScopedAnnotationOverride
    (PropertyKey key, AnnotatedElement annotElem)
    {
  	// Mirrors the module-level lookup, but against the three app-scoped maps and the delegate's
  	// app-level override.
  	if (_readCache)
  	{
  	    ensureCacheLoaded();

  	    String annotClassName = key.getPropertySet().getName();
  	    
  	    return lookupAnnotationFromCache(annotClassName, annotElem,
  		 _appScopedClassAnnotationCache, _appScopedFieldAnnotationCache, 
  		 _appScopedMethodAnnotationCache);
  	}
  	else 
  	{
  	    WlwPropertyMap propertyMap = getWlwPropertyMap();
  	    return propertyMap.getAppScopedAnnotationOverride(key, annotElem);
  	}
    }
    
    /**
     * Double-checked loading: the outer test skips the lock once a version is recorded, and the
     * inner test stops a thread that waited on the lock from loading again after another thread
     * has finished.
     */
    private void ensureCacheLoaded()
    {
      //Initialize the cache if it is not yet loaded
      if (_versionID == UNINITIALIZED)
      {
          synchronized(this)
          {
              if (_versionID == UNINITIALIZED)
              {
                  loadCache();
              }
          }
      }
    }
    /**
     * Returns the first matching instance, or null when the class or member has no entry, nothing
     * matches, or the element is not a Class, Method or Field (a Constructor, for example).
     * Example: for method process of pkg.Service and annotation pkg.Timeout, it reads
     * methodAnnotationCache["pkg.Service"]["process"] and scans that array for pkg.Timeout.
     */
    private static final AnnotationInstanceBean 
           lookupAnnotationFromCache(String annotClassName,
                                     AnnotatedElement annotElem,
                                     HashMap<String, AnnotationInstanceBean[]>
                                     	classAnnotationCache,
                                     HashMap<String, HashMap<String, AnnotationInstanceBean[]>>
                                        fieldAnnotationCache,
                                     HashMap<String, HashMap<String, AnnotationInstanceBean[]>>
                                        methodAnnotationCache)
    {
        
        // Class overrides are keyed by the class's own name, while method and field overrides are
        // keyed by the declaring class's name.
        if (annotElem instanceof Class)
        {
            Class clazz = (Class)annotElem;
            AnnotationInstanceBean[] annotInstance = 
                classAnnotationCache.get(clazz.getName());
            if (annotInstance != null)
            {
                for (AnnotationInstanceBean a : annotInstance)
                {
                    if (a.getAnnotationClassName().equals(annotClassName))
                    {
                        return a;
                    }
                }
            }
        }
        else if (annotElem instanceof Method)
        {
            Method method = (Method)annotElem;
            // Uses the declaring class, so a method reached through a subclass still finds the
            // overrides listed under the class that declares it.
            String declaringClass = method.getDeclaringClass().getName();

            HashMap<String, AnnotationInstanceBean[]> allMethodAnnotInstance =
                          methodAnnotationCache.get(declaringClass);
            if (allMethodAnnotInstance != null)
            {
                // Keyed by name only, so the Method's parameter types play no part in the match.
                AnnotationInstanceBean[] annotInstance  = 
                    allMethodAnnotInstance.get(method.getName());
                if (annotInstance != null)
                {
                    for (AnnotationInstanceBean a : annotInstance)
                    {
                        if (a.getAnnotationClassName().equals(annotClassName))
                        {
                            return a;
                        }
                    }
                }
            }
            
        }
        else if (annotElem instanceof Field)
        {
            Field field = (Field)annotElem;
            String declaringClass = field.getDeclaringClass().getName();

            HashMap<String, AnnotationInstanceBean[]> allFieldAnnotInstance =
                                  fieldAnnotationCache.get(declaringClass);
            if (allFieldAnnotInstance != null)
            {
                AnnotationInstanceBean[] annotInstance  = 
                    allFieldAnnotInstance.get(field.getName());
                if (annotInstance != null)
                {
                    for (AnnotationInstanceBean a : annotInstance)
                    {
                        if (a.getAnnotationClassName().equals(annotClassName))
                        {
                            return a;
                        }
                    }
                }   
            }
        }
        
        return null;
    }
    
    /**
     * Reloads from the finder only when stale and reports whether it did; being synchronized on
     * this object, it cannot run while getProperty holds the same lock.
     */
    public synchronized boolean refresh()
    {
        if (isStale())
        {
            loadCache();
            return true;
        }
        
        return false; //was never stale at all 
    }
    
    /**
     * Like refresh(), but fills the caches from the caller's beans as given, without the cloning
     * loadCache applies. Example: recorded version 4 and finder version 6 make it stale, the
     * caches are rebuilt, 6 is recorded and true is returned; an immediate second call returns
     * false.
     */
    public synchronized boolean refresh(AnnotationOverridesBean moduleScoped, 
    								    AnnotationOverridesBean appScoped)
    
    {
    	if (isStale())
    	{
    		populate(moduleScoped, appScoped);
        	return true;
    	}
    	
    	return false; // was never stale
    	
    }
    
    /**
     * Reads both versions without locking; an expired or never-loaded map, recorded as -1, counts
     * as stale.
     */
    public boolean isStale()
    {
        long currentVersion = AnnotationOverridesFinder.getCurrentOverrideVersion();
        return currentVersion > _versionID;
    }
    
    /**
     * Leaves the read flag and delegate untouched, so with cache reading on, the next lookup
     * reloads through ensureCacheLoaded, while with it off nothing reloads.
     */
    public synchronized void expire()
    {
        _classAnnotationCache.clear();
        _fieldAnnotationCache.clear();
        _methodAnnotationCache.clear();
        
        _appScopedClassAnnotationCache.clear();
        _appScopedFieldAnnotationCache.clear();
        _appScopedMethodAnnotationCache.clear();
        
        //this has to reset to unintialized, so that
        //the next get call would repopulate the cache
        _versionID = UNINITIALIZED;
    }
    
    /**
     * Returns a copy of the descriptor the finder resolves for the module, or null when there is
     * none.
     */
    public static AnnotationOverridesBean getModuleScopedAnnotationOverrides()
    {
    	AnnotationOverridesBean overridesBean = 
            AnnotationOverridesFinder.getAnnotationOverrideDescriptor();
    	
    	return makeClone(overridesBean);
    }
    
    /**
     * App-level counterpart, also copied, and null when no app-level descriptor exists.
     */
    public static AnnotationOverridesBean getAppScopedAnnotationOverrides()
    {
    	AnnotationOverridesBean appScopedOverrides = 
    		AnnotationOverridesFinder.getAppScopedAnnotationOverride();
    	return makeClone(appScopedOverrides);
    }
    
    /**
     * A non-null argument must be an AnnotationOverridesBeanImpl, or the cast throws
     * ClassCastException; null passes straight through as null.
     */
    private static AnnotationOverridesBean makeClone(AnnotationOverridesBean original)
    {
    	// reduce the risk of exposing the Descriptor by copying it
    	// this clone is the basis of the caches, not the descriptor itself
    	if (original != null) {
    		AnnotationOverridesBeanImpl impl = (AnnotationOverridesBeanImpl) original;
    		Descriptor descriptor = impl.getDescriptor();
    		Descriptor cloned = (Descriptor) descriptor.clone();
    		return (AnnotationOverridesBean) cloned.getRootBean();
    	}
    	return null;
    }
    
    /**
     * Fetches fresh copies for both scopes, either of which may be null, then rebuilds every cache
     * from them.
     */
    private void loadCache() 
    {	
    	AnnotationOverridesBean moduleScoped = null;
    	AnnotationOverridesBean appScoped = null;
    	
    	moduleScoped = getModuleScopedAnnotationOverrides();
    	appScoped = getAppScopedAnnotationOverrides();
    	populate(moduleScoped, appScoped);
    }
    
    /**
     * The caches are cleared first, so they hold the given overrides alone. The version is
     * recorded even when both inputs are null.
     */
    private synchronized void populate(AnnotationOverridesBean moduleScoped,
    		AnnotationOverridesBean appScoped) 
    {
    	expire();
    	if (moduleScoped != null) 
    	{
    		populateClassAnnotationCache(moduleScoped, _classAnnotationCache);
    		populateMethodAnnotationCache(moduleScoped, _methodAnnotationCache);
    		populateFieldAnnotationCache(moduleScoped, _fieldAnnotationCache);
    	}
    	
    	if (appScoped != null)
    	{
    		populateClassAnnotationCache(appScoped, _appScopedClassAnnotationCache);
    		populateMethodAnnotationCache(appScoped, _appScopedMethodAnnotationCache);
    		populateFieldAnnotationCache(appScoped, _appScopedFieldAnnotationCache);
    	}
    	
    	// Recording this version keeps isStale false until the finder reports a higher one.
    	_versionID = AnnotationOverridesFinder.getCurrentOverrideVersion();
    	
    	// Logs only when at least one scope actually supplied overrides.
    	if (moduleScoped != null || appScoped != null)
    	{	    	
    		_logger.info("Current cache version is " + _versionID);
    	}
    }
    
    /**
     * Precondition: getAnnotatedClasses must return a non-null array, since it is iterated
     * directly. A class listed twice with annotations keeps the later array, because put replaces
     * the earlier entry.
     */
    private static final void 
           populateClassAnnotationCache(AnnotationOverridesBean overridesBean,
                                        HashMap<String, AnnotationInstanceBean[]> map)
    {
        AnnotatedClassBean[] clazzBeans = overridesBean.getAnnotatedClasses();
        for (AnnotatedClassBean bean : clazzBeans)
        {
            String clazzName = bean.getAnnotatedClassName();
            AnnotationInstanceBean[] instanceBeans = bean.getAnnotations();
            // Null or empty arrays are skipped, so lookups for such a class fall through to null.
            if (instanceBeans != null && instanceBeans.length > 0)
            {
                map.put(clazzName, instanceBeans);
            }       
        }        
    }
    
    /**
     * Builds class name to method name to annotations from the descriptor's strings, with no check
     * that the class or method exists.
     */
    private static final void 
           populateMethodAnnotationCache(AnnotationOverridesBean overridesBean,
                                         HashMap<String, HashMap<String,
                                                 AnnotationInstanceBean[]>> cache)
    {
        AnnotatedClassBean[] clazzBeans = overridesBean.getAnnotatedClasses();
        for (AnnotatedClassBean bean : clazzBeans)
        {
            String clazzName = bean.getAnnotatedClassName();
            AnnotatedMethodBean[] methodBeans = bean.getMethods();
            for (AnnotatedMethodBean method : methodBeans)
            {
                String methodName = method.getMethodName();
                AnnotationInstanceBean[] instanceBeans = method.getAnnotations();
                
                //Get the methods for the given class
                HashMap<String, AnnotationInstanceBean[]> methodMap =
                       cache.get(clazzName);
                // Created for a class on its first listed method even when that method carries no
                // annotations, leaving an empty inner map that lookups treat as no match.
                if (methodMap == null)
                {
                    methodMap = new HashMap<String, AnnotationInstanceBean[]>();
                    cache.put(clazzName, methodMap);
                }
                
                if (instanceBeans != null && instanceBeans.length > 0)
                {
                    methodMap.put(methodName, instanceBeans);
                }
            }
        }
    }
    
    /**
     * Same shape as the method cache, keyed by field name; a field listed twice with annotations
     * keeps the later array.
     */
    private static final void 
           populateFieldAnnotationCache(AnnotationOverridesBean overridesBean,
                                        HashMap<String, HashMap<String,
                                                AnnotationInstanceBean[]>> cache)
    {
        AnnotatedClassBean[] clazzBeans = overridesBean.getAnnotatedClasses();
        for (AnnotatedClassBean bean : clazzBeans)
        {
            String clazzName = bean.getAnnotatedClassName();
            AnnotatedFieldBean[] fields = bean.getFields();
            for (AnnotatedFieldBean field : fields)
            {
                String fieldName = field.getFieldName();
                AnnotationInstanceBean[] instanceBeans = field.getAnnotations();
                
                //Get the fields for the given class
                HashMap<String, AnnotationInstanceBean[]> fieldMap =
                       cache.get(clazzName);
                if (fieldMap == null)
                {
                    fieldMap = new HashMap<String, AnnotationInstanceBean[]>();
                    cache.put(clazzName, fieldMap);
                }
                
                if (instanceBeans != null && instanceBeans.length > 0)
                {
                    fieldMap.put(fieldName, instanceBeans);
                }
            }
        }
    }
    
    /**
     * Lazily creates the delegate on the same annotated element and reuses it; it is reached only
     * while cache reading is off.
     */
    private WlwPropertyMap getWlwPropertyMap()
    {
        if (_delegateWlwMap == null)
        {
            _delegateWlwMap = new WlwPropertyMap(getAnnotatedElement());
        }
        
        return _delegateWlwMap;
    }
}
