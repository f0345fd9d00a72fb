// Stand-in for the web-service container's helpers for controls.
package weblogic.wsee.util;

import java.util.ArrayList;
import java.util.List;

import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPHeader;
import javax.xml.soap.SOAPMessage;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import weblogic.wsee.message.WlMessageContext;
import weblogic.wsee.message.soap.SoapMessageContext;

/**
 * Reads what controls need from a message context.
 */
public final class ControlAPIUtil {

    private ControlAPIUtil() {
    }

    /**
     * The child elements of the SOAP header of the context's message; null when the context is not
     * a SOAP context or carries no message, empty when the message has no header.
     */
    public static Element[] getInputHeaders(WlMessageContext context) {
        if (!(context instanceof SoapMessageContext)) {
            return null;
        }
        SOAPMessage message = ((SoapMessageContext) context).getMessage();
        if (message == null) {
            return null;
        }
        List<Element> headers = new ArrayList<Element>();
        try {
            SOAPHeader header = message.getSOAPHeader();
            if (header != null) {
                NodeList children = header.getChildNodes();
                for (int i = 0; i < children.getLength(); i++) {
                    Node child = children.item(i);
                    if (child instanceof Element) {
                        headers.add((Element) child);
                    }
                }
            }
        } catch (SOAPException e) {
            throw new IllegalStateException("Cannot read the SOAP header of the message", e);
        }
        return headers.toArray(new Element[headers.size()]);
    }
}
