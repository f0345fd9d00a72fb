// Stand-in for the application server's HTTP request and response objects.
package weblogic.servlet.internal;

import java.io.PrintWriter;
import java.io.Writer;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request and response the servlet container hands a servlet, as proxies of the servlet
 * interfaces: the members in use have code here, every other one throws
 * UnsupportedOperationException.
 */
public final class HttpServletObjects {
    private HttpServletObjects() {
    }

    /**
     * A request for the URI, made by the user (null when anonymous).
     */
    public static HttpServletRequest newRequest(final String method, final String uri, final String user) {
        return proxy(HttpServletRequest.class, (proxy, m, args) -> {
            switch (m.getName()) {
                case "getMethod":
                    return method;
                case "getRequestURI":
                    return uri;
                case "getRemoteUser":
                    return user;
                default:
                    // A container's request answers every HttpServletRequest method, and getHeader
                    // gives null for a missing header. This proxy throws
                    // UnsupportedOperationException for those.
                    return objectMethod(proxy, m, args, method + " " + uri);
            }
        });
    }

    /**
     * A response whose body is written to the writer.
     */
    public static HttpServletResponse newResponse(Writer body) {
        final PrintWriter writer = new PrintWriter(body, true);
        return proxy(HttpServletResponse.class, (proxy, m, args) ->
            m.getName().equals("getWriter") ? writer : objectMethod(proxy, m, args, "response"));
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(HttpServletObjects.class.getClassLoader(), new Class[] { type }, handler));
    }

    /**
     * equals, hashCode and toString as for the proxy's identity; anything else is unsupported.
     */
    private static Object objectMethod(Object proxy, Method method, Object[] args, String description) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return description;
            default:
                throw new UnsupportedOperationException(method.getName());
        }
    }
}
