// Stand-in for the application server's descriptor: one deployment-descriptor document.
package weblogic.descriptor;

import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import weblogic.j2ee.descriptor.ApplicationBean;
import weblogic.j2ee.descriptor.EjbJarBean;
import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.j2ee.descriptor.wl.AnnotationOverridesBean;
import weblogic.j2ee.descriptor.wl.WeblogicApplicationBean;
import weblogic.j2ee.descriptor.wl.WeblogicEjbJarBean;
import weblogic.j2ee.descriptor.wl.WeblogicWebAppBean;

public class Descriptor
{
    /** The bean interface of each known root element, by local name. */
    private static final Map<String, Class<?>> ROOT_TYPES = Map.of(
        "application", ApplicationBean.class,
        "weblogic-application", WeblogicApplicationBean.class,
        "web-app", WebAppBean.class,
        "weblogic-web-app", WeblogicWebAppBean.class,
        "ejb-jar", EjbJarBean.class,
        "weblogic-ejb-jar", WeblogicEjbJarBean.class,
        "annotation-overrides", AnnotationOverridesBean.class);

    private final Document _document;

    Descriptor(Document document)
    {
        _document = document;
    }

    Document getDocument()
    {
        return _document;
    }

    /**
     * The bean of the root element, typed by the root's local name; its getters, setters and
     * creators read and edit this document.
     */
    public DescriptorBean getRootBean()
    {
        Element root = _document.getDocumentElement();
        Class<?> type = ROOT_TYPES.get(root.getLocalName());
        if (type == null)
            throw new IllegalStateException("Unknown descriptor root element: " + root.getLocalName());
        return (DescriptorBean) BeanHandler.newBean(this, root, type);
    }

    /**
     * A deep copy: changes to the copy never reach this descriptor.
     */
    @Override
    public Descriptor clone()
    {
        return new Descriptor((Document) _document.cloneNode(true));
    }
}
