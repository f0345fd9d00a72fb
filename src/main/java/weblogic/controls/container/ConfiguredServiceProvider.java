/*
 * Reads interface-to-implementation pairs from every META-INF/services resource named after a bean
 * context class, loads both classes, and registers this provider for each interface on a bean
 * context. A static concurrent map keeps one provider per pair of context class loader and context
 * class, so the definitions are read and the classes loaded once per pair. getService then builds
 * a new instance of the mapped implementation on each request with its no-argument constructor.
 */
package weblogic.controls.container;

import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.beehive.controls.api.ControlException;

/**
 * Implementation of BeanContextServiceProvider that registers a fixed set of configured services read from
 * services definition files found through the context class loader. An explicit call to configureServices
 * must be made to configure the services from those files.
 */
public class ConfiguredServiceProvider
    implements BeanContextServiceProvider
{
    private static final WlwLogger logger = WlwLogger.getInstance (ConfiguredServiceProvider.class);
    
    /**
     * Factory service that will locate and create a set of services for the given bean context class.
     * 
     * @param context the bean context to configure the services on
     * @param contextClass the bean context class used to locate the configuration files
     */
    public static final void configureServices(BeanContextServices context, Class contextClass)
    {
        // One provider per context class loader and context class pair; the cache is a concurrent
        // static map, and the first provider put in it is the one every context gets.
        ProviderKey key = new ProviderKey(contextClass);
        // Two threads can both miss here and both build a provider; putIfAbsent keeps one, and the
        // other is discarded after it has already read the files.
        ConfiguredServiceProvider provider = _providers.get(key);
        if (provider == null) {
            provider = new ConfiguredServiceProvider(contextClass);
            ConfiguredServiceProvider cached = _providers.putIfAbsent(key, provider);
            if (cached != null) provider = cached;
        }
        // Registration runs on every call, even when the provider came from the cache.
        provider.configureServicesFor(context);
    }
    
    /**
     * {@inheritDoc}
     */
    public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object serviceSelector)
    {
        // An unregistered service class maps to null, and constructOne returns null for it. Each
        // request gets a new instance that this provider does not keep.
        return constructOne(_services.get(serviceClass));
    }

    /**
     * {@inheritDoc}
     */
    public void releaseService(BeanContextServices bcs, Object requestor, Object service)
    {
    }

    /**
     * {@inheritDoc}
     */
    public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass)
    {
        // No selectors are offered.
        return null;
    }
    
    /**
     * All classes are loaded eagerly here, so a bad name throws a ControlException from the
     * constructor and nothing is cached for that key.
     */
    private ConfiguredServiceProvider(Class contextClass)
    {
        _contextClass = contextClass;

        Properties props = processDefinitions(contextClass);
        Enumeration e = props.keys();
        while (e.hasMoreElements()) {
            // Keys are interface names and values are implementation names; a line a.B=c.D maps
            // class a.B to class c.D.
            String interf = (String) e.nextElement();
            String impl = props.getProperty(interf);
            _services.put(getClassFor(interf), getClassFor(impl));
            if (logger.isDebugEnabled())
            {
                String message = ControlResources.getString("wls_configure_service_found_service", interf, impl);
                logger.debug(message);
            }
        }
    }

    private void configureServicesFor(BeanContextServices context)
    {
        // Iterates a HashMap key set, so the order in which services are added is unspecified.
        Iterator<Class> i = _services.keySet().iterator();
        while (i.hasNext())
        {
            Class clazz = i.next();
            // BeanContextServices.addService returns false when the service is already present;
            // that result is ignored here.
            context.addService(clazz, this);
            if (logger.isDebugEnabled())
            {
                String message = ControlResources.getString("wls_configure_service_added_service", clazz.getName());
                logger.debug(message);
            }
        }
    }

    private Properties processDefinitions(Class contextClass)
    {
        Properties props = new Properties();
        try {
            processContextClass(props, contextClass);
            return props;
        }
        catch (IOException e) {
            // A read failure on any definition file aborts processing of all of them.
            throw new ControlException("Cannot process bean-service configuration", e);
        } 
    }

    private Class getClassFor(String cls)
    {
        try {
            // Uses the current thread's context class loader, the same loader the provider key
            // records.
            return getClassLoader().loadClass(cls);
        }
        catch (Exception e) {
            throw new ControlException("Cannot load class '" + cls + "'", e);
        }
    }

    private ClassLoader getClassLoader()
    {
        return Thread.currentThread().getContextClassLoader();
    }

    private Object constructOne(Class cls)
    {
        if (cls == null) { return null; }
        try {
            // Class.newInstance needs an accessible no-argument constructor; any failure is
            // wrapped in a ControlException naming the class.
            return cls.newInstance();
        }
        catch (Exception e) {
            throw new ControlException("Cannot construct '" + cls + "'", e);
        }
    }

    private void processContextClass(Properties props, Class contextClass)
        throws IOException
    {
        ClassLoader loader = getClassLoader();
        // getResources returns every copy on the loader's path; for WlsControlContainerContext the
        // name is META-INF/services/ followed by
        // weblogic.controls.container.WlsControlContainerContext.
        Enumeration e = loader.getResources(SERVICE_PATH + contextClass.getName());
        while (e.hasMoreElements()) {
            URL descriptorURL = (URL) e.nextElement();
            // subsequent service files will override service definitions
            // in prior service files
            processModule(props, descriptorURL);
        }
    }

    private void processModule(Properties props, URL url)
        throws IOException
    {
        // try-with-resources closes the stream even when load throws.
        try (InputStream stream = url.openStream()) {
            props.load(stream);
        }
    }
    
    /**
     * Maps each service interface to its implementation class; filled only in the constructor and
     * only read afterward.
     */
    private Map<Class, Class> _services = new HashMap<Class, Class>();
    private Class _contextClass;
    /**
     * Shared by all instances and threads, so it must stay a concurrent map.
     */
    private static Map<ProviderKey, ConfiguredServiceProvider> _providers = new ConcurrentHashMap<ProviderKey, ConfiguredServiceProvider>();
    
    private static final String SERVICE_PATH = "META-INF/services/";
    
    /**
     * Holds the class loader and context class through soft references and compares them by
     * identity.
     */
    private static class ProviderKey
    {
        public SoftReference cl;
        public SoftReference clazz;
        
        public ProviderKey(Class clazz)
        {
            cl = new SoftReference(Thread.currentThread().getContextClassLoader());
            this.clazz = new SoftReference(clazz);
        }
        
        @Override
        public int hashCode()
        {
            Object clVal = cl.get();
            Object clazzVal = clazz.get();
            // Once either referent has been cleared, the hash drops to 0.
            if (clVal != null && clazzVal != null)
                return clVal.hashCode() + clazzVal.hashCode();
            else
                return 0;
        }
        
        @Override
        public boolean equals(Object obj)
        {
            if (obj == null || !(obj instanceof ProviderKey))
                return false;
            
            Object clVal = cl.get();
            Object clazzVal = clazz.get();
            // A key whose referent has been cleared matches no key, not even itself.
            if (clVal == null || clazzVal == null)
                return false;
            
            ProviderKey aKey = (ProviderKey)obj;
            // Uses reference identity, so two distinct loaders or classes never match, even if
            // they are equal by equals.
            return clVal == aKey.cl.get() && clazzVal == aKey.clazz.get();
        }
    }

}
