// Stand-in for the web-service container's SOAP message factory access.
package weblogic.wsee.util;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConstants;
import javax.xml.soap.SOAPException;

/**
 * Hands out SAAJ message factories for SOAP 1.1 or SOAP 1.2.
 */
public final class WLMessageFactory {
    private static final WLMessageFactory INSTANCE = new WLMessageFactory();

    private WLMessageFactory() {
    }

    public static WLMessageFactory getInstance() {
        return INSTANCE;
    }

    /**
     * A SAAJ factory for SOAP 1.2 when asked, else for SOAP 1.1; fails with IllegalStateException
     * when no SAAJ implementation is available.
     */
    public MessageFactory getMessageFactory(boolean soap12) {
        try {
            return MessageFactory.newInstance(soap12 ? SOAPConstants.SOAP_1_2_PROTOCOL
                                                     : SOAPConstants.SOAP_1_1_PROTOCOL);
        } catch (SOAPException e) {
            throw new IllegalStateException("No SAAJ message factory available", e);
        }
    }
}
