// Stand-in for the application server's bean of the web module's server-specific descriptor.
package weblogic.j2ee.descriptor.wl;

public interface WeblogicWebAppBean
{
    ResourceEnvDescriptionBean[] getResourceEnvDescriptions();

    ResourceEnvDescriptionBean createResourceEnvDescription();

    ResourceDescriptionBean[] getResourceDescriptions();

    ResourceDescriptionBean createResourceDescription();
}
