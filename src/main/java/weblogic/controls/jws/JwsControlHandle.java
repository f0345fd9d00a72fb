/*
 * Represents a control inside a JWS service so that the control's events can be sent back to that
 * service as calls over the local transport. JwsControlContainerContext creates the handle with
 * the control id, the normalized service URI, the conversation id, the context path and the String
 * properties of the originating message. sendEvent packs these, together with the event and its
 * arguments, into a request map carried by a SoapMessageContext. It sends and receives that
 * context on a local connection and turns the reply's return value or throwable into its result.
 * The message context field is transient and is supplied again through populateHandle.
 */
package weblogic.controls.jws;

import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.xml.rpc.JAXRPCException;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.apache.beehive.controls.api.context.ControlHandle;
import org.apache.beehive.controls.api.events.EventRef;
import org.w3c.dom.Element;

import weblogic.controls.ServiceControlCallbackEnabled;
import weblogic.controls.container.ContainerInfo;
import weblogic.controls.container.ResourceUnavailableException;
import weblogic.wsee.callback.controls.ControlCallbackData;
import weblogic.wsee.connection.Connection;
import weblogic.wsee.connection.ConnectionException;
import weblogic.wsee.connection.ConnectionFactory;
import weblogic.wsee.message.WlMessageContext;
import weblogic.wsee.message.soap.SoapMessageContext;
import weblogic.wsee.util.ControlAPIUtil;
import weblogic.wsee.util.WLMessageFactory;

/**
 * The JwsControlHandle represents a ControlHandle which, when used in a
 * call, will deliver its callback events to the service through a local
 * connection.
 */
public class JwsControlHandle implements ControlHandle, ServiceControlCallbackEnabled, ContainerInfo, Serializable {
    private String _controlID;
    private String _serviceUri;
    private String _conversationID;
    private String _contextPath;
    /**
     * Built up by setMessageContextState. Its entries form the base of every request map, so keys
     * added later, such as the callback data or the service URI, override same-named entries.
     */
    private Hashtable<String,Object> _msgContextState;
    /**
     * Transient, so it is null after deserialization until populateHandle supplies it. While it is
     * null, no input headers are sent and output headers are not copied back.
     */
    private transient WlMessageContext _wlMessageContext;
    private static final long serialVersionUID = 1L;

    private static final String LOCAL_TRANSPORT = "local";
    private static final String SOAP_VERSION = "SOAP11";


    /**
     * These keys are used both in the request map built by sendEvent and on the message contexts
     * read by JwsControlContainerContext.
     */
    public static final String CONTROL_CALLBACK_SERVICE_URI = "control.callback.service.uri";
    public static final String CONTROL_CALLBACK_CONTEXT_PATH = "control.callback.context.path";
    public static final String CONTROL_CALLBACK_INPUT_HEADERS = "control.callback.input.headers";
    public static final String CONTROL_CALLBACK_OUTPUT_HEADERS = "control.callback.output.headers";

    /**
     * Keys of the String map written by populateCallbackHeaderMapWithStrings and read back by
     * populateHandle.
     */
    public static final String CONTEXT_PATH = "ContextPath";
    public static final String SERVICE_URI = "ServiceUri";
    public static final String CONVERSATION_ID = "ConversationId";
    public static final String CALLBACK_CLASS_NAME = "CallbackClassName";    

    private static WlwLogger logger =
      WlwLogger.getInstance( JwsControlHandle.class );

    /**
     * Leaves every field null, so populateHandle or the setters must fill the handle before
     * sendEvent.
     */
    public JwsControlHandle() { }

    /**
     * Creates a JwsControlHandle instance for the control proxy which
     * is being transmitted in a JWS service call, with an associated
     * Service Uri and (optional) conversation identifier.
     * @param controlID unique name of the control within the service
     * @param serviceUri endpoint that is used to access the service
     * @param conversationID the conversation ID for the service, if any
     */
    public JwsControlHandle( String controlID, String serviceUri, String conversationID ) {
        // These asserts run only when assertions are enabled. With them off, a null serviceUri
        // leaves _serviceUri null and skips the slash check.
        assert( controlID != null ) : "controlId is null";
        assert( serviceUri != null && serviceUri.trim().length() > 0 ) : "serviceUri is null or empty";
        _controlID = controlID;
        _conversationID = conversationID;
        if ( serviceUri != null )
          _serviceUri = serviceUri.trim();

        // sanity test the service Uri: should be zero or one leading slash.
        if ( _serviceUri != null ) {
          // Counts leading slashes after trimming. "svc/Foo" becomes "/svc/Foo", "/svc/Foo" is
          // kept, and "//svc" has two slashes and is rejected with IllegalArgumentException.
          int slashCount;
          for ( slashCount = 0; slashCount < _serviceUri.length(); slashCount++ ) {
            if ( _serviceUri.charAt( slashCount ) != '/' ) break;
          }
          switch ( slashCount ) {
            case 0:
              _serviceUri = '/' + _serviceUri;
              break;

            case 1:
              break;

            default:
              throw new IllegalArgumentException( "The serviceUri ("+ _serviceUri + ") contains " + slashCount + " leading slashes. There must only be zero or one." );
          }
        }
    }

    public String getContextPath() {
      return _contextPath;
    }

    public void setContextPath( String value ) {
      _contextPath = value;
    }

    public String getControlID() {
      return _controlID;
    }

    public String getServiceURI() {
      return _serviceUri;
    }

    public String getConversationID() {
      return _conversationID;
    }

    public boolean isInConversation() {
      return _conversationID != null;
    }

    public void setControlID( String controlID ) {
        _controlID = controlID;
    }

    public void populateHandle( Map data, WlMessageContext mc ) {
      // Overwrites the URI, context path and conversation id from the map without the
      // constructor's slash normalization, and leaves the control id unchanged.
      _serviceUri = (String) data.get( SERVICE_URI );
      _contextPath = (String) data.get( CONTEXT_PATH );
      _conversationID = (String) data.get( CONVERSATION_ID );
      _wlMessageContext = mc;
    }


   /**
    * Given a map of Strings, insert the ControlHandle information into it.
    * @param wsdata Map in which the callback data should be placed.
    */
    public void populateCallbackHeaderMapWithStrings( Map wsdata ) {
      // Null values are written as empty strings, so a handle without a conversation id yields ""
      // under CONVERSATION_ID; sendEvent treats a blank id like a missing one.
      wsdata.put( SERVICE_URI, safe(getServiceURI()) );
      wsdata.put( CONTEXT_PATH, safe(getContextPath()) );
      wsdata.put( CONVERSATION_ID, safe(getConversationID()) );
    }

    private static final String safe( String x ) {
      if ( x == null )
        return "";
      else
        return x;
    }

    public Object sendEvent( EventRef event, Object[] args )
            throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        if ( logger.isDebugEnabled() ) {
            String message = ControlResources.getString( "jws_ch_begin_send_event" );
            logger.debug( message );
        }

        // Message-context state goes in first, so entries added afterwards replace any same-named
        // copied property.
        HashMap requestMap = new HashMap();
      
        if ( _msgContextState != null ) {
            requestMap.putAll( _msgContextState );
        }

        if (_wlMessageContext != null) {
            Element[] inputHeaders = ControlAPIUtil.getInputHeaders(_wlMessageContext);
            if (inputHeaders != null && inputHeaders.length > 0) {
                requestMap.put(CONTROL_CALLBACK_INPUT_HEADERS, inputHeaders);
            }   
        }

        // The callback data carries this handle, the event and its arguments to the receiving
        // service under a fixed key.
        ControlCallbackData callbackData = new ControlCallbackData( this, event, args, _serviceUri);
        requestMap.put( "weblogic.wsee.callback.controls.ControlCallbackData", callbackData );
        if ( _serviceUri != null ) {
            requestMap.put( CONTROL_CALLBACK_SERVICE_URI, _serviceUri );
        }

        if ( _contextPath != null ) {
            requestMap.put( CONTROL_CALLBACK_CONTEXT_PATH, _contextPath );      
        }
      
        SoapMessageContext soapContext = new SoapMessageContext();

        MessageFactory factory = WLMessageFactory
                .getInstance().getMessageFactory( false );
        Object returnValue = null;
        Throwable throwable = null;
        try {

            SOAPMessage msg = factory.createMessage();
            String url = LOCAL_TRANSPORT + ":" + "/" + _serviceUri;
            soapContext.setProperty( "javax.xml.rpc.service.endpoint.address", url );

            soapContext.setMessage( msg );
            if ( logger.isDebugEnabled() ) {
              String message = ControlResources.getString( "jws_ch_endpoint_property",
                                                           "javax.xml.rpc.service.endpoint.address",
                                                           url );
              logger.debug( message );
            }

            // A blank or missing conversation id is not sent, so the call is made outside any
            // conversation.
            if ( _conversationID != null && _conversationID.trim().length() > 0 ) {
              requestMap.put( "weblogic.wsee.conversation.ConversationId", _conversationID );
              soapContext.setProperty( "weblogic.wsee.conversation.ConversationId", _conversationID );
              if ( logger.isDebugEnabled() ) {
                String message = ControlResources.getString( "jws_ch_conversation_id", _conversationID );
                logger.debug( message );
              }
            }

            // The whole request map travels as one property of the SOAP context, and a new local
            // SOAP 1.1 connection is created for each call.
            soapContext.setProperty( "weblogic.wsee.local.invoke.request" , requestMap );
            Connection connection = ConnectionFactory.instance().createClientConnection( LOCAL_TRANSPORT, SOAP_VERSION );

            connection.send( soapContext );
            if ( logger.isDebugEnabled() ) {
                String message = ControlResources.getString( "jws_ch_lc_sent" );
                logger.debug( message );
            }

            // send and receive share the same SoapMessageContext, so the reply's return value,
            // throwable and output headers are read from its properties afterwards.
            connection.receive( soapContext );
            if ( logger.isDebugEnabled() ) {
                String message = ControlResources.getString( "jws_ch_lc_received" );
                logger.debug( message );
            }

            returnValue = soapContext.getProperty( "control.callback.return.value" );
            throwable = (Throwable)soapContext.getProperty( "weblogic.wsee.local.invoke.throwable" );

            if (_wlMessageContext != null) {
                Element[] outputHeaders = (Element[]) soapContext.getProperty(CONTROL_CALLBACK_OUTPUT_HEADERS);
                if (outputHeaders != null && outputHeaders.length > 0) {
                    _wlMessageContext.setProperty(CONTROL_CALLBACK_OUTPUT_HEADERS, outputHeaders);
                }
            }

        } catch ( SOAPException se ) {
            // SOAP and transport failures are wrapped in InvocationTargetException, one of the
            // exceptions sendEvent declares.
            throw new InvocationTargetException( se );
        } catch ( ConnectionException ce ) {
            throw new InvocationTargetException( ce );
        } catch ( IOException ioe ) {
            throw new InvocationTargetException( ioe );
        }

        if ( throwable != null ) {
            if ( logger.isDebugEnabled() ) {
                String message = ControlResources.getString( "jws_ch_invoke_throwable",
                                                             throwable.getClass().getName(),
                                                             throwable.getMessage());
                logger.debug( message );
            }
            // A throwable from the callee is rethrown as is when it matches a declared exception
            // type. A JAXRPCException becomes ResourceUnavailableException, and anything else is
            // wrapped in InvocationTargetException. returnValue is returned only when no throwable
            // came back.
            if ( throwable instanceof IllegalAccessException )
                throw (IllegalAccessException) throwable;
            if ( throwable instanceof IllegalArgumentException )
                throw (IllegalArgumentException) throwable;
            if ( throwable instanceof InvocationTargetException )
                throw (InvocationTargetException) throwable;
            if ( throwable instanceof JAXRPCException )
                throw new ResourceUnavailableException( throwable );
            throw new InvocationTargetException( throwable );
        }
        
        return returnValue;

    }

    public String toString() {
      return this.getClass().getName() + ":" + getControlID() + ":" + getServiceURI();
    }

    /**
     * Uses the same test as isInConversation, so any set conversation id, even an empty one, makes
     * the handle stateful.
     */
    public boolean isStateful() {
        return _conversationID != null;
    }

    public boolean isBufferingSupported() {
        return true;
    }

    void setMessageContextState( Hashtable<String,Object> properties ) {
        // The first non-null table is stored as given rather than copied. Later tables are merged
        // into it, replacing entries with equal keys.
        if ( properties == null ) return;
        if ( _msgContextState == null ) {
            _msgContextState = properties;
        } else {
            _msgContextState.putAll( properties );
        }
    }

}
