// Stand-in for the controls library (org.apache.beehive.controls): the property values written as annotations on a class, field or method.
package org.apache.beehive.controls.api.properties;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class AnnotatedElementMap implements PropertyMap, Serializable
{
    private static final long serialVersionUID = 1L;

    private transient AnnotatedElement _annotElem;

    public AnnotatedElementMap(AnnotatedElement annotElem)
    {
        _annotElem = annotElem;
    }

    public AnnotatedElement getAnnotatedElement()
    {
        return _annotElem;
    }

    /** The member's value when the element carries the property set's annotation, else null. */
    public Object getProperty(PropertyKey key)
    {
        Annotation annot = _annotElem.getAnnotation(key.getPropertySet());
        if (annot == null)
            return null;
        try
        {
            return key.getPropertySet().getMethod(key.getPropertyName()).invoke(annot);
        }
        catch (Exception e)
        {
            throw new IllegalArgumentException("Cannot read " + key, e);
        }
    }

    // Fields and methods are not serializable, so the element is written as its name.
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        if (_annotElem instanceof Field)
        {
            Field f = (Field) _annotElem;
            out.writeObject(new Object[] { f.getDeclaringClass(), f.getName() });
        }
        else if (_annotElem instanceof Method)
        {
            Method m = (Method) _annotElem;
            out.writeObject(new Object[] { m.getDeclaringClass(), m.getName(), m.getParameterTypes() });
        }
        else
            out.writeObject(_annotElem);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        Object o = in.readObject();
        if (!(o instanceof Object[]))
        {
            _annotElem = (AnnotatedElement) o;
            return;
        }
        Object[] ref = (Object[]) o;
        try
        {
            _annotElem = ref.length == 2 ? ((Class) ref[0]).getDeclaredField((String) ref[1])
                : ((Class) ref[0]).getDeclaredMethod((String) ref[1], (Class[]) ref[2]);
        }
        catch (NoSuchFieldException | NoSuchMethodException e)
        {
            throw new IOException("Annotated element no longer exists", e);
        }
    }
}
