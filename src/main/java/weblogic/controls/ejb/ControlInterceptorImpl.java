package weblogic.controls.ejb;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.ejb.EJBContext;
import javax.ejb.EnterpriseBean;
import javax.ejb.EntityBean;
import javax.ejb.EntityContext;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import weblogic.ejb.container.controls.ControlInterceptor;
import weblogic.ejb.container.interfaces.EJBProxyBean;
import weblogic.ejb.container.interfaces.WLEnterpriseBean;

/**
 * Implementation class for the Control interceptor-related services.
 */
public final class ControlInterceptorImpl implements ControlInterceptor {

    // The set of interfaces that we should never invoke Controls on.
    private static Set ignoreSet;

    static {
        // Only methods whose declaring class is exactly WLEnterpriseBean are skipped, because the
        // handler compares against Method.getDeclaringClass(); a bean interface that merely
        // extends WLEnterpriseBean still gets Controls callbacks for its own methods.
        ignoreSet = new HashSet();
        ignoreSet.add(WLEnterpriseBean.class);
    }
    
    /**
     * Returns EJBProxyBean first, then the directly implemented interfaces of the class and of
     * every superclass up to Object, each once. Superinterfaces are not listed; the proxy still
     * implements them through their subinterfaces.
     */
    private Class[] getAllInterfaces(Class ejbClass) {
        List list = new ArrayList();
        list.add(EJBProxyBean.class);
        Class c = ejbClass;
        while(c != null) {
            Class[] intfs = c.getInterfaces();
            if (intfs != null) {
                for (int i=0; i<intfs.length; i++) {
                    if (!list.contains(intfs[i]))
                        list.add(intfs[i]);
                }
            }
            c = c.getSuperclass();
        }
        // Repeats are dropped because Proxy.newProxyInstance rejects a repeated interface with
        // IllegalArgumentException.
        return (Class[])list.toArray(new Class[list.size()]);
    }
    
    /**
     * {@inheritDoc}
     * <p>If the bean is an instance of <code>EntityBean</code>, then the
     * bean instance is returned unchanged.
     */
    public EnterpriseBean instrumentBean(EnterpriseBean bean) {
        // Control functionality will not be implemented for entity beans.
        if (bean instanceof EntityBean)
            return bean;
        
        // Every interface must be visible from the bean's own class loader. A null bean fails here
        // with NullPointerException, since instanceof is false for null.
        return (EnterpriseBean) Proxy.newProxyInstance(bean.getClass().getClassLoader(),
                                                       getAllInterfaces(bean.getClass()),
                                                       new ControlHandler(bean));
    }

    /**
     * This proxy intercepts all EJB invocations, and calls the Controls invocation startup/teardown
     * before and after the actual invocation on the true bean instance.
     * 
     * <p>
     * We have to trap the set{Session, Entity, MessageDriven}Context calls so that
     * we can grab the context object.
     * </p>
     */
    private static class ControlHandler implements InvocationHandler, Serializable {

        // The set of methods that will force a reset of the EJBContext.
        private static final Set setContextMethods = new HashSet(3);
        static {
            try {
                // If any lookup fails, class initialization fails with AssertionError, so no
                // ControlHandler can ever be created.
                setContextMethods.add(MessageDrivenBean.class.getMethod("setMessageDrivenContext",
                                                                MessageDrivenContext.class));
                setContextMethods.add(SessionBean.class.getMethod("setSessionContext",
                                                                  SessionContext.class));
                setContextMethods.add(EntityBean.class.getMethod("setEntityContext",
                                                                 EntityContext.class));
                setContextMethods.add(WLEnterpriseBean.class.getMethod("__WL_setEJBContext",
                                                               EJBContext.class));
            } catch (Exception e) {
                // This would be fatal if this happens at runtime.
                e.printStackTrace();
                throw new AssertionError(e);
            }
        }
        
        // Our ControlContainerContext.
        private final EJBBeanContext context = new EJBBeanContext();
        
        // The bean we're wrapping.
        private final EnterpriseBean bean;
        
        // The EJBContext. This field is initialized by one of the set*Context methods.
        private EJBContext ejbCtx;
        
        /**
         * Each proxied bean gets its own handler, and with it its own EJBBeanContext.
         */
        ControlHandler(EnterpriseBean bean) {
            this.bean = bean;
        }
        
        /**
         * EJBProxyBean calls return the wrapped bean without touching the bean or the Controls
         * context.
         */
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {            
            // Methods of EJBProxyBean return the wrapped bean.  All other methods
            // simply invoke the method on the wrapped bean.
            if (EJBProxyBean.class == method.getDeclaringClass())
                return bean;

            // If someone is calling the setXXXContext method, then set the new EJBContext.
            if (setContextMethods.contains(method)) {
                // The context is stored before the call is forwarded, so the set*Context call
                // itself already runs inside a Controls context. A null argument clears it, which
                // turns the callbacks off again.
                ejbCtx = (EJBContext) args[0];
            }
            
            // Here's the logic to decide if we should invoke the Controls callbacks.
            boolean callControls = !ignoreSet.contains(method.getDeclaringClass()) && ejbCtx != null;
            
            // Begin context.
            if (callControls)
                context.beginContext(ejbCtx);
            
            // beginContext runs outside the try, so the finally block ends the context only when
            // it was begun. If beginContext throws, endContext is not called.
            try {
                return method.invoke(bean, args);
            } catch (InvocationTargetException e) {
                // Because we use an interceptor instead of putting this
                // logic directly into an actual bean class, we need to be
                // more careful than in other places in this code to
                // catch the actual application exception thrown, instead
                // of a UndeclaredThrowableException.
                Throwable nested = e.getTargetException();
                // Method.invoke wraps the bean's exception, so it is unwrapped here and the caller
                // sees the bean's own exception type.
                throw (nested == null ? e : nested);
            } finally {
                // End context.
                if (callControls)
                    context.endContext();
            }
        }

    }

}
