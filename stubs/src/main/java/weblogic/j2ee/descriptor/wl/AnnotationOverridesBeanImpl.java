// Stand-in for the application server's implementation class of the annotation-overrides bean.
package weblogic.j2ee.descriptor.wl;

import weblogic.descriptor.Descriptor;
import weblogic.descriptor.DescriptorBean;

/**
 * Every annotation-overrides root bean the descriptor manager reads is one of these.
 */
public abstract class AnnotationOverridesBeanImpl implements AnnotationOverridesBean, DescriptorBean
{
    protected AnnotationOverridesBeanImpl()
    {
    }

    public abstract Descriptor getDescriptor();
}
