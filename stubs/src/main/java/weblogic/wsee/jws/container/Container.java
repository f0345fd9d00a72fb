// Stand-in for the web-service container's holder of one service instance.
package weblogic.wsee.jws.container;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;
import javax.xml.rpc.handler.MessageContext;
import javax.xml.soap.SOAPMessage;

import org.apache.beehive.controls.api.events.EventDispatcher;
import org.w3c.dom.Element;

import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.InMemoryRealm;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;
import weblogic.transaction.TransactionHelper;
import weblogic.wsee.callback.controls.ControlCallbackData;
import weblogic.wsee.connection.Connection;
import weblogic.wsee.connection.transport.ServerTransport;
import weblogic.wsee.jws.JwsContext;
import weblogic.wsee.jws.Protocol;
import weblogic.wsee.jws.ServiceHandle;
import weblogic.wsee.jws.util.Logger;
import weblogic.wsee.message.soap.SoapMessageContext;
import weblogic.wsee.ws.WsEndpoint;
import weblogic.wsee.ws.WsPort;
import weblogic.wsee.ws.dispatch.Dispatcher;

/**
 * One instance of a deployed web service (one per conversation): the service object, its
 * properties and listeners, the conversation's state, and the request running on it. It is the
 * service's {@link JwsContext}. Requests on one instance run one at a time.
 *
 * <p>Serializing a container keeps its identity and conversation state; reading it back gives the
 * live container with that identity if there is one.</p>
 */
public class Container implements JwsContext, Serializable {
    private static final long serialVersionUID = 1L;

    private static final String CONVERSATION_ID = "weblogic.wsee.conversation.ConversationId";
    private static final String CONTEXT_PATH = "control.callback.context.path";
    private static final String RETURN_VALUE = "control.callback.return.value";
    private static final String THROWABLE = "weblogic.wsee.local.invoke.throwable";
    private static final String CONTROL_CONTAINER_CONTEXT = "weblogic.controls.jws.ControlContainerContext";

    @SuppressWarnings("removal")
    private static final AuthenticatedSubject KERNEL_ID =
            AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

    private final Class jwsClass;
    private final String serviceUri;
    private final String contextPath;
    private final String conversationId;

    private transient Object target;
    private transient List<ContainerListener> listeners = new ArrayList<ContainerListener>();
    private transient Map<String, Object> properties = new HashMap<String, Object>();
    /** How many requests are running on the instance, nested on one thread. */
    private transient int running;

    Container(Class jwsClass, String serviceUri, String contextPath, String conversationId, Object target) {
        this.jwsClass = jwsClass;
        this.serviceUri = serviceUri;
        this.contextPath = contextPath;
        this.conversationId = conversationId;
        this.target = target;
    }

    public Object getTargetJWS() {
        return target;
    }

    public synchronized Object getProperty(String name) {
        return properties.get(name);
    }

    public synchronized void setProperty(String name, Object value) {
        properties.put(name, value);
    }

    void addListener(ContainerListener listener) {
        listeners.add(listener);
    }

    /**
     * Runs one request on the service as the web-service container does: a message context that
     * leads to the service class and URI and carries the conversation id, the context path and
     * the given properties; the listeners' preInvoke; the named public operation of the service
     * object (chosen by name and argument count); then the listeners' postInvoke. An exception the
     * operation throws goes to the listeners' onException and is rethrown as it is.
     *
     * @param properties extra message properties, or null
     */
    public Object invoke(String operation, Object[] args, Map<String, ?> properties) throws Exception {
        final Object[] arguments = args == null ? new Object[0] : args;
        final Method method = findOperation(operation, arguments.length);
        return run(newMessageContext(properties), () -> {
            try {
                return method.invoke(target, arguments);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof Exception) {
                    for (ContainerListener listener : listeners) {
                        listener.onException((Exception) cause, operation, arguments);
                    }
                    throw (Exception) cause;
                }
                if (cause instanceof Error) {
                    throw (Error) cause;
                }
                throw e;
            }
        });
    }

    /**
     * Delivers a control event to this instance as a request of its own: a message context with
     * the request map's String entries as properties and the sender's SOAP message; the
     * listeners' preInvoke; a new JTA transaction (the caller's, if any, is suspended meanwhile)
     * around the control container context's dispatchEvent, committed, or rolled back when the
     * event fails or was marked for rollback; the listeners' postInvoke. Used by the local
     * connection.
     *
     * @return the context the event ran in, holding the event's result under
     *         "control.callback.return.value" or what it threw under
     *         "weblogic.wsee.local.invoke.throwable"
     */
    public SoapMessageContext deliverCallback(ControlCallbackData data, Map<?, ?> request, SOAPMessage message) {
        Map<String, Object> strings = new HashMap<String, Object>();
        for (Map.Entry<?, ?> entry : request.entrySet()) {
            if (entry.getKey() instanceof String && entry.getValue() instanceof String) {
                strings.put((String) entry.getKey(), entry.getValue());
            }
        }
        SoapMessageContext context = newMessageContext(strings);
        context.setMessage(message);
        try {
            TransactionManager tm = TransactionHelper.getTransactionHelper().getTransactionManager();
            Transaction callerTransaction = tm.suspend();
            try {
                context.setProperty(RETURN_VALUE, run(context, () -> dispatchInTransaction(data)));
            } finally {
                if (callerTransaction != null) {
                    tm.resume(callerTransaction);
                }
            }
        } catch (Throwable t) {
            context.setProperty(THROWABLE, t);
        }
        return context;
    }

    private Object dispatchInTransaction(ControlCallbackData data) throws Exception {
        EventDispatcher dispatcher = (EventDispatcher) getProperty(CONTROL_CONTAINER_CONTEXT);
        if (dispatcher == null) {
            throw new IllegalStateException("No control container context in the instance of " + jwsClass.getName());
        }
        UserTransaction transaction = TransactionHelper.getTransactionHelper().getUserTransaction();
        transaction.begin();
        Object result;
        try {
            result = dispatcher.dispatchEvent(data.getHandle(), data.getEventRef(), data.getArgs());
        } catch (Throwable t) {
            try {
                transaction.rollback();
            } catch (Exception e) {
                t.addSuppressed(e);
            }
            throw t;
        }
        if (transaction.getStatus() == Status.STATUS_MARKED_ROLLBACK) {
            transaction.rollback();
        } else {
            transaction.commit();
        }
        return result;
    }

    // A callback that reaches the instance from within its own request, on the same thread, runs
    // inside that request: the listeners have already begun it.
    private synchronized Object run(SoapMessageContext context, Work work) throws Exception {
        List<ContainerListener> beginning = running == 0 ? listeners : new ArrayList<ContainerListener>();
        running++;
        try {
            for (ContainerListener listener : beginning) {
                listener.preInvoke(context);
            }
            return work.run();
        } finally {
            running--;
            for (ContainerListener listener : beginning) {
                listener.postInvoke();
            }
        }
    }

    private SoapMessageContext newMessageContext(Map<String, ?> extra) {
        SoapMessageContext context = new SoapMessageContext();
        context.setDispatcher(new Dispatcher(new WsPort(new WsEndpoint(jwsClass)),
                                             new Connection(new ServerTransport(serviceUri))));
        if (extra != null) {
            for (Map.Entry<String, ?> entry : extra.entrySet()) {
                context.setProperty(entry.getKey(), entry.getValue());
            }
        }
        if (conversationId != null) {
            context.setProperty(CONVERSATION_ID, conversationId);
        }
        if (contextPath != null) {
            context.setProperty(CONTEXT_PATH, contextPath);
        }
        return context;
    }

    private Method findOperation(String operation, int argumentCount) {
        for (Method method : jwsClass.getMethods()) {
            if (method.getName().equals(operation) && method.getParameterCount() == argumentCount) {
                return method;
            }
        }
        throw new IllegalArgumentException(jwsClass.getName() + " has no operation " + operation
                                           + " taking " + argumentCount + " arguments");
    }

    //
    // JwsContext: the caller of the current request
    //

    /**
     * The user of the subject current on the thread; null when there is none.
     */
    public Principal getCallerPrincipal() {
        AuthenticatedSubject subject = SecurityServiceManager.getCurrentSubject(KERNEL_ID);
        return subject == null ? null : subject.getUser();
    }

    /**
     * Whether the realm puts the subject current on the thread in that role.
     */
    public boolean isCallerInRole(String roleName) {
        return InMemoryRealm.isInRole(SecurityServiceManager.getCurrentSubject(KERNEL_ID), roleName);
    }

    //
    // JwsContext members the runtime does not use
    //

    private static UnsupportedOperationException unused(String member) {
        return new UnsupportedOperationException(member);
    }

    /**
     * Every member below throws UnsupportedOperationException in this stub, unlike the web-service
     * container, whose context serves the conversation, header and message members to the running
     * service.
     */
    public boolean isFinished() { throw unused("isFinished"); }
    public void finishConversation() { throw unused("finishConversation"); }
    public void setMaxAge(Date date) { throw unused("setMaxAge"); }
    public void setMaxAge(String duration) { throw unused("setMaxAge"); }
    public long getMaxAge() { throw unused("getMaxAge"); }
    public long getCurrentAge() { throw unused("getCurrentAge"); }
    public void resetIdleTime() { throw unused("resetIdleTime"); }
    public void setMaxIdleTime(long seconds) { throw unused("setMaxIdleTime"); }
    public void setMaxIdleTime(String duration) { throw unused("setMaxIdleTime"); }
    public long getMaxIdleTime() { throw unused("getMaxIdleTime"); }
    public long getCurrentIdleTime() { throw unused("getCurrentIdleTime"); }
    public Element[] getInputHeaders() { throw unused("getInputHeaders"); }
    public void setUnderstoodInputHeaders(boolean understood) { throw unused("setUnderstoodInputHeaders"); }
    public boolean getUnderstoodInputHeaders() { throw unused("getUnderstoodInputHeaders"); }
    public void setOutputHeaders(Element[] headers) { throw unused("setOutputHeaders"); }
    public ServiceHandle getService() { throw unused("getService"); }
    public Logger getLogger(String name) { throw unused("getLogger"); }
    public Protocol getProtocol() { throw unused("getProtocol"); }
    public MessageContext getMessageContext() { throw unused("getMessageContext"); }

    /**
     * The live container with this identity when there is one; otherwise this copy, detached from
     * any service object.
     */
    private Object readResolve() {
        Container live = ContainerFactory.find(serviceUri, conversationId);
        if (live != null) {
            return live;
        }
        listeners = new ArrayList<ContainerListener>();
        properties = new HashMap<String, Object>();
        return this;
    }

    private interface Work {
        Object run() throws Exception;
    }
}
