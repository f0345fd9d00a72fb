// Stand-in for the application server's bean of a module element of the server-specific application descriptor.
package weblogic.j2ee.descriptor.wl;

public interface WeblogicModuleBean
{
    String getName();

    void setName(String name);

    void setPath(String path);

    void setType(String type);
}
