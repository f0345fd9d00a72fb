package com.bea.wlw.runtime.interceptors.security;

import static example.SecurityExample.notice;
import static org.junit.Assert.*;

import java.io.File;
import java.security.AccessController;

import org.junit.BeforeClass;
import org.junit.Test;

import com.bea.control.annotations.Security;
import com.bea.wlw.runtime.interceptors.InterceptedBean;
import com.bea.wlw.util.internal.ControlResources;

import example.ExampleServer;
import example.Greeter;
import example.HelloService;
import example.SecurityExample;
import weblogic.application.ApplicationAccess;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.AuthorizationManager;
import weblogic.security.service.AuthorizationManagerDeployHandle;
import weblogic.security.service.ControlResource;
import weblogic.security.service.InMemoryRealm;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityApplicationInfoImpl;
import weblogic.security.service.SecurityService;
import weblogic.security.service.SecurityServiceManager;
import weblogic.security.spi.ApplicationInfo;

public class SecurityInterceptorTest
{
    /**
     * Needed to push, pop and read the current subject.
     */
    private static final AuthenticatedSubject KERNEL = AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

    @BeforeClass
    public static void deploy()
    {
        ExampleServer.deploy(new File("example/app"));
    }

    @Test
    public void methodRolesAndRunAsThroughTheWebService() throws Exception
    {
        // Each answer is the subject the method ran as, then the caller's after it returns.
        assertEquals("admin only, then alice", SecurityExample.call("alice", "adminOnly"));
        assertEquals("SecurityException: " + ControlResources.getString("crtl_sec_method_violation", "bob", "adminOnly",
                                                                          Greeter.class.getName()),
                     SecurityExample.call("bob", "adminOnly"));
        // operator is assigned to opuser, then bob: the first principal is run as
        assertEquals("opuser, then alice", SecurityExample.call("alice", "asOperator"));
        assertEquals("bob, then alice", SecurityExample.call("alice", "asPrincipal"));
    }

    @Test
    public void externalCallbackEventsAreAuthorizedByTheHandlersOrTheFieldsRoles() throws Exception
    {
        assertEquals("admin notice 'x' reached the service", notice("alice", "onAdminNotice", "x"));
        // bob lacks the admin role, so the handler is never reached.
        assertEquals(refused("bob", "onAdminNotice"), notice("bob", "onAdminNotice", "x"));
        // the handler's role list is blank, so the field's (operator) apply
        assertEquals(refused("alice", "onOperatorNotice"), notice("alice", "onOperatorNotice", "x"));
        assertEquals("operator notice 'x' reached the service", notice("opuser", "onOperatorNotice", "x"));
    }

    /**
     * Applies to every method that does not set its own roles or run-as identity.
     */
    @Security(rolesAllowed = "admin", runAs = "operator")
    public interface Vault
    {
        void open();

        @Security(rolesAllowed = "operator", runAsPrincipal = "alice")
        void audit();

        /**
         * A role list of only a space.
         */
        @Security(rolesAllowed = " ")
        void blank();

        /**
         * Sets no roles, so the interface's admin rule applies; nobody cannot be authenticated.
         */
        @Security(runAsPrincipal = "nobody")
        void impersonate();
    }

    @Test
    public void interfaceAndMethodRules() throws Exception
    {
        InterceptedBean bean = new InterceptedBean(Vault.class);
        // alice holds admin; the operator role runs as opuser.
        assertEquals("opuser, then alice", as("alice", bean, "open"));
        assertEquals(violation("bob", "open"), as("bob", bean, "open"));
        // method roles and runAsPrincipal override the interface's roles and runAs
        assertEquals("alice, then opuser", as("opuser", bean, "audit"));
        assertEquals(violation("alice", "audit"), as("alice", bean, "audit"));
        // a blank method role list leaves the interface's in force
        assertEquals(violation("bob", "blank"), as("bob", bean, "blank"));
        assertEquals("opuser, then alice", as("alice", bean, "blank"));
        // An admin caller is still refused when the run-as principal cannot be authenticated.
        assertEquals(ControlResources.getString("crtl_sec_cannot_authenticate", "nobody"), as("alice", bean, "impersonate"));

        // policies are deployed once per control: a policy replaced afterwards stays in force
        AuthorizationManager mgr = (AuthorizationManager)
            SecurityServiceManager.getSecurityService(KERNEL, "weblogicDEFAULT", SecurityService.ServiceType.AUTHORIZE);
        AuthorizationManagerDeployHandle handle = mgr.startDeployPolicies(
            new SecurityApplicationInfoImpl(null, ApplicationInfo.ComponentType.CONTROL_RESOURCE, "test"));
        // An empty role list replaces the admin rule on open, which is why bob is let in below; a
        // fresh bean of the same interface does not deploy its policy again.
        mgr.deployPolicy(handle, new ControlResource("example", Vault.class.getName(), "open", new String[0]), null);
        mgr.endDeployPolicies(handle);
        assertEquals("opuser, then bob", as("bob", new InterceptedBean(Vault.class), "open"));
    }

    /** Calls the method as the user: the subject it ran as, then the caller's after; or the refusal. */
    private static String as(String user, InterceptedBean bean, String method) throws Exception
    {
        SecurityServiceManager.pushSubject(KERNEL, InMemoryRealm.authenticate(user));
        ApplicationAccess.getApplicationAccess().setCurrentApplication("example", "hello");
        try
        {
            // The body reads the subject between preInvoke and postInvoke; the second read shows
            // the run-as identity undone.
            return bean.call(method, () -> SecurityServiceManager.getCurrentSubject(KERNEL).toString())
                + ", then " + SecurityServiceManager.getCurrentSubject(KERNEL);
        }
        catch (SecurityException e)
        {
            return e.getMessage();
        }
        finally
        {
            ApplicationAccess.getApplicationAccess().setCurrentApplication(null, null);
            SecurityServiceManager.popSubject(KERNEL);
        }
    }

    private static String violation(String user, String method)
    {
        return ControlResources.getString("crtl_sec_method_violation", user, method, Vault.class.getName());
    }

    private static String refused(String user, String event)
    {
        // Names HelloService as the service, so it fits only the example's own deployment.
        return "SecurityException: " + ControlResources.getString("crtl_sec_event_handler_violation", user, "greeter",
            Greeter.Notice.class.getCanonicalName(), event, HelloService.class.getCanonicalName());
    }

    @Test
    public void externalCallbackEventsOfAControlExtensionOrToInheritedHandlersAreAuthorizedAlike() throws Exception
    {
        // LoudHello's field holds an extension; SubHello's handlers are inherited. Both must be
        // checked as HelloService's are.
        for (Class<?> service : new Class<?>[] { LoudHello.class, SubHello.class })
        {
            String uri = LoudHello.deploy(service);
            assertEquals("admin notice 'x' reached the service", notice(uri, "alice", "onAdminNotice", "x"));
            // The operator role does not satisfy the admin-only handler.
            for (String user : new String[] { "bob", "opuser" })
                assertEquals("SecurityException: " + ControlResources.getString("crtl_sec_event_handler_violation", user,
                    "greeter", Greeter.Notice.class.getCanonicalName(), "onAdminNotice", service.getCanonicalName()),
                    notice(uri, user, "onAdminNotice", "x"));
        }
    }
}
