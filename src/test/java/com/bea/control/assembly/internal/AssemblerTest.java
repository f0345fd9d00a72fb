package com.bea.control.assembly.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bea.control.validation.ControlCallbackInPageflowChecker;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javax.tools.ToolProvider;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.apache.beehive.controls.api.assembly.ControlAssemblyException;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Assembles an exploded application made at test time: fixture controls compiled against the test
 * class path, client manifests written as properties, descriptors read back with XPath.
 */
public class AssemblerTest
{
  /**
   * The factories reach the assembler only as class-name strings, so a renamed runtime class shows
   * up as an assembly failure, not as a compile error.
   */
  private static final String CTX = "org.apache.beehive.controls.runtime.assembly.";
  private static final String APP = CTX + "AppAssemblyContext$Factory";
  private static final String WEB = CTX + "WebAppAssemblyContext$Factory";
  private static final String EJB = CTX + "EJBAssemblyContext$Factory";
  /**
   * Prepended to every fixture, so all fixtures share package app and these imports.
   */
  private static final String HEAD = "package app;\n"
      + "import com.bea.control.annotations.*;\n"
      + "import org.apache.beehive.controls.system.jms.JMSControl;\n"
      + "import org.apache.beehive.controls.system.jdbc.JdbcControl;\n";

  /**
   * Each key becomes src/app/<key>.java, so a public type must have its key's name. Impls holds
   * only non-public classes, so its key is free. AutoQueue leaves sendType unset, and the Auto
   * failure test depends on that default. ScopedFactory's send name and ScopedQueue's factory name
   * lack java:comp/env, so they should get no reference.
   */
  private static final Map<String, String> FIXTURES = Map.of(
      "OrderQueue", "@VendorResourceRef(\"jms.OrdersCF\") @VendorResourceEnvRef(\"OrdersModule#OrdersQueue\")\n"
          + "@JMSControl.Destination(sendType = JMSControl.DestinationType.Queue,\n"
          + "  sendJndiName = \"java:comp/env/jms/Orders\", jndiConnectionFactory = \"java:comp/env/jms/OrdersCF\")\n"
          + "public interface OrderQueue extends JMSControl {}\n",
      "EventTopic", "@VendorResourceEnvRef(\"jms.Events\")\n"
          + "@JMSControl.Destination(sendType = JMSControl.DestinationType.Topic, sendJndiName = \"java:comp/env/jms/Events\")\n"
          + "public interface EventTopic extends JMSControl {}\n",
      "AutoQueue", "@VendorResourceEnvRef(\"jms.Auto\") @JMSControl.Destination(sendJndiName = \"java:comp/env/jms/Auto\")\n"
          + "public interface AutoQueue extends JMSControl {}\n",
      "OrderDb", "@VendorResourceRef(\"OrdersDS\") @JdbcControl.ConnectionDataSource(jndiName = \"java:comp/env/jdbc/Orders\")\n"
          + "public interface OrderDb extends JdbcControl {}\n",
      "ScopedFactory", "@VendorResourceRef(\"jms.CF\") @VendorResourceEnvRef(\"jms.Plain\")\n"
          + "@JMSControl.Destination(sendJndiName = \"jms/Plain\", jndiConnectionFactory = \"java:comp/env/jms/CF\")\n"
          + "public interface ScopedFactory extends JMSControl {}\nclass ScopedFactoryImpl implements ScopedFactory {}\n",
      "ScopedQueue", "@VendorResourceRef(\"jms.PlainCF\") @VendorResourceEnvRef(\"jms.Queue\")\n"
          + "@JMSControl.Destination(sendType = JMSControl.DestinationType.Queue, sendJndiName = \"java:comp/env/jms/Queue\",\n"
          + "  jndiConnectionFactory = \"jms/PlainCF\")\n"
          + "public interface ScopedQueue extends JMSControl {}\nclass ScopedQueueImpl implements ScopedQueue {}\n",
      "Buffered", "public interface Buffered { @MessageBuffer void send(String s); }\n",
      "Impls", "class OrderQueueImpl implements OrderQueue {}\nclass EventTopicImpl implements EventTopic {}\n"
          + "class AutoQueueImpl implements AutoQueue {}\nclass OrderDbImpl implements OrderDb {}\n"
          + "class BufferedImpl implements Buffered { com.bea.control.TimerControl timer; public void send(String s) {} }\n"
          + "class Flow extends org.apache.beehive.netui.pageflow.PageFlowController {\n"
          + "  @org.apache.beehive.controls.api.events.EventHandler(field = \"queue\", eventSet = Object.class,"
          + " eventName = \"onMessage\") public void onMessage() {}\n}\n");

  /**
   * The compiled classes are shared by every test. Apps and generated output go in the per-test
   * folder below.
   */
  @ClassRule
  public static TemporaryFolder shared = new TemporaryFolder();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static File classes;

  /**
   * Compiles the fixtures; BufferedImpl, a timer control client, has a nested client manifest, and
   * the client Flow is a page flow.
   */
  @BeforeClass
  public static void compileFixtures() throws Exception
  {
    // Compiled against the test class path, so the control annotations and the JMS and JDBC bases
    // resolve.
    classes = shared.newFolder("classes");
    List<String> args = new ArrayList<String>(Arrays.asList(
        "-d", classes.getPath(), "-cp", System.getProperty("java.class.path")));
    for (Map.Entry<String, String> e : FIXTURES.entrySet())
    {
      args.add(write(shared.getRoot(), "src/app/" + e.getKey() + ".java", HEAD + e.getValue()).getPath());
    }
    // A stub of the page flow base class, compiled into the same output, lets Flow compile without
    // the page flow runtime.
    args.add(write(shared.getRoot(), "src/PageFlowController.java",
        "package org.apache.beehive.netui.pageflow;\npublic class PageFlowController {}\n").getPath());
    // javac returns 0 only when every source compiled.
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    // Written beside the classes after compiling, for BufferedImpl's TimerControl field. The first
    // test expects this to add weblogic-timer-control.jar.
    write(classes, "app/BufferedImpl.controls.properties",
        ".client.name=app.BufferedImpl\ncom.bea.control.TimerControl=com.bea.control.timer.EjbTimerControlImpl\n");
  }

  private static File write(File dir, String path, String text) throws Exception
  {
    File f = new File(dir, path);
    // Parent directories are created so that nested paths like META-INF/jms can be written
    // directly.
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), text);
    return f;
  }

  /**
   * This is an exploded application with web module "web" and EJB module "ejb". Sessions A and B
   * check that every bean gets the references. tmp.newFolder fails on an existing name, so this
   * runs once per test unless "app" is renamed away.
   */
  private File app(boolean libraryRef) throws Exception
  {
    File app = tmp.newFolder("app");
    // Only the standard descriptors carry the javaee namespace. The parser in xpath() is not
    // namespace aware, so plain element names still match.
    String ee = " xmlns=\"http://java.sun.com/xml/ns/javaee\"";
    write(app, "META-INF/application.xml", "<application" + ee + "><display-name>orders</display-name>"
        + "<module><web><web-uri>web</web-uri><context-root>orders</context-root></web></module>"
        + "<module><ejb>ejb</ejb></module></application>");
    // With the library reference, the test expects application.xml to stay untouched.
    write(app, "META-INF/weblogic-application.xml", "<weblogic-application>" + (libraryRef
        ? "<library-ref><library-name>weblogic-controls-1.0</library-name></library-ref>" : "")
        + "</weblogic-application>");
    write(app, "web/WEB-INF/web.xml", "<web-app" + ee + "><display-name>orders</display-name></web-app>");
    write(app, "web/WEB-INF/weblogic.xml", "<weblogic-web-app><context-root>orders</context-root></weblogic-web-app>");
    write(app, "ejb/META-INF/ejb-jar.xml", "<ejb-jar" + ee + "><enterprise-beans><session><ejb-name>A</ejb-name>"
        + "</session><session><ejb-name>B</ejb-name></session></enterprise-beans></ejb-jar>");
    write(app, "ejb/META-INF/weblogic-ejb-jar.xml", "<weblogic-ejb-jar><weblogic-enterprise-bean><ejb-name>A"
        + "</ejb-name></weblogic-enterprise-bean><weblogic-enterprise-bean><ejb-name>B</ejb-name>"
        + "</weblogic-enterprise-bean></weblogic-ejb-jar>");
    return app;
  }

  /** Assembles the module with a client manifest naming the given fixture controls. */
  private void assemble(File app, String module, List<String> controls, String... factories) throws Exception
  {
    Properties manifest = new Properties();
    manifest.setProperty(".client.name", "app.Flow");
    for (String c : controls)
    {
      // Each control maps to its fixture implementation, e.g. app.OrderDb=app.OrderDbImpl, so
      // every listed control needs an <name>Impl class.
      manifest.setProperty("app." + c, "app." + c + "Impl");
    }
    // The file has a fixed name and is overwritten on each call, which allows a second assembly of
    // the same app.
    File file = new File(tmp.getRoot(), "client.properties");
    try (OutputStream out = new FileOutputStream(file))
    {
      manifest.store(out, null);
    }
    new Assembler().assemble(app, new File(app, module), module, new File(tmp.getRoot(), "gen"),
        Arrays.asList(factories), List.of(file), List.of(classes.getPath()));
  }

  /** The value of a function, else the texts of the matching nodes joined with commas. */
  private static String xpath(File app, String descriptor, String expr) throws Exception
  {
    // Each call parses the file again, so it sees what is on disk now.
    XPath xpath = XPathFactory.newInstance().newXPath();
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(app, descriptor));
    // A path expression starts with "/" (this includes "//"). Anything else, such as count(...),
    // is evaluated as a string. A path with no match gives "".
    if (!expr.startsWith("/"))
    {
      return xpath.evaluate(expr, doc);
    }
    NodeList nodes = (NodeList) xpath.evaluate(expr, doc, XPathConstants.NODESET);
    StringBuilder text = new StringBuilder();
    for (int i = 0; i < nodes.getLength(); i++)
    {
      text.append(i == 0 ? "" : ",").append(nodes.item(i).getTextContent());
    }
    return text.toString();
  }

  /** Exactly these entries of the element, each given as its children's texts, the first being its name. */
  private static void assertEntries(File app, String descriptor, String element, String... entries) throws Exception
  {
    for (String entry : entries)
    {
      // The first comma field is the entry's name, matched against its element's first child. All
      // children's texts must then equal the entry, e.g.
      // "jdbc/Orders,javax.sql.DataSource,Container". Names must not contain commas.
      assertEquals(entry, xpath(app, descriptor, "//" + element + "[*[1]='" + entry.split(",")[0] + "']/*"));
    }
    // The count rules out entries that were not listed.
    assertEquals(String.valueOf(entries.length), xpath(app, descriptor, "count(//" + element + ")"));
  }

  private static Map<Path, String> files(File app) throws Exception
  {
    // A TreeMap is keyed by path, so the comparison of two runs ignores walk order and compares
    // exact file texts.
    Map<Path, String> files = new TreeMap<Path, String>();
    try (Stream<Path> paths = Files.walk(app.toPath()))
    {
      // The method reference is cast to Iterable so that for-each can walk the stream.
      for (Path p : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator)
      {
        files.put(p, Files.readString(p));
      }
    }
    return files;
  }

  /**
   * A JMS control, a JDBC control and a message-buffered control.
   */
  private static final List<String> ALL = List.of("OrderQueue", "OrderDb", "Buffered");

  @Test
  public void assemblyAddsTheTimerAndMessageBufferModulesAndWarnsAboutPageFlowHandlers() throws Exception
  {
    File app = app(false);
    List<String> warnings = new ArrayList<String>();
    Logger log = Logger.getLogger(ControlCallbackInPageflowChecker.class.getName());
    // The handler collects the checker's records as level plus raw message. It is removed in
    // finally because the logger is shared across the JVM by name.
    Handler handler = new Handler()
    {
      public void publish(LogRecord r) { warnings.add(r.getLevel() + " " + r.getMessage()); }
      public void flush() {}
      public void close() {}
    };
    log.addHandler(handler);
    try
    {
      assemble(app, "web", ALL, APP, WEB);
    }
    finally
    {
      log.removeHandler(handler);
    }

    assertEquals(List.of("WARNING Page flow app.Flow handles the control event queue.onMessage in method onMessage;"
        + " control callbacks are not delivered to page flows."), warnings);

    // The existing ejb module comes first, then the two modules assembly added.
    assertEquals("ejb,weblogic-messagebuffer-mdb.jar,weblogic-timer-control.jar",
        xpath(app, "META-INF/application.xml", "/application/module/ejb"));
    assertEquals("WlwRuntimeAppScopedJMS,META-INF/jms/wlwRuntime-jms.xml,JMS",
        xpath(app, "META-INF/weblogic-application.xml", "/weblogic-application/module/*"));
    assertEquals("MSG_BUFFER_QUEUE", xpath(app, "META-INF/jms/wlwRuntime-jms.xml", "/jms-module/queue/@name"));
  }

  @Test
  public void webModuleGetsTypedReferencesAndASecondRunChangesNothing() throws Exception
  {
    File app = app(false);
    assemble(app, "web", ALL, APP, WEB);
    Map<Path, String> first = files(app);

    String web = "web/WEB-INF/web.xml";
    String wl = "web/WEB-INF/weblogic.xml";
    assertEquals("orders,orders", xpath(app, web, "/web-app/display-name") + "," + xpath(app, wl, "//context-root"));
    // The QCF and MessageBufferQueue entries come from Buffered. A java:comp/env/jms/OrdersCF name
    // becomes jms/OrdersCF, and a Queue send type becomes javax.jms.Queue.
    assertEntries(app, web, "resource-ref", "jms/com.bea.wlw.QCF,javax.jms.ConnectionFactory,Container",
        "jms/OrdersCF,javax.jms.ConnectionFactory,Container", "jdbc/Orders,javax.sql.DataSource,Container");
    assertEntries(app, web, "resource-env-ref", "jms/com.bea.wlw.MessageBufferQueue,javax.jms.Queue",
        "jms/Orders,javax.jms.Queue");
    assertEntries(app, wl, "resource-description", "jms/com.bea.wlw.QCF,weblogic.jms.XAConnectionFactory",
        "jms/OrdersCF,jms.OrdersCF", "jdbc/Orders,OrdersDS");
    assertEntries(app, wl, "resource-env-description",
        "jms/com.bea.wlw.MessageBufferQueue,WlwRuntimeAppScopedJMS#MSG_BUFFER_QUEUE", "jms/Orders,OrdersModule#OrdersQueue");
    // A module#name vendor name becomes a resource-link, any other a jndi-name.
    assertEquals("WlwRuntimeAppScopedJMS#MSG_BUFFER_QUEUE,OrdersModule#OrdersQueue|3",
        xpath(app, wl, "//resource-env-description/resource-link") + "|"
        + xpath(app, wl, "count(//resource-description/jndi-name)"));

    // The second assembly must leave every file byte for byte as the first did.
    assemble(app, "web", ALL, APP, WEB);
    assertEquals(first, files(app));
  }

  @Test
  public void withTheControlsLibraryReferencedApplicationXmlIsLeftAsItWas() throws Exception
  {
    File app = app(true);
    String before = Files.readString(new File(app, "META-INF/application.xml").toPath());

    assemble(app, "web", ALL, APP, WEB);

    assertEquals(before, Files.readString(new File(app, "META-INF/application.xml").toPath()));
    // The library reference is kept, and the JMS module is still added to
    // weblogic-application.xml.
    assertEquals("weblogic-controls-1.0|WlwRuntimeAppScopedJMS", xpath(app, "META-INF/weblogic-application.xml",
        "//library-name") + "|" + xpath(app, "META-INF/weblogic-application.xml", "//module/name"));
  }

  @Test
  public void anEjbModulesSessionBeansAndEnterpriseBeansGetTheReferences() throws Exception
  {
    File app = app(false);

    // Only the EJB module is assembled, so web.xml must stay without references.
    assemble(app, "ejb", List.of("OrderDb", "EventTopic"), APP, EJB);

    String ejb = "ejb/META-INF/ejb-jar.xml";
    String wl = "ejb/META-INF/weblogic-ejb-jar.xml";
    for (String bean : List.of("A", "B"))
    {
      assertEquals("jdbc/Orders,javax.sql.DataSource,Container",
          xpath(app, ejb, "//session[ejb-name='" + bean + "']/resource-ref/*"));
      // A Topic send type becomes javax.jms.Topic.
      assertEquals("jms/Events,javax.jms.Topic", xpath(app, ejb, "//session[ejb-name='" + bean + "']/resource-env-ref/*"));
      assertEquals("jdbc/Orders,OrdersDS",
          xpath(app, wl, "//weblogic-enterprise-bean[ejb-name='" + bean + "']/resource-description/*"));
      assertEquals("jms/Events,jms.Events",
          xpath(app, wl, "//weblogic-enterprise-bean[ejb-name='" + bean + "']/resource-env-description/*"));
    }
    assertEquals("", xpath(app, "web/WEB-INF/web.xml", "//resource-ref"));
  }

  @Test
  public void aJmsControlWithSendTypeAutoAndAVendorEnvRefFailsAssembly() throws Exception
  {
    File app = app(false);

    Throwable e = assertThrows(ControlAssemblyException.class,
        () -> assemble(app, "web", List.of("AutoQueue"), APP, WEB));

    // The test unwraps to the root cause, which must itself be the assembly exception carrying the
    // Auto message.
    while (e.getCause() != null)
    {
      e = e.getCause();
    }
    assertTrue(e.getMessage(), e instanceof ControlAssemblyException && e.getMessage().contains("Auto is not allowed"));
    // The failed assembly must leave web.xml without the environment reference.
    assertEquals("", xpath(app, "web/WEB-INF/web.xml", "//resource-env-ref"));
  }

  @Test
  public void aJmsControlGetsAReferenceOnlyForEachComponentScopedName() throws Exception
  {
    File app = app(false);

    // Each fixture has one java:comp/env name and one plain name. Only the scoped one gets a
    // reference, so jms.Plain and jms.PlainCF must not appear.
    assemble(app, "web", List.of("ScopedFactory", "ScopedQueue"), WEB);

    assertEntries(app, "web/WEB-INF/web.xml", "resource-ref", "jms/CF,javax.jms.ConnectionFactory,Container");
    assertEntries(app, "web/WEB-INF/web.xml", "resource-env-ref", "jms/Queue,javax.jms.Queue");
    assertEntries(app, "web/WEB-INF/weblogic.xml", "resource-description", "jms/CF,jms.CF");
    assertEntries(app, "web/WEB-INF/weblogic.xml", "resource-env-description", "jms/Queue,jms.Queue");
  }

  @Test
  public void aBufferedControlWithAMissingDescriptorFailsNamingThatFile() throws Exception
  {
    File app = app(false);
    File missing = new File(app, "META-INF/weblogic-application.xml");
    assertTrue(missing.delete());

    Throwable e = assertThrows(ControlAssemblyException.class, () -> assemble(app, "web", List.of("Buffered"), APP, WEB));

    // The test walks down to the exception whose cause is the IOException. That exception's
    // message names the missing file.
    while (!(e.getCause() instanceof java.io.IOException))
    {
      e = e.getCause();
    }
    assertEquals(com.bea.wlw.util.internal.ControlResources.getString("assembly_unable_to_read_descriptor",
        missing.getAbsolutePath()), e.getMessage());
  }

  @Test
  public void aClientOfAControlExtensionGetsTheMessageBufferReferencesOfItsBasesBufferedEvent() throws Exception
  {
    // Compiled into the shared classes folder, beside the other fixtures.
    File src = write(shared.getRoot(), "src/app/Courier.java", HEAD
        + "public interface Courier { @org.apache.beehive.controls.api.events.EventSet interface Events {"
        + " @MessageBuffer void onArrival(); } }\n"
        + "@org.apache.beehive.controls.api.bean.ControlExtension interface ExpressCourier extends Courier {}\n"
        + "class CourierImpl implements Courier {}\n"
        + "class ExpressCourierImpl implements ExpressCourier {}\n");
    assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
        "-d", classes.getPath(), "-cp", System.getProperty("java.class.path"), src.getPath()));
    List<String> refs = new ArrayList<String>();
    // ExpressCourier declares no buffered event of its own. Its client must still get the
    // references from Courier's event.
    for (String control : List.of("Courier", "ExpressCourier"))
    {
      File app = app(false);
      assemble(app, "web", List.of(control), APP, WEB);
      refs.add(xpath(app, "web/WEB-INF/web.xml", "//resource-ref/*") + "|"
          + xpath(app, "web/WEB-INF/web.xml", "//resource-env-ref/*"));
      // The rename frees the name "app" for the next iteration's newFolder.
      assertTrue(app.renameTo(new File(tmp.getRoot(), control)));
    }
    String buffer = "jms/com.bea.wlw.QCF,javax.jms.ConnectionFactory,Container|"
        + "jms/com.bea.wlw.MessageBufferQueue,javax.jms.Queue";
    assertEquals(List.of(buffer, buffer), refs);
  }
}
