// Stand-in for the application server's descriptor bean: any bean read from a deployment descriptor.
package weblogic.descriptor;

public interface DescriptorBean
{
    /**
     * The descriptor (the whole document) this bean belongs to.
     */
    Descriptor getDescriptor();
}
