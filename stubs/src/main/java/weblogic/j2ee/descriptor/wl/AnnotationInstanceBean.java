// Stand-in for the application server's bean of an annotation element (one overridden annotation) of an annotation-overrides descriptor.
package weblogic.j2ee.descriptor.wl;

public interface AnnotationInstanceBean
{
    String getAnnotationClassName();
}
