// Stand-in for the application server's lookup of the annotation overrides in force.
package weblogic.metadata.management;

import weblogic.j2ee.descriptor.wl.AnnotationOverridesBean;

/**
 * Holds the module-scoped and application-scoped annotation overrides the server has published,
 * and a version that grows with each publication.
 */
public final class AnnotationOverridesFinder
{
    private static AnnotationOverridesBean _moduleScoped;
    private static AnnotationOverridesBean _appScoped;
    private static long _version;

    private AnnotationOverridesFinder()
    {
    }

    public static synchronized AnnotationOverridesBean getAnnotationOverrideDescriptor()
    {
        return _moduleScoped;
    }

    public static synchronized AnnotationOverridesBean getAppScopedAnnotationOverride()
    {
        return _appScoped;
    }

    public static synchronized long getCurrentOverrideVersion()
    {
        return _version;
    }

    /**
     * Publishes new overrides (either may be null, meaning none) as the next version. The beans
     * must be roots read by the descriptor manager.
     */
    public static synchronized void setAnnotationOverrides(AnnotationOverridesBean moduleScoped,
                                                           AnnotationOverridesBean appScoped)
    {
        _moduleScoped = moduleScoped;
        _appScoped = appScoped;
        _version++;
    }
}
