package example;

import java.io.File;
import java.security.AccessController;
import java.util.Collections;

import weblogic.application.ApplicationAccess;
import weblogic.controls.jws.ControlListener;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.InMemoryRealm;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityServiceManager;
import weblogic.wsee.jws.container.ContainerFactory;

/**
 * Does the application server's part for the example application: deploys it on the stand-ins,
 * then sends requests to it as two users and prints what came back.
 */
public class ExampleServer
{
    static final String APP = "example";
    public static final String HELLO_URI = "/hello/HelloService";
    static final AuthenticatedSubject KERNEL = (AuthenticatedSubject) AccessController.doPrivileged(
        PrivilegedActions.getKernelIdentityAction());

    public static void main(String[] args) throws Exception
    {
        deploy(new File("example/app"));
        System.out.println("alice: " + request("alice", "conversation-1", "hello", "world"));
        System.out.println("bob:   " + request("bob", "conversation-2", "hello", "there"));
        TransactionExample.run();
        SecurityExample.run();
        EjbExample.run();
        ServletExample.run();
        MessageBufferExample.run();
    }

    /** Sets up the realm and deploys the application and its web service. */
    public static void deploy(File appRoot)
    {
        InMemoryRealm.addUser("alice", "staff");
        InMemoryRealm.addUser("bob", "staff");
        InMemoryRealm.mapRole("admin", "alice");
        InMemoryRealm.addUser("opuser", "operators");
        InMemoryRealm.mapRole("operator", "opuser");
        ApplicationAccess.getApplicationAccess().deployApplication(APP, appRoot);
        ContainerFactory.deploy(HelloService.class, HELLO_URI, "/hello", ControlListener::new);
    }

    /** Runs one operation of the web service as the user, in the conversation. */
    public static Object request(String user, String conversation, String operation, Object... args) throws Exception
    {
        SecurityServiceManager.pushSubject(KERNEL, InMemoryRealm.authenticate(user));
        ApplicationAccess.getApplicationAccess().setCurrentApplication(APP, "hello");
        try
        {
            return ContainerFactory.getContainer(HELLO_URI, conversation)
                .invoke(operation, args, Collections.singletonMap("example.client", "example server"));
        }
        finally
        {
            ApplicationAccess.getApplicationAccess().setCurrentApplication(null, null);
            SecurityServiceManager.popSubject(KERNEL);
        }
    }
}
