// Stand-in for the application server's bean of a session element of ejb-jar.xml.
package weblogic.j2ee.descriptor;

public interface SessionBeanBean
{
    ResourceEnvRefBean[] getResourceEnvRefs();

    ResourceEnvRefBean createResourceEnvRef();

    ResourceRefBean[] getResourceRefs();

    ResourceRefBean createResourceRef();
}
