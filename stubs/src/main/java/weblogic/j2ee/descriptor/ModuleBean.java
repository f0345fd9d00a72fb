// Stand-in for the application server's bean of a module element of application.xml.
package weblogic.j2ee.descriptor;

public interface ModuleBean
{
    String getEjb();

    void setEjb(String ejb);
}
