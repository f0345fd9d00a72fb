// Stand-in for the application server's principal authenticator.
package weblogic.security.service;

import javax.security.auth.login.LoginException;

import weblogic.security.acl.internal.AuthenticatedSubject;

public class PrincipalAuthenticator implements SecurityService
{
    PrincipalAuthenticator()
    {
    }

    /**
     * The subject of a user of the realm, with its groups, without a password.
     */
    public AuthenticatedSubject impersonateIdentity(String identity, ContextHandler handler)
        throws LoginException
    {
        return InMemoryRealm.authenticate(identity);
    }
}
