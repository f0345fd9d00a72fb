// Stand-in for the application server's bean of a security-role-assignment element of the server-specific application descriptor.
package weblogic.j2ee.descriptor.wl;

public interface ApplicationSecurityRoleAssignmentBean
{
    String getRoleName();

    String[] getPrincipalNames();
}
