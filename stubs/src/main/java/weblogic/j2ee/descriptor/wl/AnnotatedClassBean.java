// Stand-in for the application server's bean of an annotated-class element of an annotation-overrides descriptor.
package weblogic.j2ee.descriptor.wl;

public interface AnnotatedClassBean
{
    String getAnnotatedClassName();

    AnnotationInstanceBean[] getAnnotations();

    AnnotatedFieldBean[] getFields();

    AnnotatedMethodBean[] getMethods();
}
