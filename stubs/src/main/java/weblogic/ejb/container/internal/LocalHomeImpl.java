// Stand-in for the EJB container's local home of a stateless session bean.
package weblogic.ejb.container.internal;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.function.Supplier;

import javax.ejb.EJBException;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;
import javax.ejb.TimedObject;

/**
 * A deployed stateless session bean with a local view. The home's create methods make a bean
 * instance (setSessionContext, then ejbCreate) and hand out its local object, which forwards the
 * local interface's calls to the bean's public methods of the same signature. The bean's timer
 * service sends each timeout to an instance made the same way.
 */
public final class LocalHomeImpl
{
    private final String applicationName;
    private final Class<? extends EJBLocalObject> localInterface;
    private final Supplier<? extends SessionBean> beans;
    private final EJBLocalHome home;
    private final TimerServiceImpl timerService;

    private LocalHomeImpl(String applicationName, Class<? extends EJBLocalHome> homeInterface,
                          Class<? extends EJBLocalObject> localInterface, Supplier<? extends SessionBean> beans)
    {
        this.applicationName = applicationName;
        this.localInterface = localInterface;
        this.beans = beans;
        this.timerService = new TimerServiceImpl(applicationName, () -> (TimedObject) newBean(newContext()));
        this.home = (EJBLocalHome) Proxy.newProxyInstance(homeInterface.getClassLoader(),
            new Class<?>[] {homeInterface}, (proxy, m, args) -> {
                if (m.getDeclaringClass() == Object.class)
                    return objectMethod(proxy, m, args, homeInterface);
                if (m.getDeclaringClass() == EJBLocalHome.class)
                    throw new RemoveException("A session bean has no primary key");
                if (!m.getName().startsWith("create"))
                    throw new UnsupportedOperationException(m.toString());
                SessionContextImpl context = newContext();
                newBean(context);
                return context.getEJBLocalObject();
            });
    }

    /** Deploys the bean and gives its local home, to be bound in JNDI as the container would. */
    public static <H extends EJBLocalHome> H deploy(String applicationName, Class<H> homeInterface,
                                                    Class<? extends EJBLocalObject> localInterface,
                                                    Supplier<? extends SessionBean> beans)
    {
        return homeInterface.cast(new LocalHomeImpl(applicationName, homeInterface, localInterface, beans).home);
    }

    private SessionContextImpl newContext()
    {
        return new SessionContextImpl(applicationName, home, timerService);
    }

    private SessionBean newBean(SessionContextImpl context)
    {
        SessionBean bean = beans.get();
        try {
            bean.setSessionContext(context);
            bean.getClass().getMethod("ejbCreate").invoke(bean);
        }
        catch (Exception e) {
            throw new EJBException("Cannot create " + bean.getClass().getName(), e);
        }
        context.setEJBLocalObject(localObject(bean));
        return bean;
    }

    private EJBLocalObject localObject(SessionBean bean)
    {
        return (EJBLocalObject) Proxy.newProxyInstance(localInterface.getClassLoader(),
            new Class<?>[] {localInterface}, (proxy, m, args) -> {
                if (m.getDeclaringClass() == Object.class)
                    return objectMethod(proxy, m, args, localInterface);
                if (m.getDeclaringClass() == EJBLocalObject.class) {
                    switch (m.getName()) {
                        case "getEJBLocalHome": return home;
                        // every local object of a stateless bean's home is identical to the others
                        case "isIdentical": return args[0] instanceof EJBLocalObject
                            && ((EJBLocalObject) args[0]).getEJBLocalHome() == home;
                        case "remove": bean.ejbRemove(); return null;
                        default: throw new EJBException("A session bean has no primary key");
                    }
                }
                try {
                    return bean.getClass().getMethod(m.getName(), m.getParameterTypes()).invoke(bean, args);
                }
                catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
    }

    private static Object objectMethod(Object proxy, Method m, Object[] args, Class<?> type)
    {
        switch (m.getName()) {
            case "equals": return proxy == args[0];
            case "hashCode": return System.identityHashCode(proxy);
            default: return type.getName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
        }
    }
}
