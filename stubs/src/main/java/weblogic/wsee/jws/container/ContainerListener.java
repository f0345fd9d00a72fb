// Stand-in for the web-service container's listener of a service instance's life cycle.
package weblogic.wsee.jws.container;

import weblogic.wsee.message.WlMessageContext;

/**
 * Told by a {@link Container} about its service instance: creation, each request, and the end
 * of the conversation.
 */
public interface ContainerListener {
    void preInvoke(WlMessageContext context);

    void postInvoke();

    void onCreate() throws Exception;

    void onFinish(boolean timeout);

    void onException(Exception e, String methodName, Object[] arguments);

    void onAgeTimeout(long maxAge);

    void onIdleTimeout(long maxIdleTime);

    void onAsyncFailure(String methodName, Object[] arguments);
}
