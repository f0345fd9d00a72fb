// Stand-in for the application server's bean of a resource-env-ref element.
package weblogic.j2ee.descriptor;

public interface ResourceEnvRefBean
{
    String getResourceEnvRefName();

    void setResourceEnvRefName(String name);

    void setResourceEnvRefType(String type);
}
