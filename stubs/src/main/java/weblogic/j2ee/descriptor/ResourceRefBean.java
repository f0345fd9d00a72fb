// Stand-in for the application server's bean of a resource-ref element.
package weblogic.j2ee.descriptor;

public interface ResourceRefBean
{
    String getResRefName();

    void setResRefName(String name);

    void setResType(String type);

    void setResAuth(String auth);
}
