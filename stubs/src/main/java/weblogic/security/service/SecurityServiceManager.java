// Stand-in for the application server's security service manager.
package weblogic.security.service;

import java.util.ArrayDeque;
import java.util.Deque;

import weblogic.security.WLSPrincipals;
import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * Keeps a stack of subjects per thread and hands out the services of the in-memory realm. Every
 * call must present the kernel identity from PrivilegedActions.getKernelIdentityAction().
 */
public final class SecurityServiceManager
{
    static final AuthenticatedSubject KERNEL_ID = new AuthenticatedSubject("<kernel>");

    private static final AuthenticatedSubject ANONYMOUS =
        new AuthenticatedSubject(WLSPrincipals.getAnonymousUserPrincipal().getName());

    private static final ThreadLocal<Deque<AuthenticatedSubject>> SUBJECTS =
        ThreadLocal.withInitial(ArrayDeque::new);

    private static final PrincipalAuthenticator AUTHENTICATOR = new PrincipalAuthenticator();
    private static final AuthorizationManager AUTHORIZER = new AuthorizationManager();

    private SecurityServiceManager()
    {
    }

    /**
     * The subject stays current on this thread until the matching popSubject.
     */
    public static void pushSubject(AuthenticatedSubject kernelId, AuthenticatedSubject subject)
    {
        checkKernel(kernelId);
        SUBJECTS.get().push(subject);
    }

    public static void popSubject(AuthenticatedSubject kernelId)
    {
        checkKernel(kernelId);
        SUBJECTS.get().pop();
    }

    /**
     * The last subject pushed on this thread, or the anonymous subject when none is.
     */
    public static AuthenticatedSubject getCurrentSubject(AuthenticatedSubject kernelId)
    {
        checkKernel(kernelId);
        Deque<AuthenticatedSubject> subjects = SUBJECTS.get();
        return subjects.isEmpty() ? ANONYMOUS : subjects.peek();
    }

    /**
     * There is one realm, the in-memory one, whatever realm name is given.
     */
    public static SecurityService getSecurityService(AuthenticatedSubject kernelId, String realm,
                                                     SecurityService.ServiceType type)
    {
        checkKernel(kernelId);
        return (type == SecurityService.ServiceType.AUTHENTICATION) ? AUTHENTICATOR : AUTHORIZER;
    }

    private static void checkKernel(AuthenticatedSubject kernelId)
    {
        if (kernelId != KERNEL_ID) throw new SecurityException("Caller is not the kernel identity");
    }
}
