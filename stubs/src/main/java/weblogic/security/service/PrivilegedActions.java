// Stand-in for the application server's privileged actions.
package weblogic.security.service;

import java.security.PrivilegedAction;

import weblogic.security.acl.internal.AuthenticatedSubject;

public final class PrivilegedActions
{
    private static final PrivilegedAction<AuthenticatedSubject> KERNEL_IDENTITY =
        () -> SecurityServiceManager.KERNEL_ID;

    private PrivilegedActions()
    {
    }

    /**
     * The action whose result is the kernel identity, which SecurityServiceManager requires.
     */
    public static PrivilegedAction<AuthenticatedSubject> getKernelIdentityAction()
    {
        return KERNEL_IDENTITY;
    }
}
