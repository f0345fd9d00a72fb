/*
 * Supplies the JavaBeans introspection metadata for the router control bean: one method
 * (bufferCall), one property (controlImplementation) and two multicast event sets for the
 * buffered-invoke and buffered-failure callbacks. The static initializer looks up the three
 * reflective Method objects once and records their parameter names in methodParamMap. The init
 * methods read that map to build ParameterDescriptors. Each public get*Descriptors method sizes an
 * array to exactly the number of entries its init method writes, starts it at index 0, and wraps
 * any IntrospectionException in ControlException. A missing interface method makes class
 * initialization fail, rather than failing later during a lookup.
 */
package com.bea.wlw.runtime.messagebuffer.common;

import java.beans.BeanDescriptor;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.MethodDescriptor;
import java.beans.ParameterDescriptor;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.runtime.bean.BeanPersistenceDelegate;
import org.apache.beehive.controls.runtime.bean.ControlBeanInfo;
import org.apache.beehive.controls.runtime.packaging.ControlEventSetDescriptor;

/**
 * BeanInfo for MessageBufferRouterControlBean. It describes the direct features
 * (methods, events and properties) of the MessageBufferRouterControl interface.
 * Events are described through ControlEventSetDescriptor.
 */
public class MessageBufferRouterControlBeanBeanInfo extends ControlBeanInfo {

    /**
     * These three handles are assigned only in the static block and are the keys of
     * methodParamMap, so the init methods must use these same instances for their map lookups to
     * find the parameter names.
     */
    final static Method bufferCallMethod;
    final static Method bufferedInvokeCallbackMethod;
    final static Method bufferedFailureCallbackMethod;

    /**
     * Holds parameter names by position, matching each method's parameter types in order:
     * bufferCall's three names line up with (MessageBufferRequest, int, long). It is filled once
     * during class initialization and only read afterwards.
     */
    static HashMap < Method, String[] > methodParamMap = new HashMap < Method, String[] > ();

    static {
        try {

            // Integer.TYPE and Long.TYPE select the primitive int and long parameters; passing
            // Integer.class or Long.class would not match this signature and would throw
            // NoSuchMethodException.
            bufferCallMethod =
                MessageBufferRouterControl.class.getMethod("bufferCall",
                    MessageBufferRequest.class, Integer.TYPE, Long.TYPE);
            methodParamMap.put(bufferCallMethod, new String[] {
                "request",
                "retryCount",
                "retryDelay"});

            bufferedInvokeCallbackMethod =
                MessageBufferRouterControl.BufferedInvokeCallback.class.getMethod("onBufferedCall",
                    MessageBufferRequest.class);
            methodParamMap.put(bufferedInvokeCallbackMethod, new String[] { "request" });

            bufferedFailureCallbackMethod =
                MessageBufferRouterControl.BufferedFailureCallback.class.getMethod("onFailure",
                    MessageBufferRequest.class);
            methodParamMap.put(bufferedFailureCallbackMethod, new String[] { "request" });

        } catch (NoSuchMethodException nsme) {
            // Turning the lookup failure into ExceptionInInitializerError stops the class from
            // initializing, and any later use of it then fails with NoClassDefFoundError.
            throw new ExceptionInInitializerError(nsme);
        }
    }

    /**
     * This no-argument constructor is the form java.beans.Introspector uses when it instantiates a
     * BeanInfo; it registers the router bean class with ControlBeanInfo.
     */
    public MessageBufferRouterControlBeanBeanInfo() {
        super(MessageBufferRouterControlBean.class);
    }

    protected MessageBufferRouterControlBeanBeanInfo(Class beanClass) {
        super(beanClass);
    }

    public BeanDescriptor getBeanDescriptor() {
        BeanDescriptor bd = new BeanDescriptor(MessageBufferRouterControlBean.class);
        bd.setName("MessageBufferRouterControlBean");
        bd.setDisplayName("MessageBufferRouterControlBean"); //NoI18n
        // Stores a BeanPersistenceDelegate under the standard persistenceDelegate attribute, so
        // java.beans encoders use it when writing out this bean.
        bd.setValue("persistenceDelegate", new BeanPersistenceDelegate());
        return bd;
    }

    /**
     * Writes exactly one descriptor, at methodDescriptors[index], so the caller must leave that
     * slot free. The index++ only changes this method's local copy, so the caller is not told
     * which slot comes next. Each parameter's name and display name are both set to the raw name
     * from methodParamMap.
     */
    protected void initMethodDescriptors(MethodDescriptor[] methodDescriptors, int index)
        throws IntrospectionException {

        MethodDescriptor md;
        String[] paramNames = methodParamMap.get(bufferCallMethod);
        ParameterDescriptor[] paramDescriptors = new ParameterDescriptor[paramNames.length];

        for (int j = 0; j < paramNames.length; j++) {
            paramDescriptors[j] = new ParameterDescriptor();
            paramDescriptors[j].setName(paramNames[j]);
            paramDescriptors[j].setDisplayName(paramNames[j]);
        }

        md = new MethodDescriptor(bufferCallMethod, paramDescriptors);

        methodDescriptors[index++] = md;
    }

    public MethodDescriptor[] getMethodDescriptors() {

        // The length of 1 matches the single slot that initMethodDescriptors fills; describing
        // another method means changing both places.
        MethodDescriptor[] methodDescriptors = new MethodDescriptor[1];

        try {
            initMethodDescriptors(methodDescriptors, 0);
        } catch (IntrospectionException ie) {
            throw new ControlException("Unable to create MethodDescriptor", ie);
        }

        return methodDescriptors;
    }

    protected void initPropertyDescriptors(PropertyDescriptor[] propDescriptors, int index)
        throws IntrospectionException {
        // PropertyDescriptor finds the named getter and setter on the bean class by name and
        // throws IntrospectionException if either one is absent.
        PropertyDescriptor pd =
            new PropertyDescriptor("controlImplementation",
                MessageBufferRouterControlBean.class, "getControlImplementation",
                "setControlImplementation");

        propDescriptors[index++] = pd;
    }

    public PropertyDescriptor[] getPropertyDescriptors() {
        PropertyDescriptor[] propDescriptors = new PropertyDescriptor[1];

        try {
            initPropertyDescriptors(propDescriptors, 0);
        } catch (IntrospectionException ie) {
            throw new ControlException("Unable to create PropertyDescriptor", ie);
        }

        return propDescriptors;
    }

    /**
     * Builds the one event method of the invoke-callback interface the same way
     * initMethodDescriptors does. It declares no checked exception because this MethodDescriptor
     * constructor throws none.
     */
    protected void initBufferedInvokeCallbackEvents(MethodDescriptor[] eventDescriptors, int index) {

        MethodDescriptor md;
        String[] paramNames = methodParamMap.get(bufferedInvokeCallbackMethod);
        ParameterDescriptor[] paramDescriptors = new ParameterDescriptor[paramNames.length];

        for (int k = 0; k < paramNames.length; k++) {
            //create and add the parameter descriptors to the MethodDescriptor
            paramDescriptors[k] = new ParameterDescriptor();
            paramDescriptors[k].setName(paramNames[k]);
            paramDescriptors[k].setDisplayName(paramNames[k]);
        }

        md = new MethodDescriptor(bufferedInvokeCallbackMethod, paramDescriptors);
        eventDescriptors[index++] = md;
    }

    /**
     * Builds the failure-callback interface's single event method into eventDescriptors[index],
     * using the "request" parameter name stored for onFailure.
     */
    protected void initBufferedFailureCallbackEvents(MethodDescriptor[] eventDescriptors, int index) {

        MethodDescriptor md;
        String[] paramNames = methodParamMap.get(bufferedFailureCallbackMethod);
        ParameterDescriptor[] paramDescriptors = new ParameterDescriptor[paramNames.length];

        for (int k = 0; k < paramNames.length; k++) {
            //create and add the parameter descriptors to the MethodDescriptor
            paramDescriptors[k] = new ParameterDescriptor();
            paramDescriptors[k].setName(paramNames[k]);
            paramDescriptors[k].setDisplayName(paramNames[k]);
        }

        md = new MethodDescriptor(bufferedFailureCallbackMethod, paramDescriptors);
        eventDescriptors[index++] = md;

    }

    /**
     * Fills two consecutive slots starting at index: the invoke-callback set first, then the
     * failure-callback set. The listener add, remove and get methods are found with
     * getDeclaredMethod, so they must be declared on the bean class itself; inherited ones are not
     * found.
     */
    protected void initEventSetDescriptors(EventSetDescriptor[] eventSetDescriptors, int index)
        throws IntrospectionException {

        Class eventInterface = MessageBufferRouterControl.BufferedInvokeCallback.class;

        Method addListener;
        Method removeListener;
        Method getListeners;
        try {
            addListener =
                MessageBufferRouterControlBean.class.getDeclaredMethod(
                    "addBufferedInvokeCallbackListener", eventInterface);
            removeListener =
                MessageBufferRouterControlBean.class.getDeclaredMethod(
                    "removeBufferedInvokeCallbackListener", eventInterface);
            getListeners =
                MessageBufferRouterControlBean.class
                    .getDeclaredMethod("getBufferedInvokeCallbackListeners");
        } catch (NoSuchMethodException nsme) {
            throw new ControlException("Unable to locate listener method", nsme);
        }

        // Holds a single entry because each callback interface described here contributes exactly
        // one event method.
        MethodDescriptor[] eventDescriptors = new MethodDescriptor[1];

        initBufferedInvokeCallbackEvents(eventDescriptors, 0);

        EventSetDescriptor eventSetDescriptor = null;

        try {

            eventSetDescriptor =
                new ControlEventSetDescriptor(localizeString("bufferedInvokeCallback"),
                    eventInterface, eventDescriptors, addListener, removeListener, getListeners);
            // Marking the set as not unicast declares it multicast, so more than one listener may
            // register for it.
            eventSetDescriptor.setUnicast(false);
        } catch (IntrospectionException ie) {
            throw new ControlException("Unable to create EventDescriptor", ie);
        }

        // The first event set goes into slot index; the second goes into the slot after it.
        eventSetDescriptors[index++] = eventSetDescriptor;

        // The lookup variables are reused for the second event set.
        eventInterface = MessageBufferRouterControl.BufferedFailureCallback.class;

        try {
            addListener =
                MessageBufferRouterControlBean.class.getDeclaredMethod(
                    "addBufferedFailureCallbackListener", eventInterface);
            removeListener =
                MessageBufferRouterControlBean.class.getDeclaredMethod(
                    "removeBufferedFailureCallbackListener", eventInterface);
            getListeners =
                MessageBufferRouterControlBean.class
                    .getDeclaredMethod("getBufferedFailureCallbackListeners");
        } catch (NoSuchMethodException nsme) {
            throw new ControlException("Unable to locate listener method", nsme);
        }

        // A fresh array keeps the failure set's event list separate from the invoke set's.
        eventDescriptors = new MethodDescriptor[1];

        initBufferedFailureCallbackEvents(eventDescriptors, 0);

        eventSetDescriptor = null;
        try {
            eventSetDescriptor =
                new ControlEventSetDescriptor(localizeString("bufferedFailureCallback"),
                    eventInterface, eventDescriptors, addListener, removeListener, getListeners);
            eventSetDescriptor.setUnicast(false);
        } catch (IntrospectionException ie) {
            throw new ControlException("Unable to create EventDescriptor", ie);
        }
        eventSetDescriptors[index++] = eventSetDescriptor;

    }

    public EventSetDescriptor[] getEventSetDescriptors() {

        // Two slots match the two event sets that initEventSetDescriptors writes.
        EventSetDescriptor[] eventSetDescriptors = new EventSetDescriptor[2];

        try {
            initEventSetDescriptors(eventSetDescriptors, 0);
        } catch (IntrospectionException ie) {
            throw new ControlException("Unable to create EventSetDescriptor", ie);
        }

        return eventSetDescriptors;
    }

}
