package com.bea.wlw.runtime.interceptors.security;

import java.io.Serializable;
import java.security.AccessController;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.apache.beehive.controls.api.events.EventHandler;

import com.bea.control.ExternalCallbackTarget;

import example.Greeter;
import example.MessageBufferExample;
import weblogic.application.ApplicationAccess;
import weblogic.controls.jws.ControlListener;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.InMemoryRealm;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;
import weblogic.wsee.jws.container.ContainerFactory;

/**
 * A web service whose greeter field holds the control extension LoudGreeter, with HelloService's
 * handlers of the admin notice and of buffered-call failures.
 */
public class LoudHello implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Obtained once; pushing and popping subjects both need the kernel identity.
     */
    private static final AuthenticatedSubject KERNEL =
        AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());

    LoudGreeter greeter;

    public void deliver(String note, int failures)
    {
        greeter.deliver(note, failures);
        // Recorded only after deliver returns; a throwing deliver leaves no entry.
        ran("deliver(" + note + ", " + failures + ") returned");
    }

    /**
     * Only the admin role may receive this event; bob and opuser are refused before the handler
     * runs.
     */
    @ExternalCallbackTarget.CallbackSecurity(rolesAllowed = "admin")
    @EventHandler(field = "greeter", eventSet = Greeter.Notice.class, eventName = "onAdminNotice")
    public String greeterOnAdminNotice(String text)
    {
        return "admin notice '" + text + "' reached the service";
    }

    @EventHandler(field = "greeter", eventSet = Greeter.Async.class, eventName = "onAsyncFailure")
    public void greeterOnAsyncFailure(String method, Object[] args)
    {
        ran("onAsyncFailure(" + method + ", " + Arrays.toString(args) + ")");
    }

    private static void ran(String what)
    {
        // Each entry is stamped with the example's clock, so tests can check the order of runs.
        MessageBufferExample.RUNS.add(new AbstractMap.SimpleEntry<String, Long>(what, MessageBufferExample.now()));
    }

    /** Deploys the service class in the example's web module at /hello/ and its simple name, which it answers. */
    public static String deploy(Class<?> service)
    {
        String uri = "/hello/" + service.getSimpleName();
        // The service answers at its own URI under the /hello context, so several classes can be
        // deployed side by side.
        ContainerFactory.deploy(service, uri, "/hello", ControlListener::new);
        return uri;
    }

    /** Runs body as the user in the example application, as the example server runs a request. */
    public static <T> T as(String user, Callable<T> body) throws Exception
    {
        // Pushed before the application is set and undone in reverse order in the finally block.
        SecurityServiceManager.pushSubject(KERNEL, InMemoryRealm.authenticate(user));
        ApplicationAccess.getApplicationAccess().setCurrentApplication("example", "hello");
        try
        {
            return body.call();
        }
        finally
        {
            // Reset even when body throws, so neither the user nor the application stays current
            // for the next caller.
            ApplicationAccess.getApplicationAccess().setCurrentApplication(null, null);
            SecurityServiceManager.popSubject(KERNEL);
        }
    }
}
