// Stand-in for the application server's bean of the security element of the server-specific application descriptor.
package weblogic.j2ee.descriptor.wl;

public interface SecurityBean
{
    ApplicationSecurityRoleAssignmentBean[] getSecurityRoleAssignments();
}
