// Stand-in for the application server's well-known principals.
package weblogic.security;

import java.security.Principal;

import weblogic.security.acl.internal.AuthenticatedSubject;

public final class WLSPrincipals
{
    private static final Principal ANONYMOUS = new AuthenticatedSubject("<anonymous>").getUser();

    private WLSPrincipals()
    {
    }

    /**
     * The user of a caller that has not logged in.
     */
    public static Principal getAnonymousUserPrincipal()
    {
        return ANONYMOUS;
    }
}
