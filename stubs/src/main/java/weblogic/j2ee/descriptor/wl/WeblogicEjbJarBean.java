// Stand-in for the application server's bean of the server-specific EJB descriptor.
package weblogic.j2ee.descriptor.wl;

public interface WeblogicEjbJarBean
{
    WeblogicEnterpriseBeanBean[] getWeblogicEnterpriseBeans();
}
