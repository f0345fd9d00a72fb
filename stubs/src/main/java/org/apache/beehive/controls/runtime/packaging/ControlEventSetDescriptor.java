// Stand-in for the controls library (org.apache.beehive.controls): describes a control's event set to bean tools.
package org.apache.beehive.controls.runtime.packaging;

import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.lang.reflect.Method;

public class ControlEventSetDescriptor extends EventSetDescriptor
{
    public ControlEventSetDescriptor(String name, Class eventInterface, MethodDescriptor[] methodDescriptors,
                                     Method addListener, Method removeListener, Method getListeners)
        throws IntrospectionException
    {
        super(name, eventInterface, methodsOf(methodDescriptors), addListener, removeListener, getListeners);
    }

    private static Method[] methodsOf(MethodDescriptor[] descriptors)
    {
        Method[] methods = new Method[descriptors.length];
        for (int i = 0; i < methods.length; i++)
            methods[i] = descriptors[i].getMethod();
        return methods;
    }
}
