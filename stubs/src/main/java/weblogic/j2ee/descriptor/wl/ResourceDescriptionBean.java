// Stand-in for the application server's bean of a resource-description element.
package weblogic.j2ee.descriptor.wl;

public interface ResourceDescriptionBean
{
    String getResRefName();

    void setResRefName(String name);

    void setResourceLink(String link);

    void setJNDIName(String jndiName);
}
