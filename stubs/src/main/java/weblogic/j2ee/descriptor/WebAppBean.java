// Stand-in for the application server's bean of web.xml.
package weblogic.j2ee.descriptor;

public interface WebAppBean
{
    ResourceEnvRefBean[] getResourceEnvRefs();

    ResourceEnvRefBean createResourceEnvRef();

    ResourceRefBean[] getResourceRefs();

    ResourceRefBean createResourceRef();
}
