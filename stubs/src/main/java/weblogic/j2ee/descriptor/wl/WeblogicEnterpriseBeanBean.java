// Stand-in for the application server's bean of an enterprise-bean entry of the server-specific EJB descriptor.
package weblogic.j2ee.descriptor.wl;

public interface WeblogicEnterpriseBeanBean
{
    ResourceEnvDescriptionBean[] getResourceEnvDescriptions();

    ResourceEnvDescriptionBean createResourceEnvDescription();

    ResourceDescriptionBean[] getResourceDescriptions();

    ResourceDescriptionBean createResourceDescription();
}
