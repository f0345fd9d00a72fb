/*
 * Looks up descriptor overrides for a property set's annotation on a class, method or field. It
 * searches a local-scoped and an application-scoped AnnotationOverridesBean obtained from
 * AnnotationOverridesFinder. Both inherited hooks route through getAIB, which dispatches on
 * element type and walks the descriptor's annotated classes, then fields or methods, then
 * annotations. Both descriptors are transient and are fetched again on deserialization, so a
 * deserialized map uses whatever the finder returns at that time.
 */
package weblogic.controls.properties;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.beehive.controls.api.properties.PropertyKey;

import weblogic.j2ee.descriptor.wl.AnnotatedClassBean;
import weblogic.j2ee.descriptor.wl.AnnotatedFieldBean;
import weblogic.j2ee.descriptor.wl.AnnotatedMethodBean;
import weblogic.j2ee.descriptor.wl.AnnotationInstanceBean;
import weblogic.j2ee.descriptor.wl.AnnotationOverridesBean;
import weblogic.metadata.management.AnnotationOverridesFinder;

/**
 * Provides WebLogic-specific implementations of the AbstractScopedPropertyMap API, looking up
 * property overrides in WebLogic's annotation overrides descriptors.
 */

public class WlwPropertyMap extends AbstractScopedPropertyMap implements Serializable
{
     /* local-scoped annotation overrides */
    private transient AnnotationOverridesBean _aob
        = AnnotationOverridesFinder.getAnnotationOverrideDescriptor();
    
    /* annotation overrides for application */
    private transient AnnotationOverridesBean _appAOBean = AnnotationOverridesFinder.getAppScopedAnnotationOverride(); 
    
    /**
     * Hands the element to the superclass; the override descriptors come from field
     * initialization, not from the element.
     */
    public WlwPropertyMap(AnnotatedElement ae) {
        super(ae);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Default reading restores the non-transient state first. The descriptors are then fetched
        // again, because transient fields are not serialized.
        in.defaultReadObject();
        _aob = AnnotationOverridesFinder.getAnnotationOverrideDescriptor();
        _appAOBean = AnnotationOverridesFinder.getAppScopedAnnotationOverride();
    }

    /**
     * Searches only the local-scoped descriptor.
     */
    @Override
    protected AnnotationInstanceBean getLocalScopedAnnotationOverride(PropertyKey key, AnnotatedElement element) {
        return getAIB(key, element, _aob);
    }

    /**
     * Runs the same search as the local hook, but against the application-scoped descriptor.
     */
    @Override
    protected AnnotationInstanceBean getAppScopedAnnotationOverride(PropertyKey key, AnnotatedElement element) {
        return getAIB(key, element, _appAOBean);
    }

    /**
     * Dispatches on the element's runtime type; a constructor or any other AnnotatedElement kind
     * throws IllegalArgumentException.
     */
    private AnnotationInstanceBean getAIB(PropertyKey key, AnnotatedElement element, AnnotationOverridesBean bean) {
        if (element instanceof Class) {
            return getAIBForClass((Class)element, key, bean);
        }
        else if (element instanceof Method) {
            return getAIBForMethod((Method)element, key, bean);
        }
        else if (element instanceof Field) {
            return getAIBForField((Field)element, key, bean);
        }
        else {
            throw new IllegalArgumentException("unexpected annotated element type");
        }
    }

    /**
     * A null descriptor yields null. The class is matched by getName, so a nested class must be
     * listed as Outer$Inner. The first annotation whose class name equals the property set's name
     * is returned.
     */
    private AnnotationInstanceBean getAIBForClass(Class c, PropertyKey key, final AnnotationOverridesBean bean) {
        if (bean != null) {
            // look for some overrides
            AnnotatedClassBean[] acbs = bean.getAnnotatedClasses();
            for (int i = 0; i < acbs.length; ++i) {
                String cname = acbs[i].getAnnotatedClassName();
                if (c.getName().equals(cname)) {
                    AnnotationInstanceBean[] aibs = acbs[i].getAnnotations();
                    String expected = key.getPropertySet().getName();
                    for (int j = 0; j < aibs.length; ++j) {
                        if (expected.equals(aibs[j].getAnnotationClassName())) {
                            return aibs[j];
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Matches the field's declaring class, then the field name, then the annotation. An inherited
     * field is found only under the class that declares it.
     */
    private AnnotationInstanceBean getAIBForField(Field f, PropertyKey key, final AnnotationOverridesBean bean) {
        if (bean != null) {
            // look for some overrides
            AnnotatedClassBean[] acbs = bean.getAnnotatedClasses();
            for (int i = 0; i < acbs.length; ++i) {
                String cname = acbs[i].getAnnotatedClassName();
                if (f.getDeclaringClass().getName().equals(cname)) {
                    AnnotatedFieldBean[] afbs = acbs[i].getFields();
                    for (int j = 0; j < afbs.length; ++j) {
                        if (f.getName().equals(afbs[j].getFieldName())) {
                            AnnotationInstanceBean[] aibs = afbs[j].getAnnotations();
                            String expected = key.getPropertySet().getName();
                            for (int k = 0; k < aibs.length; ++k) {
                                if (expected.equals(aibs[k].getAnnotationClassName())) {
                                    return aibs[k];
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
    /**
     * Methods are matched by name alone, so every overload of a name resolves to the first
     * matching annotation under that name.
     */
    private AnnotationInstanceBean getAIBForMethod(Method m, PropertyKey key, final AnnotationOverridesBean bean) {
        if (bean != null) {
            // look for some overrides
            AnnotatedClassBean[] acbs = bean.getAnnotatedClasses();
            for (int i = 0; i < acbs.length; ++i) {
                String cname = acbs[i].getAnnotatedClassName();
                if (m.getDeclaringClass().getName().equals(cname)) {
                    AnnotatedMethodBean[] ambs = acbs[i].getMethods();
                    for (int j = 0; j < ambs.length; ++j) {
                        if (m.getName().equals(ambs[j].getMethodName())) {
                            AnnotationInstanceBean[] aibs = ambs[j].getAnnotations();
                            String expected = key.getPropertySet().getName();
                            for (int k = 0; k < aibs.length; ++k) {
                                if (expected.equals(aibs[k].getAnnotationClassName())) {
                                    return aibs[k];
                                }
                            }
                        }
                    }
                }
            }
        }
        return null;
    }
}
