// Stand-in for the application server's deployment configuration of an application.
package weblogic.management.configuration;

public interface AppDeploymentMBean
{
    /**
     * The application's id, "name" or "name#version".
     */
    String getApplicationIdentifier();
}
