// Stand-in for the application server's security realm, held in memory.
package weblogic.security.service;

import java.security.Principal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.login.LoginException;

import weblogic.security.acl.internal.AuthenticatedSubject;

/**
 * The users, their groups and the role mappings of the one realm. A subject is in a role when
 * its user or one of its groups is mapped to that role.
 */
public final class InMemoryRealm
{
    private static final Map<String, String[]> users = new HashMap<String, String[]>();
    private static final Map<String, Set<String>> roles = new HashMap<String, Set<String>>();

    private InMemoryRealm()
    {
    }

    public static synchronized void addUser(String user, String... groups)
    {
        users.put(user, groups.clone());
    }

    /**
     * Adds user or group names to a role; earlier mappings of the role are kept.
     */
    public static synchronized void mapRole(String role, String... principalNames)
    {
        Set<String> names = roles.get(role);
        if (names == null) {
            names = new HashSet<String>();
            roles.put(role, names);
        }
        for (String name : principalNames) names.add(name);
    }

    /**
     * Forgets users and role mappings. Deployed policies stay, as deployment happens once.
     */
    public static synchronized void clear()
    {
        users.clear();
        roles.clear();
    }

    /**
     * The subject of a user of the realm, with its groups.
     */
    public static synchronized AuthenticatedSubject authenticate(String user) throws LoginException
    {
        String[] groups = users.get(user);
        if (groups == null) throw new LoginException("Unknown user: " + user);
        return new AuthenticatedSubject(user, groups);
    }

    public static synchronized boolean isInRole(AuthenticatedSubject subject, String role)
    {
        Set<String> names = roles.get(role);
        if ((subject == null) || (names == null)) return false;
        for (Principal p : subject.getPrincipals()) {
            if (names.contains(p.getName())) return true;
        }
        return false;
    }
}
