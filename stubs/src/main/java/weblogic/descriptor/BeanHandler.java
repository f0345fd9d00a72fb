// Stand-in for the application server's descriptor beans: one handler maps every bean method to XML.
package weblogic.descriptor;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import weblogic.j2ee.descriptor.wl.AnnotatedClassBean;
import weblogic.j2ee.descriptor.wl.AnnotationOverridesBean;
import weblogic.j2ee.descriptor.wl.AnnotationOverridesBeanImpl;

/**
 * Serves a bean interface over one element. {@code getX()} reads the text of child {@code <x>}
 * (or its bean, for a bean return type), an array getter {@code getXs()} reads every child
 * {@code <x>}, {@code setX(v)} writes the text of child {@code <x>}, and {@code createX()} adds a
 * child {@code <x>}. Names turn from camel case to lower-hyphen, acronyms kept together
 * ({@code JNDIName} is {@code jndi-name}).
 */
final class BeanHandler implements InvocationHandler
{
    private final Descriptor _descriptor;
    private final Element _element;

    private BeanHandler(Descriptor descriptor, Element element)
    {
        _descriptor = descriptor;
        _element = element;
    }

    /**
     * A bean of the given interface over the element. An annotation-overrides bean is an
     * AnnotationOverridesBeanImpl, which its readers require.
     */
    static Object newBean(Descriptor descriptor, Element element, Class<?> type)
    {
        BeanHandler handler = new BeanHandler(descriptor, element);
        if (type == AnnotationOverridesBean.class)
            return new OverridesBean(handler);
        return Proxy.newProxyInstance(type.getClassLoader(),
                                      new Class<?>[] {type, DescriptorBean.class}, handler);
    }

    public Object invoke(Object proxy, Method method, Object[] args)
    {
        return call(proxy, method.getName(), method.getReturnType(), args);
    }

    private Object call(Object self, String name, Class<?> type, Object[] args)
    {
        switch (name) {
            case "getDescriptor": return _descriptor;
            case "equals": return self == args[0];
            case "hashCode": return System.identityHashCode(self);
            case "toString": return "<" + _element.getTagName() + ">";
        }
        if (name.startsWith("create"))
            return newBean(_descriptor, addChild(elementName(name.substring(6))), type);
        if (name.startsWith("set") && args != null && args.length == 1) {
            setText(elementName(name.substring(3)), (String) args[0]);
            return null;
        }
        if (name.startsWith("get") && type.isArray()) {
            List<Element> children = children(elementName(singular(name.substring(3))));
            Class<?> component = type.getComponentType();
            Object array = Array.newInstance(component, children.size());
            for (int i = 0; i < children.size(); i++)
                Array.set(array, i, value(children.get(i), component));
            return array;
        }
        if (name.startsWith("get")) {
            List<Element> children = children(elementName(name.substring(3)));
            return children.isEmpty() ? null : value(children.get(0), type);
        }
        throw new UnsupportedOperationException("Not a descriptor bean method: " + name);
    }

    private Object value(Element element, Class<?> type)
    {
        return type == String.class ? element.getTextContent().trim() : newBean(_descriptor, element, type);
    }

    private List<Element> children(String name)
    {
        List<Element> children = new ArrayList<Element>();
        for (Node n = _element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE && name.equals(n.getLocalName()))
                children.add((Element) n);
        }
        return children;
    }

    /**
     * Adds a child in this element's namespace, after the last child of the same name, else last.
     */
    private Element addChild(String name)
    {
        String prefix = _element.getPrefix();
        Element child = _element.getOwnerDocument().createElementNS(
            _element.getNamespaceURI(), prefix == null ? name : prefix + ":" + name);
        List<Element> same = children(name);
        Node before = same.isEmpty() ? null : same.get(same.size() - 1).getNextSibling();
        _element.insertBefore(child, before);
        return child;
    }

    /**
     * Sets the text of the first child of that name, adding it if missing; null removes it.
     */
    private void setText(String name, String value)
    {
        List<Element> children = children(name);
        if (value == null) {
            if (!children.isEmpty())
                _element.removeChild(children.get(0));
            return;
        }
        Element child = children.isEmpty() ? addChild(name) : children.get(0);
        child.setTextContent(value);
    }

    /**
     * {@code ResRefName} gives {@code res-ref-name}, {@code JNDIName} gives {@code jndi-name}.
     */
    private static String elementName(String camel)
    {
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < camel.length(); i++) {
            char c = camel.charAt(i);
            boolean wordStart = i > 0 && Character.isUpperCase(c)
                && (!Character.isUpperCase(camel.charAt(i - 1))
                    || (i + 1 < camel.length() && Character.isLowerCase(camel.charAt(i + 1))));
            if (wordStart)
                name.append('-');
            name.append(Character.toLowerCase(c));
        }
        return name.toString();
    }

    /**
     * {@code ResourceRefs} gives {@code ResourceRef}, {@code AnnotatedClasses} gives
     * {@code AnnotatedClass}.
     */
    private static String singular(String plural)
    {
        if (plural.endsWith("sses"))
            return plural.substring(0, plural.length() - 2);
        if (plural.endsWith("s"))
            return plural.substring(0, plural.length() - 1);
        return plural;
    }

    /**
     * The annotation-overrides root: a class rather than a proxy, because its readers cast it to
     * AnnotationOverridesBeanImpl.
     */
    private static final class OverridesBean extends AnnotationOverridesBeanImpl
    {
        private final BeanHandler _handler;

        OverridesBean(BeanHandler handler)
        {
            _handler = handler;
        }

        public AnnotatedClassBean[] getAnnotatedClasses()
        {
            return (AnnotatedClassBean[]) _handler.call(this, "getAnnotatedClasses",
                                                        AnnotatedClassBean[].class, null);
        }

        public Descriptor getDescriptor()
        {
            return _handler._descriptor;
        }
    }
}
