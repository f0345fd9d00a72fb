// Stand-in for the controls library (org.apache.beehive.controls): the outermost bean context of a container's controls.
package org.apache.beehive.controls.runtime.bean;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.context.ControlThreadContext;
import org.apache.beehive.controls.api.context.ResourceContext;
import org.apache.beehive.controls.api.events.EventRef;
import org.apache.beehive.controls.api.properties.AnnotatedElementMap;
import org.apache.beehive.controls.api.properties.PropertyMap;

public class ControlContainerContext extends ControlBeanContext
    implements org.apache.beehive.controls.api.context.ControlContainerContext
{
    private static final long serialVersionUID = 1L;

    /** Beans whose resources were acquired since the context began, in order. */
    private transient List<ControlBean> _acquired;

    public ControlContainerContext()
    {
        super(null);
    }

    public void initialize()
    {
        super.initialize();
        // each bean's resource context, for whoever asks on the bean's behalf
        addService(ResourceContext.class, new BeanContextServiceProvider() {
            public Object getService(BeanContextServices bcs, Object requestor, Class serviceClass, Object selector)
            {
                if (requestor instanceof ControlBeanContext)
                    requestor = ((ControlBeanContext) requestor).getControlBean();
                return requestor instanceof ControlBean ? ((ControlBean) requestor).getResourceContext() : null;
            }
            public void releaseService(BeanContextServices bcs, Object requestor, Object service) { }
            public Iterator getCurrentServiceSelectors(BeanContextServices bcs, Class serviceClass) { return null; }
        });
    }

    public void beginContext()
    {
        ControlThreadContext.beginContext(this);
    }

    public void endContext()
    {
        try
        {
            releaseResources();
        }
        finally
        {
            ControlThreadContext.endContext(this);
        }
    }

    /** Releases the resources of every bean that acquired them in this context. */
    protected void releaseResources()
    {
        if (_acquired == null)
            return;
        for (ControlBean bean : new ArrayList<ControlBean>(_acquired))
            removeResourceContext(bean.getResourceContext(), bean);
    }

    public void addResourceContext(ResourceContext resourceContext, ControlBean bean)
    {
        if (_acquired == null)
            _acquired = new ArrayList<ControlBean>();
        _acquired.add(bean);
    }

    public void removeResourceContext(ResourceContext resourceContext, ControlBean bean)
    {
        if (_acquired != null)
            _acquired.remove(bean);
        bean.resourcesReleased();
    }

    /** The bean with that id; nested ids are joined by '/'. */
    public ControlBean getBean(String id)
    {
        if (id == null)
            return null;
        ControlBeanContext context = this;
        ControlBean bean = null;
        for (String part : id.split("/"))
        {
            bean = null;
            for (Object child : context.toArray())
                if (child instanceof ControlBean && part.equals(((ControlBean) child).getLocalID()))
                    bean = (ControlBean) child;
            if (bean == null)
                return null;
            context = bean.getControlBeanContext();
        }
        return bean;
    }

    /** Containers that can address their controls from outside override this. */
    public ControlHandle getControlHandle(org.apache.beehive.controls.api.bean.ControlBean bean)
    {
        return null;
    }

    public Object dispatchEvent(ControlHandle handle, EventRef event, Object[] args)
        throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {
        ControlBean bean = getBean(handle.getControlID());
        if (bean == null)
            throw new IllegalArgumentException("No control " + handle.getControlID() + " in this context");
        return bean.dispatchEvent(event, args);
    }

    /** The map a bean reads its annotated property values from; it is set as the bean's delegate. */
    public PropertyMap getBeanAnnotationMap(ControlBean bean, AnnotatedElement annotElem)
    {
        PropertyMap map = new AnnotatedElementMap(annotElem);
        setDelegateMap(map, bean, annotElem);
        return map;
    }

    protected void setDelegateMap(PropertyMap map, ControlBean bean, AnnotatedElement annotElem)
    {
        bean.setDelegateMap(map);
    }
}
