// Stand-in for the application server's bean of a resource-env-description element.
package weblogic.j2ee.descriptor.wl;

public interface ResourceEnvDescriptionBean
{
    String getResourceEnvRefName();

    void setResourceEnvRefName(String name);

    void setResourceLink(String link);

    void setJNDIName(String jndiName);
}
