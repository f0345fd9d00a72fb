package com.bea.control.util;

import com.bea.control.annotations.MessageBuffer;

import java.lang.reflect.Method;

import org.apache.beehive.controls.api.events.EventSet;

public class MessageBufferUtil {

    /**
     * True if any public method of the interface, or of a nested EventSet interface of it or of an
     * interface it extends, has MessageBuffer with enable set.
     */
    public static boolean isBufferingUsed(Class ifaceClass) {
        boolean isUsed = false;

        Method[] methods = ifaceClass.getMethods();
        for (Method method : methods)
        {
            // First, check the annotations on the method
            MessageBuffer bufferAnnotation = method.getAnnotation(MessageBuffer.class);
            if (bufferAnnotation != null && bufferAnnotation.enable())
            {
                isUsed = true;
                // This break only ends the method scan; the nested interfaces are still inspected
                // afterwards.
                break;
            }
        }
        Class[] nestedClasses = ifaceClass.getDeclaredClasses();
        for (Class nestedClass : nestedClasses)
        {
            if (nestedClass.isInterface())
            {
                EventSet eventSetAnnotation = (EventSet)nestedClass.getAnnotation(EventSet.class);
                if (eventSetAnnotation != null)
                {
                    Method[] callbackMethods = nestedClass.getMethods();
                    for (Method method : callbackMethods)
                    {
                        // Then check the annotations on the callback method
                        MessageBuffer bufferAnnotation = method.getAnnotation(MessageBuffer.class);
                        if (bufferAnnotation != null && bufferAnnotation.enable())
                        {
                            isUsed = true;
                            // This break leaves only the current callback loop; other nested
                            // interfaces are still scanned.
                            break;
                        }
                    }
                }
            }
        }
        for (Class superIface : ifaceClass.getInterfaces())
            isUsed |= isBufferingUsed(superIface);
        return isUsed;
    }

}
