// Stand-in for the application server's authenticated subject.
package weblogic.security.acl.internal;

import java.io.Serializable;
import java.security.Principal;
import java.util.Set;

import javax.security.auth.Subject;

/**
 * The principals of a logged-in identity: the user first, then its groups. Serializable, because
 * it travels with buffered requests.
 */
public class AuthenticatedSubject implements Serializable
{
    private static final long serialVersionUID = 1L;

    private final Subject subject = new Subject();

    public AuthenticatedSubject(String user, String... groups)
    {
        // The principal set keeps insertion order, so the user stays first.
        subject.getPrincipals().add(new NamedPrincipal(user));
        for (String group : groups) subject.getPrincipals().add(new NamedPrincipal(group));
        subject.setReadOnly();
    }

    public Principal getUser()
    {
        return subject.getPrincipals().iterator().next();
    }

    /**
     * The user and group principals, user first; read-only.
     */
    public Set<Principal> getPrincipals()
    {
        return subject.getPrincipals();
    }

    public boolean equals(Object obj)
    {
        return (obj instanceof AuthenticatedSubject) && subject.equals(((AuthenticatedSubject) obj).subject);
    }

    public int hashCode()
    {
        return subject.hashCode();
    }

    public String toString()
    {
        return getUser().getName();
    }

    private static final class NamedPrincipal implements Principal, Serializable
    {
        private static final long serialVersionUID = 1L;

        private final String name;

        NamedPrincipal(String name)
        {
            this.name = name;
        }

        public String getName()
        {
            return name;
        }

        public boolean equals(Object obj)
        {
            return (obj instanceof NamedPrincipal) && name.equals(((NamedPrincipal) obj).name);
        }

        public int hashCode()
        {
            return name.hashCode();
        }

        public String toString()
        {
            return name;
        }
    }
}
