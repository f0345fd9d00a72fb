// Stand-in for the application server's access to deployed applications.
package weblogic.application;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import weblogic.application.utils.ApplicationVersionUtils;
import weblogic.management.configuration.AppDeploymentMBean;

/**
 * The deployed applications by name, and the application and module the current thread works
 * for, which the server sets around each request.
 */
public final class ApplicationAccess
{
    private static final ApplicationAccess INSTANCE = new ApplicationAccess();

    private final Map<String, ApplicationContextInternal> applications =
        new ConcurrentHashMap<String, ApplicationContextInternal>();
    private final ThreadLocal<String> currentApplication = new ThreadLocal<String>();
    private final ThreadLocal<String> currentModule = new ThreadLocal<String>();

    private ApplicationAccess()
    {
    }

    public static ApplicationAccess getApplicationAccess()
    {
        return INSTANCE;
    }

    /**
     * Deploys the exploded application under root with an id "name" or "name#version"; it is then
     * known by its name.
     */
    public ApplicationContextInternal deployApplication(String applicationId, File root)
    {
        ApplicationContextInternal context = new Context(applicationId, new ApplicationDescriptor(root));
        applications.put(ApplicationVersionUtils.getApplicationName(applicationId), context);
        return context;
    }

    /**
     * Sets the application and module this thread works for; nulls clear them.
     */
    public void setCurrentApplication(String applicationName, String moduleName)
    {
        currentApplication.set(applicationName);
        currentModule.set(moduleName);
    }

    public ApplicationContextInternal getCurrentApplicationContext()
    {
        String name = currentApplication.get();
        return (name == null) ? null : applications.get(name);
    }

    public String getCurrentApplicationName()
    {
        return currentApplication.get();
    }

    public String getCurrentModuleName()
    {
        return currentModule.get();
    }

    public ApplicationContext getApplicationContext(String applicationName)
    {
        return applications.get(applicationName);
    }

    private static final class Context implements ApplicationContextInternal
    {
        private final String applicationId;
        private final ApplicationDescriptor descriptor;

        Context(String applicationId, ApplicationDescriptor descriptor)
        {
            this.applicationId = applicationId;
            this.descriptor = descriptor;
        }

        public String getApplicationId()
        {
            return applicationId;
        }

        public ApplicationDescriptor getApplicationDescriptor()
        {
            return descriptor;
        }

        public AppDeploymentMBean getAppDeploymentMBean()
        {
            return () -> applicationId;
        }
    }
}
