// Stand-in for the application server's servlet context of a web application.
package weblogic.servlet.internal;

import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * The servlet context of one web application: its application name, context path and security
 * realm, attributes and init parameters, and resources read through the class loader that was
 * the thread's context class loader when it was built.
 */
public class WebAppServletContext implements ServletContext {
    private final String applicationName;
    private final String contextPath;
    private final String securityRealmName;
    private final ClassLoader loader;
    private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
    private final Map<String, String> initParameters = new ConcurrentHashMap<String, String>();

    public WebAppServletContext(String applicationName, String contextPath, String securityRealmName) {
        this.applicationName = applicationName;
        this.contextPath = contextPath;
        this.securityRealmName = securityRealmName;
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        this.loader = context != null ? context : WebAppServletContext.class.getClassLoader();
    }

    public String getApplicationName() {
        return applicationName;
    }

    public String getSecurityRealmName() {
        return securityRealmName;
    }

    public String getContextPath() {
        return contextPath;
    }

    /**
     * Sets an init parameter unless it is already set.
     *
     * @return false when the parameter was already set
     */
    public boolean setInitParameter(String name, String value) {
        return initParameters.putIfAbsent(name, value) == null;
    }

    public String getInitParameter(String name) {
        return initParameters.get(name);
    }

    public Enumeration getInitParameterNames() {
        return Collections.enumeration(initParameters.keySet());
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    public Enumeration getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    /**
     * Setting null removes the attribute.
     */
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /**
     * @throws MalformedURLException when the path does not start with "/"
     */
    public URL getResource(String path) throws MalformedURLException {
        if (!path.startsWith("/")) {
            throw new MalformedURLException("Resource path must start with '/': " + path);
        }
        return loader.getResource(path.substring(1));
    }

    public InputStream getResourceAsStream(String path) {
        return path.startsWith("/") ? loader.getResourceAsStream(path.substring(1)) : null;
    }

    public ServletContext getContext(String uripath) {
        throw new UnsupportedOperationException("getContext");
    }

    public int getMajorVersion() {
        throw new UnsupportedOperationException("getMajorVersion");
    }

    public int getMinorVersion() {
        throw new UnsupportedOperationException("getMinorVersion");
    }

    public String getMimeType(String file) {
        throw new UnsupportedOperationException("getMimeType");
    }

    public Set getResourcePaths(String path) {
        throw new UnsupportedOperationException("getResourcePaths");
    }

    public RequestDispatcher getRequestDispatcher(String path) {
        throw new UnsupportedOperationException("getRequestDispatcher");
    }

    public RequestDispatcher getNamedDispatcher(String name) {
        throw new UnsupportedOperationException("getNamedDispatcher");
    }

    public Servlet getServlet(String name) {
        throw new UnsupportedOperationException("getServlet");
    }

    public Enumeration getServlets() {
        throw new UnsupportedOperationException("getServlets");
    }

    public Enumeration getServletNames() {
        throw new UnsupportedOperationException("getServletNames");
    }

    public void log(String msg) {
        throw new UnsupportedOperationException("log");
    }

    public void log(Exception exception, String msg) {
        throw new UnsupportedOperationException("log");
    }

    public void log(String message, Throwable throwable) {
        throw new UnsupportedOperationException("log");
    }

    public String getRealPath(String path) {
        throw new UnsupportedOperationException("getRealPath");
    }

    public String getServerInfo() {
        throw new UnsupportedOperationException("getServerInfo");
    }

    public String getServletContextName() {
        throw new UnsupportedOperationException("getServletContextName");
    }
}
