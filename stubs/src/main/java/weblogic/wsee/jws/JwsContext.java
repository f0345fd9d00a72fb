// Stand-in for the web-service container's context of a service instance.
package weblogic.wsee.jws;

import java.security.Principal;
import java.util.Date;

import javax.xml.rpc.handler.MessageContext;

import org.w3c.dom.Element;

import weblogic.wsee.jws.util.Logger;

/**
 * What a web service (and the controls it uses) may ask of its container: the conversation
 * state, the caller's identity and the SOAP headers of the current request. Ages and idle times
 * are in seconds.
 */
public interface JwsContext {
    boolean isFinished();

    void finishConversation();

    void setMaxAge(Date date);

    void setMaxAge(String duration);

    long getMaxAge();

    long getCurrentAge();

    void resetIdleTime();

    void setMaxIdleTime(long seconds);

    void setMaxIdleTime(String duration);

    long getMaxIdleTime();

    long getCurrentIdleTime();

    Principal getCallerPrincipal();

    boolean isCallerInRole(String roleName);

    ServiceHandle getService();

    Logger getLogger(String name);

    Element[] getInputHeaders();

    void setUnderstoodInputHeaders(boolean understood);

    boolean getUnderstoodInputHeaders();

    void setOutputHeaders(Element[] headers);

    Protocol getProtocol();

    MessageContext getMessageContext();
}
