// Stand-in for the application server's bean of a field element of an annotation-overrides descriptor.
package weblogic.j2ee.descriptor.wl;

public interface AnnotatedFieldBean
{
    String getFieldName();

    AnnotationInstanceBean[] getAnnotations();
}
