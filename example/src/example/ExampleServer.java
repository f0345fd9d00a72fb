package example;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.AccessController;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import javax.naming.InitialContext;

import org.apache.beehive.controls.runtime.assembly.AppAssemblyContext;
import org.apache.beehive.controls.runtime.assembly.WebAppAssemblyContext;

import com.bea.control.assembly.internal.Assembler;
import com.bea.control.assembly.internal.DescriptorFile;
import com.bea.control.timer.ejb.TimerServiceBean;
import com.bea.control.timer.ejb.TimerServiceLocal;
import com.bea.control.timer.ejb.TimerServiceLocalHome;

import weblogic.application.ApplicationAccess;
import weblogic.controls.jws.ControlListener;
import weblogic.descriptor.EditableDescriptorManager;
import weblogic.ejb.container.internal.LocalHomeImpl;
import weblogic.j2ee.descriptor.ApplicationBean;
import weblogic.j2ee.descriptor.ModuleBean;
import weblogic.j2ee.descriptor.wl.AnnotationOverridesBean;
import weblogic.metadata.management.AnnotationOverridesFinder;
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
    /**
     * The kernel identity, fetched once under doPrivileged and passed to every pushSubject and
     * popSubject call here.
     */
    static final AuthenticatedSubject KERNEL = (AuthenticatedSubject) AccessController.doPrivileged(
        PrivilegedActions.getKernelIdentityAction());

    public static void main(String[] args) throws Exception
    {
        // Deployment reads the assembled copy, so assembly has to finish first.
        deploy(assemble(new File("example/app"), new File("target/example-app")));
        System.out.println("alice: " + request("alice", "conversation-1", "hello", "world"));
        System.out.println("bob:   " + request("bob", "conversation-2", "hello", "there"));
        TransactionExample.run();
        SecurityExample.run();
        EjbExample.run();
        ServletExample.run();
        MessageBufferExample.run();
        TimerExample.run();
        AnnotationOverridesExample.run();
    }

    /**
     * Copies the application folder and assembles the copy for the controls its web module uses,
     * as a build tool does before deployment; prints the EJB modules assembly added.
     */
    static File assemble(File source, File appRoot) throws Exception
    {
        // The walk yields the source folder itself first and every directory before its contents,
        // so each target folder exists before its files are copied in.
        for (Path from : Files.walk(source.toPath()).collect(Collectors.toList()))
        {
            Path to = appRoot.toPath().resolve(source.toPath().relativize(from).toString());
            // Directories that already exist are skipped, since copying a directory over a
            // non-empty one fails even with REPLACE_EXISTING; this lets a rerun use the same
            // target.
            if (!Files.isDirectory(to))
                Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
        }
        new Assembler().assemble(appRoot, new File(appRoot, "hello"), "hello", new File(appRoot, "generated"),
            Arrays.asList(AppAssemblyContext.Factory.class.getName(), WebAppAssemblyContext.Factory.class.getName()),
            Arrays.asList(new File("example/src/example/HelloService.controls.properties")),
            Arrays.asList(System.getProperty("java.class.path").split(File.pathSeparator)));
        // Read after assembly, so the EJB modules printed include those that assembly added to
        // application.xml.
        ApplicationBean application = DescriptorFile.loadDescriptor(new File(appRoot, "META-INF/application.xml"));
        for (ModuleBean module : application.getModules())
            if (module.getEjb() != null)
                System.out.println("assembly: added EJB module " + module.getEjb());
        return appRoot;
    }

    /** Sets up the realm and deploys the application and its web service. */
    public static void deploy(File appRoot)
    {
        // alice and bob both hold staff but only alice has admin; opuser alone holds operator, the
        // role that Greeter's run-as methods name.
        InMemoryRealm.addUser("alice", "staff");
        InMemoryRealm.addUser("bob", "staff");
        InMemoryRealm.mapRole("admin", "alice");
        InMemoryRealm.addUser("opuser", "operators");
        InMemoryRealm.mapRole("operator", "opuser");
        ApplicationAccess.getApplicationAccess().deployApplication(APP, appRoot);
        ContainerFactory.deploy(HelloService.class, HELLO_URI, "/hello", ControlListener::new);
        deployTimerService();
        publishOverrides(appRoot);
    }

    /** Publishes the annotation overrides of the module (hello/WEB-INF) and of the application (META-INF). */
    public static void publishOverrides(File appRoot)
    {
        // Either file may be missing, in which case null is passed for it.
        AnnotationOverridesFinder.setAnnotationOverrides(readOverrides(new File(appRoot, "hello/WEB-INF/annotation-overrides.xml")),
                                                         readOverrides(new File(appRoot, "META-INF/annotation-overrides.xml")));
    }

    /** Binds the timer EJB's local home under "application.home interface", as the EJB container does. */
    static void deployTimerService()
    {
        // Switched on before the InitialContext is made, so the binding lands in the in-memory
        // contexts.
        Jndi.useMemoryContexts();
        try
        {
            // rebind rather than bind, so a second deployment replaces the home; the name is e.g.
            // "example.com.bea.control.timer.ejb.TimerServiceLocalHome".
            new InitialContext().rebind(APP + "." + TimerServiceLocalHome.class.getName(), LocalHomeImpl.deploy(
                APP, TimerServiceLocalHome.class, TimerServiceLocal.class, TimerServiceBean::new));
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot deploy the timer service", e);
        }
    }

    /** The annotation overrides in the file, or null when there is no such file. */
    static AnnotationOverridesBean readOverrides(File file)
    {
        // Anything that is not a regular file, a directory included, counts as no file.
        if (!file.isFile())
            return null;
        try (InputStream in = new FileInputStream(file))
        {
            return readOverrides(in);
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    public static AnnotationOverridesBean readOverrides(InputStream in) throws Exception
    {
        return (AnnotationOverridesBean) new EditableDescriptorManager().createDescriptor(in).getRootBean();
    }

    /** Runs one operation of the web service as the user, in the conversation. */
    public static Object request(String user, String conversation, String operation, Object... args) throws Exception
    {
        // The subject and the current application are set before the call and undone in finally in
        // reverse order, even when invoke throws.
        SecurityServiceManager.pushSubject(KERNEL, InMemoryRealm.authenticate(user));
        ApplicationAccess.getApplicationAccess().setCurrentApplication(APP, "hello");
        try
        {
            // The message property example.client set here is what GreeterImpl.greet reports as
            // client.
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
