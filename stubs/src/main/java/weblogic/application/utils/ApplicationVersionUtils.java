// Stand-in for the application server's application version helpers.
package weblogic.application.utils;

public final class ApplicationVersionUtils
{
    private ApplicationVersionUtils()
    {
    }

    /**
     * The name part of an application id: "app#v2" gives "app", "app" gives "app".
     */
    public static String getApplicationName(String applicationId)
    {
        if (applicationId == null) return null;
        int idx = applicationId.indexOf('#');
        return (idx < 0) ? applicationId : applicationId.substring(0, idx);
    }
}
