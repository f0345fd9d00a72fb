// Stand-in for the application server's servlet context of a web application.
package weblogic.servlet.internal;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Set;

import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;

/**
 * The servlet context of one web application: its application name, context path and security
 * realm. Members the runtime does not use throw UnsupportedOperationException.
 */
public class WebAppServletContext implements ServletContext {
    private final String applicationName;
    private final String contextPath;
    private final String securityRealmName;

    public WebAppServletContext(String applicationName, String contextPath, String securityRealmName) {
        this.applicationName = applicationName;
        this.contextPath = contextPath;
        this.securityRealmName = securityRealmName;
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

    private static UnsupportedOperationException unused(String member) {
        return new UnsupportedOperationException(member);
    }

    /**
     * A servlet container's context returns null for a missing init parameter or attribute and
     * writes log messages to its log. This stub throws instead for all of these.
     */
    public String getInitParameter(String name) { throw unused("getInitParameter"); }
    public Enumeration getInitParameterNames() { throw unused("getInitParameterNames"); }
    public Object getAttribute(String name) { throw unused("getAttribute"); }
    public Enumeration getAttributeNames() { throw unused("getAttributeNames"); }
    public void setAttribute(String name, Object value) { throw unused("setAttribute"); }
    public void removeAttribute(String name) { throw unused("removeAttribute"); }
    public URL getResource(String path) { throw unused("getResource"); }
    public InputStream getResourceAsStream(String path) { throw unused("getResourceAsStream"); }
    public ServletContext getContext(String uripath) { throw unused("getContext"); }
    public int getMajorVersion() { throw unused("getMajorVersion"); }
    public int getMinorVersion() { throw unused("getMinorVersion"); }
    public String getMimeType(String file) { throw unused("getMimeType"); }
    public Set getResourcePaths(String path) { throw unused("getResourcePaths"); }
    public RequestDispatcher getRequestDispatcher(String path) { throw unused("getRequestDispatcher"); }
    public RequestDispatcher getNamedDispatcher(String name) { throw unused("getNamedDispatcher"); }
    public Servlet getServlet(String name) { throw unused("getServlet"); }
    public Enumeration getServlets() { throw unused("getServlets"); }
    public Enumeration getServletNames() { throw unused("getServletNames"); }
    public void log(String msg) { throw unused("log"); }
    public void log(Exception exception, String msg) { throw unused("log"); }
    public void log(String message, Throwable throwable) { throw unused("log"); }
    public String getRealPath(String path) { throw unused("getRealPath"); }
    public String getServerInfo() { throw unused("getServerInfo"); }
    public String getServletContextName() { throw unused("getServletContextName"); }
}
