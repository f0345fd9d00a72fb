// Stand-in for the application server's context of a deployed application.
package weblogic.application;

import weblogic.management.configuration.AppDeploymentMBean;

public interface ApplicationContext
{
    ApplicationDescriptor getApplicationDescriptor();

    AppDeploymentMBean getAppDeploymentMBean();
}
