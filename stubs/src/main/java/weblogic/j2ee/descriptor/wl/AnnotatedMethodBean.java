// Stand-in for the application server's bean of a method element of an annotation-overrides descriptor.
package weblogic.j2ee.descriptor.wl;

public interface AnnotatedMethodBean
{
    String getMethodName();

    AnnotationInstanceBean[] getAnnotations();
}
