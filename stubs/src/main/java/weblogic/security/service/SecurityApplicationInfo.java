// Stand-in for the application server's security view of a deployed component.
package weblogic.security.service;

import weblogic.security.spi.ApplicationInfo;

public interface SecurityApplicationInfo extends ApplicationInfo
{
}
