package com.bea.wlw.runtime.core.apt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.SimpleJavaFileObject;
import javax.tools.ToolProvider;

import org.junit.Test;

/**
 * Compiles control sources with javac running the apt stand-in, which runs the processors of
 * ControlAnnotationProcessorFactory, and checks the errors they report.
 */
public class AnnotationCheckTest
{
  /**
   * Prepended to every source. error() adds the same lines, so expected line numbers agree with
   * javac's.
   */
  private static final String IMPORTS = "package app;\n"
      + "import com.bea.control.TimerControl;\n"
      + "import com.bea.control.annotations.*;\n"
      + "import org.apache.beehive.controls.api.bean.ControlExtension;\n"
      + "import org.apache.beehive.controls.api.bean.ControlInterface;\n"
      + "import org.apache.beehive.controls.api.events.EventSet;\n"
      + "import org.apache.beehive.controls.system.jdbc.JdbcControl;\n"
      + "import org.apache.beehive.controls.system.jms.JMSControl;\n";

  /**
   * These are bundle base packages; error() appends ".strings".
   */
  private static final String TXN = "com.bea.wlw.runtime.interceptors.txn.apt";
  private static final String MB = "com.bea.wlw.runtime.messagebuffer.apt";
  private static final String TIMER = "com.bea.wlw.runtime.timer.apt";
  private static final String VENDOR = "com.bea.wlw.runtime.vendorresource";

  /**
   * These must compile with no diagnostic at all, not even a warning, and they serve as the base
   * for the failing case.
   */
  private static final Map<String, String> CORRECT = Map.of(
      "Orders", "@ControlInterface\n"
          + "public interface Orders {\n"
          + "  @TransactionAttribute(TransactionAttributeType.REQUIRES_NEW)\n"
          + "  void place(String id);\n"
          + "  @MessageBuffer(retryCount = 3, retryDelay = \"30 seconds\")\n"
          + "  void placeLater(String id);\n"
          + "  @Security(rolesAllowed = \"clerk\")\n"
          + "  void cancel(String id);\n"
          + "}\n",
      "Reminder", "public class Reminder {\n"
          + "  @TimerControl.TimerSettings(timeout = \"30 seconds\", repeatsEvery = \"PT1H\")\n"
          + "  TimerControl timer;\n"
          + "}\n",
      "OrderQueue", "@ControlExtension\n"
          + "@JMSControl.Destination(sendType = JMSControl.DestinationType.Queue,\n"
          + "    sendJndiName = \"java:comp/env/jms/orders\", jndiConnectionFactory = \"java:comp/env/jms/cf\")\n"
          + "@VendorResourceRef(\"orders.cf\")\n"
          + "@VendorResourceEnvRef(\"orders.queue\")\n"
          + "public interface OrderQueue extends JMSControl {}\n",
      "OrderDb", "@ControlExtension\n"
          + "@JdbcControl.ConnectionDataSource(jndiName = \"java:comp/env/jdbc/orders\")\n"
          + "@VendorResourceRef(\"orders.ds\")\n"
          + "public interface OrderDb extends JdbcControl {}\n");

  @Test
  public void misuseFailsTheCompileWithTheMessageAtTheElementAndCorrectUsesPass()
  {
    Result ok = compile(CORRECT);
    assertTrue(ok.diagnostics.toString(), ok.success);
    assertEquals(Collections.emptyList(), ok.diagnostics);

    // The map is copied because Map.of is immutable.
    Map<String, String> sources = new java.util.HashMap<String, String>(CORRECT);
    sources.put("Shipping", "@ControlInterface\n"
        + "public interface Shipping {\n"
        + "  @MessageBuffer\n"
        + "  String ship(String id);\n"
        + "}\n");
    Result bad = compile(sources);
    assertFalse(bad.success);
    // Exactly one error: the correct sources add none.
    assertErrors(bad, error(sources, "Shipping", "String ship", MB, "messagebuffer.method.return.type.void"));
  }

  @Test
  public void transactionAttributeOnAMethodOfANestedInterface()
  {
    Map<String, String> sources = Map.of("Outer", "public interface Outer {\n"
        + "  @TransactionAttribute\n"
        + "  void top();\n"
        + "  interface Inner {\n"
        + "    @TransactionAttribute\n"
        + "    void nested();\n"
        + "  }\n"
        + "}\n");
    // The method of the top interface passes. Only the nested one errors.
    assertErrors(compile(sources), error(sources, "Outer", "void nested", TXN, "transaction.on.nested.method"));
  }

  @Test
  public void messageBufferRules()
  {
    Map<String, String> sources = Map.of(
        "Buffered", "@ControlInterface\n"
            + "public interface Buffered {\n"
            + "  @MessageBuffer(retryDelay = \"soon\")\n"
            + "  void later();\n"
            + "  @MessageBuffer\n"
            + "  int count();\n"
            + "  @EventSet\n"
            + "  interface Callback {\n"
            + "    @MessageBuffer\n"
            + "    void done();\n"
            + "  }\n"
            + "}\n",
        "Extended", "@ControlExtension\n"
            + "public interface Extended extends Buffered {\n"
            + "  @MessageBuffer\n"
            + "  void more();\n"
            + "}\n",
        "Worker", "public class Worker {\n"
            + "  @MessageBuffer\n"
            + "  public void work() {}\n"
            + "}\n",
        "Plain", "public interface Plain {\n"
            + "  @MessageBuffer\n"
            + "  void plain();\n"
            + "}\n");
    // Extended's method in a control extension and the event in the event set pass. Worker breaks
    // two rules, and Plain, lacking @ControlInterface, breaks one.
    assertErrors(compile(sources),
        error(sources, "Buffered", "void later", MB, "messagebuffer.invalid.retry.delay.value"),
        error(sources, "Buffered", "int count", MB, "messagebuffer.method.return.type.void"),
        error(sources, "Worker", "void work", MB, "messagebuffer.not.in.interface"),
        error(sources, "Worker", "void work", MB, "messagebuffer.not.in.control.interface"),
        error(sources, "Plain", "void plain", MB, "messagebuffer.not.in.control.interface"));
  }

  @Test
  public void timerSettingsMustBeDurations()
  {
    Map<String, String> sources = Map.of("Timers", "public class Timers {\n"
        + "  @TimerControl.TimerSettings(timeout = \"x\")\n"
        + "  TimerControl badTimeout;\n"
        + "  @TimerControl.TimerSettings(repeatsEvery = \"x\")\n"
        + "  TimerControl badRepeats;\n"
        + "  @TimerControl.TimerSettings(timeout = \"5 s\", repeatsEvery = \"2 days\")\n"
        + "  TimerControl good;\n"
        + "}\n");
    // "5 s" and "2 days" are accepted durations. "x" fails for either attribute.
    assertErrors(compile(sources),
        error(sources, "Timers", "badTimeout", TIMER, "timercontrol.invalid.timersetting"),
        error(sources, "Timers", "badRepeats", TIMER, "timercontrol.invalid.timersetting"));
  }

  @Test
  public void vendorAnnotationsOnlyOnInterfacesExtendingJmsOrJdbcControl()
  {
    Map<String, String> sources = Map.of(
        "RefOnClass", "@VendorResourceRef(\"x\")\n"
            + "public class RefOnClass {}\n",
        "EnvOnClass", "@VendorResourceEnvRef(\"x\")\n"
            + "public class EnvOnClass {}\n",
        "RefOnPlain", "@VendorResourceRef(\"x\")\n"
            + "public interface RefOnPlain extends java.io.Serializable {}\n",
        "EnvOnPlain", "@VendorResourceEnvRef(\"x\")\n"
            + "public interface EnvOnPlain {}\n",
        "Base", "public interface Base extends JMSControl {}\n",
        "Indirect", "@ControlExtension\n"
            + "@JMSControl.Destination(sendType = JMSControl.DestinationType.Topic,\n"
            + "    sendJndiName = \"jms.topic\", jndiConnectionFactory = \"java:comp/env/jms/cf\")\n"
            + "@VendorResourceRef(\"cf\")\n"
            + "public interface Indirect extends Base {}\n");
    // Indirect reaches JMSControl through Base and passes. Base carries no vendor annotation.
    assertErrors(compile(sources),
        error(sources, "RefOnClass", "class RefOnClass", VENDOR, "vendor.rsc.anno.only.on.control.extensions"),
        error(sources, "EnvOnClass", "class EnvOnClass", VENDOR, "vendor.rsc.anno.only.on.control.extensions"),
        error(sources, "RefOnPlain", "interface RefOnPlain", VENDOR, "vendor.rsc.anno.not.allowed.here"),
        error(sources, "EnvOnPlain", "interface EnvOnPlain", VENDOR, "vendor.rsc.anno.not.allowed.here"));
  }

  @Test
  public void jmsVendorResourceRefRules()
  {
    Map<String, String> sources = Map.of(
        "NoRef", jms("@VendorResourceEnvRef(\"q\")", "Queue", "java:comp/env/jms/q", "java:comp/env/jms/cf", "NoRef"),
        "NoFactory", jms("@VendorResourceRef(\"cf\")", null, null, null, "NoFactory"),
        "GlobalFactory", jms("@VendorResourceRef(\"cf\")", "Queue", "jms.q", "jms.cf", "GlobalFactory"));
    // GlobalFactory's factory name lacks java:comp/env, which is the only reason for its error.
    assertErrors(compile(sources),
        error(sources, "NoRef", "interface NoRef", VENDOR, "vendor.rscref.anno.jms.compenv.with.no.rscref.anno"),
        error(sources, "NoFactory", "interface NoFactory", VENDOR, "vendor.rscref.anno.jms.with.no.jndi.connfactory"),
        error(sources, "GlobalFactory", "interface GlobalFactory", VENDOR, "vendor.rscref.anno.jms.with.no.compenv.connfactory"));
  }

  @Test
  public void jmsVendorResourceEnvRefRules()
  {
    Map<String, String> sources = Map.of(
        "NoEnv", jms("@VendorResourceRef(\"cf\")", "Queue", "java:comp/env/jms/q", "java:comp/env/jms/cf", "NoEnv"),
        "NoDest", jms("@VendorResourceEnvRef(\"q\")", null, null, null, "NoDest"),
        "GlobalDest", jms("@VendorResourceEnvRef(\"q\")", "Queue", "jms.q", "jms.cf", "GlobalDest"),
        "AutoDest", jms("@VendorResourceEnvRef(\"q\")", "Auto", "java:comp/env/jms/q", "jms.cf", "AutoDest"));
    assertErrors(compile(sources),
        error(sources, "NoEnv", "interface NoEnv", VENDOR, "vendor.rscenv.anno.jms.compenv.with.no.rscenv.anno"),
        error(sources, "NoDest", "interface NoDest", VENDOR, "vendor.rscenv.anno.jms.with.no.sendjndi"),
        error(sources, "GlobalDest", "interface GlobalDest", VENDOR, "vendor.rscenv.anno.jms.with.no.compenv.sendjndi"),
        error(sources, "AutoDest", "interface AutoDest", VENDOR, "vendor.rscenv.anno.jms.cant.use.auto.desttype"));
  }

  @Test
  public void jdbcVendorResourceRules()
  {
    Map<String, String> sources = Map.of(
        "NoRef", jdbc("@VendorResourceEnvRef(\"ds\")", "java:comp/env/jdbc/ds", "NoRef"),
        "NoSource", jdbc("@VendorResourceRef(\"ds\")", null, "NoSource"),
        "GlobalSource", jdbc("@VendorResourceRef(\"ds\")", "jdbc.ds", "GlobalSource"),
        "EnvOnJdbc", jdbc("@VendorResourceRef(\"ds\") @VendorResourceEnvRef(\"x\")", "java:comp/env/jdbc/ds", "EnvOnJdbc"));
    // NoRef breaks two rules and is listed twice.
    assertErrors(compile(sources),
        error(sources, "NoRef", "interface NoRef", VENDOR, "vendor.rscref.anno.jdbc.compenv.with.no.rscref.anno"),
        error(sources, "NoRef", "interface NoRef", VENDOR, "vendor.rscenv.anno.not.allowed.on.jdbccontrol"),
        error(sources, "NoSource", "interface NoSource", VENDOR, "vendor.rscref.anno.jdbc.with.no.datasource.jndi"),
        error(sources, "GlobalSource", "interface GlobalSource", VENDOR, "vendor.rscref.anno.jdbc.with.no.compenv.datasource.jndi"),
        error(sources, "EnvOnJdbc", "interface EnvOnJdbc", VENDOR, "vendor.rscenv.anno.not.allowed.on.jdbccontrol"));
  }

  // A JMS control extension; a null send type leaves out the Destination annotation.
  private static String jms(String vendor, String sendType, String sendJndi, String factoryJndi, String name)
  {
    String dest = sendType == null ? "" : "@JMSControl.Destination(sendType = JMSControl.DestinationType." + sendType
        + ", sendJndiName = \"" + sendJndi + "\", jndiConnectionFactory = \"" + factoryJndi + "\")\n";
    return "@ControlExtension\n" + dest + vendor + "\npublic interface " + name + " extends JMSControl {}\n";
  }

  // A JDBC control extension; a null name leaves out the ConnectionDataSource annotation.
  private static String jdbc(String vendor, String jndiName, String name)
  {
    String source = jndiName == null ? "" : "@JdbcControl.ConnectionDataSource(jndiName = \"" + jndiName + "\")\n";
    return "@ControlExtension\n" + source + vendor + "\npublic interface " + name + " extends JdbcControl {}\n";
  }

  private static final class Result
  {
    final boolean success;
    final List<String> diagnostics;

    Result(boolean success, List<String> diagnostics)
    {
      this.success = success;
      this.diagnostics = diagnostics;
    }
  }

  /**
   * Runs javac with only annotation processing over the sources (simple class name to body in
   * package app), and returns each diagnostic as "Name.java:line: message".
   */
  private static Result compile(Map<String, String> sources)
  {
    List<JavaFileObject> files = new ArrayList<JavaFileObject>();
    // The URI ends in <Name>.java so that javac accepts the public type, and the diagnostic file
    // name matches.
    for (final Map.Entry<String, String> e : sources.entrySet()) {
      files.add(new SimpleJavaFileObject(URI.create("string:///app/" + e.getKey() + ".java"), JavaFileObject.Kind.SOURCE)
      {
        @Override
        public CharSequence getCharContent(boolean ignoreEncodingErrors)
        {
          return IMPORTS + e.getValue();
        }
      });
    }
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    DiagnosticCollector<JavaFileObject> collector = new DiagnosticCollector<JavaFileObject>();
    // -proc:only produces no class files. Naming the processor stops javac from searching the
    // class path for others.
    List<String> options = Arrays.asList("-proc:only", "-processor", "com.sun.mirror.apt.AptProcessor",
        "-classpath", System.getProperty("java.class.path"));
    // call() returns false if any error was reported.
    boolean success = javac.getTask(null, null, collector, options, null, files).call();
    List<String> diagnostics = new ArrayList<String>();
    for (Diagnostic<? extends JavaFileObject> d : collector.getDiagnostics()) {
      // Only the file name after the last '/' is kept. A diagnostic without a source gets an empty
      // name.
      String file = d.getSource() == null ? "" : d.getSource().getName().substring(d.getSource().getName().lastIndexOf('/') + 1);
      // The message is taken in the default locale, as is the ResourceBundle lookup in error().
      diagnostics.add(file + ":" + d.getLineNumber() + ": " + d.getMessage(null));
    }
    return new Result(success, diagnostics);
  }

  // The expected error: the bundle's message, on the line of the source that holds marker.
  private static String error(Map<String, String> sources, String name, String marker, String bundlePackage, String id)
  {
    // The first line containing marker is used, counted from 1. A marker must first appear on the
    // element's own line. One that never appears runs past the array.
    String[] lines = (IMPORTS + sources.get(name)).split("\n");
    int line = 0;
    while (!lines[line].contains(marker)) {
      line++;
    }
    return name + ".java:" + (line + 1) + ": " + ResourceBundle.getBundle(bundlePackage + ".strings").getString(id);
  }

  private static void assertErrors(Result result, String... expected)
  {
    assertFalse(result.success);
    List<String> want = new ArrayList<String>(Arrays.asList(expected));
    List<String> got = new ArrayList<String>(result.diagnostics);
    // Both lists are sorted because processors report in no fixed order. Duplicates are kept, so a
    // repeated error must be listed each time.
    Collections.sort(want);
    Collections.sort(got);
    assertEquals(want, got);
  }

  @Test
  public void transactionAttributeOnAnEventOfAnEventSetPasses()
  {
    Map<String, String> sources = Map.of("Notifier", "@ControlInterface\n"
        + "public interface Notifier {\n"
        + "  @EventSet\n"
        + "  interface Callback {\n"
        + "    @TransactionAttribute(TransactionAttributeType.REQUIRED)\n"
        + "    void onNotice(String text);\n"
        + "  }\n"
        + "  interface Helper {\n"
        + "    @TransactionAttribute\n"
        + "    void help();\n"
        + "  }\n"
        + "}\n");
    // The event in the event set passes. Helper is a plain nested interface and errors.
    assertErrors(compile(sources), error(sources, "Notifier", "void help", TXN, "transaction.on.nested.method"));
  }
}
