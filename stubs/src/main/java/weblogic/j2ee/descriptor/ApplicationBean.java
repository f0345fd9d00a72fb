// Stand-in for the application server's bean of application.xml.
package weblogic.j2ee.descriptor;

public interface ApplicationBean
{
    ModuleBean[] getModules();

    ModuleBean createModule();
}
