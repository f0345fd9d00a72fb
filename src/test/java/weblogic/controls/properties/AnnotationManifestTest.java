package weblogic.controls.properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.bea.wlw.util.internal.ControlResources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlOptions;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weblogic.j2ee.descriptor.wlw.AnnotatedClassBean;
import weblogic.j2ee.descriptor.wlw.AnnotationDefinitionBean;
import weblogic.j2ee.descriptor.wlw.AnnotationInstanceBean;
import weblogic.j2ee.descriptor.wlw.AnnotationManifestBean;
import weblogic.j2ee.descriptor.wlw.AnnotationManifestDocument;
import weblogic.j2ee.descriptor.wlw.MemberBean;

/**
 * Generates the manifest of a classes folder compiled at test time and merges manifests from
 * folders and jars, through AnnotationManifestProcessor and the ManifestMerger command.
 */
public class AnnotationManifestTest
{
  /**
   * Path of the manifest inside a classes folder, a module folder or a jar.
   */
  private static final String MANIFEST = "META-INF/annotation-manifest.xml";

  private static final Map<String, String> FIXTURES = Map.of(
      "app/Reminder.java", "package app;\n"
          + "public class Reminder {\n"
          + "  @com.bea.control.TimerControl.TimerSettings(timeout = \"5 s\")\n"
          + "  com.bea.control.TimerControl timer;\n"
          + "  @Level(more = {Mode.SAFE, Mode.FAST}) public void run() {}\n"
          + "}\n",
      "app/Level.java", "package app;\n"
          + "@java.lang.annotation.Retention(java.lang.annotation.RetentionPolicy.RUNTIME)\n"
          + "@org.apache.beehive.controls.api.properties.PropertySet(externalConfig = true)\n"
          + "public @interface Level { Mode value() default Mode.FAST; Mode[] more() default {}; }\n",
      "app/Mode.java", "package app;\npublic enum Mode { FAST, SAFE }\n",
      "app/Secured.java", "package app;\n"
          + "@weblogic.controls.jws.WssePolicy.ServicePolicy(\"policy.xml\")\n"
          + "public class Secured {}\n",
      "app/Plain.java", "package app;\n@Deprecated public class Plain { @Deprecated int n; }\n");

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Compiles FIXTURES into a fresh classes folder against the test's own class path, so the
   * control annotations resolve.
   */
  private File compileFixtures() throws Exception
  {
    File src = tmp.newFolder("src");
    File classes = tmp.newFolder("classes");
    List<String> args = new ArrayList<String>(Arrays.asList(
        "-d", classes.getPath(), "-cp", System.getProperty("java.class.path")));
    for (Map.Entry<String, String> e : FIXTURES.entrySet())
    {
      File f = new File(src, e.getKey());
      f.getParentFile().mkdirs();
      Files.writeString(f.toPath(), e.getValue());
      args.add(f.getPath());
    }
    // Needs a JDK, since getSystemJavaCompiler returns null on a runtime without the compiler. The
    // null streams send diagnostics to the standard ones, and 0 means success.
    JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
    assertEquals(0, javac.run(null, null, null, args.toArray(new String[0])));
    return classes;
  }

  /** A manifest listing each class with its origin as component type, to show which one won. */
  private static String manifest(String version, String origin, String... classNames)
  {
    StringBuilder xml = new StringBuilder("<annotation-manifest xmlns=\"urn:controls:annotation-manifest\">"
        + "<version>" + version + "</version>");
    for (String name : classNames)
    {
      xml.append("<annotated-class><annotated-class-name>").append(name)
          .append("</annotated-class-name><component-type>").append(origin)
          .append("</component-type></annotated-class>");
    }
    return xml.append("</annotation-manifest>").toString();
  }

  private File jar(String name, String xml) throws Exception
  {
    File jar = new File(tmp.getRoot(), name);
    // Closing the stream finishes the zip before anything reads it.
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar)))
    {
      out.putNextEntry(new ZipEntry(MANIFEST));
      out.write(xml.getBytes(StandardCharsets.UTF_8));
    }
    return jar;
  }

  private File folder(String name, String xml) throws Exception
  {
    File dir = tmp.newFolder(name);
    new File(dir, "META-INF").mkdirs();
    Files.writeString(new File(dir, MANIFEST).toPath(), xml);
    return dir;
  }

  private static AnnotationManifestBean read(File dir) throws Exception
  {
    return AnnotationManifestDocument.Factory.parse(new File(dir, MANIFEST)).getAnnotationManifest();
  }

  /** Class name to component type, in manifest order. */
  private static Map<String, String> classes(AnnotationManifestBean manifest)
  {
    // LinkedHashMap keeps manifest order. Comparisons with Map.of ignore order, but the key and
    // value list comparisons below do not.
    Map<String, String> result = new LinkedHashMap<String, String>();
    for (AnnotatedClassBean c : manifest.getAnnotatedClassArray())
    {
      result.put(c.getAnnotatedClassName(), c.getComponentType());
    }
    return result;
  }

  private static AnnotatedClassBean annotatedClass(AnnotationManifestBean manifest, String name)
  {
    for (AnnotatedClassBean c : manifest.getAnnotatedClassArray())
    {
      if (c.getAnnotatedClassName().equals(name))
      {
        return c;
      }
    }
    throw new AssertionError(name + " not listed");
  }

  private static String[] values(AnnotationInstanceBean annotation, String member)
  {
    for (MemberBean m : annotation.getMemberArray())
    {
      if (m.getMemberName().equals(member))
      {
        return m.getMemberValueArray();
      }
    }
    throw new AssertionError(member + " not listed");
  }

  private interface Action
  {
    void run() throws Exception;
  }

  private static String stdout(Action action) throws Exception
  {
    PrintStream old = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush, so everything printed is in bytes before the old stream is put back.
    System.setOut(new PrintStream(bytes, true));
    try
    {
      action.run();
    }
    finally
    {
      // Restored in finally so a failing action does not leave System.out captured.
      System.setOut(old);
    }
    return bytes.toString();
  }

  @Test
  public void processWarGeneratesTheClassesManifestAndMergesItWithTheLibJars() throws Exception
  {
    File classes = compileFixtures();
    File lib = tmp.newFolder("lib");
    // The jar also lists app.Reminder, as FromJar. The merged result must keep the generated
    // "Class" entry.
    Files.move(jar("other.jar", manifest("1.0", "FromJar", "app.Reminder", "lib.Other")).toPath(),
        new File(lib, "other.jar").toPath());
    File dest = tmp.newFolder("dest");
    // The parent is the test loader, so the annotation types the fixtures use are the same classes
    // the processor sees.
    ClassLoader loader = new URLClassLoader(new URL[] {classes.toURI().toURL()},
        getClass().getClassLoader());

    AnnotationManifestProcessor.processWar(lib, null, classes, dest, loader);

    AnnotationManifestBean generated = read(classes);
    assertEquals("1.0", generated.getVersion());
    // Only Reminder and Secured are listed; Plain, Level and Mode are not.
    assertEquals(Map.of("app.Reminder", "Class", "app.Secured", "JWS"), classes(generated));
    AnnotatedClassBean reminder = annotatedClass(generated, "app.Reminder");
    assertEquals("timer", reminder.getFieldArray(0).getFieldName());
    AnnotationInstanceBean timer = reminder.getFieldArray(0).getAnnotationArray(0);
    assertEquals("com.bea.control.TimerControl$TimerSettings", timer.getAnnotationClassName());
    assertArrayEquals(new String[] {"5 s"}, values(timer, "timeout"));
    // coalesceEvents is not written in the source, so "true" is its default filled in.
    assertArrayEquals(new String[] {"true"}, values(timer, "coalesceEvents"));
    AnnotationInstanceBean level = reminder.getMethodArray(0).getAnnotationArray(0);
    assertEquals("run", reminder.getMethodArray(0).getMethodName());
    // Array values keep source order: SAFE, then FAST.
    assertArrayEquals(new String[] {"SAFE", "FAST"}, values(level, "more"));
    assertArrayEquals(new String[] {"policy.xml"},
        values(annotatedClass(generated, "app.Secured").getAnnotationArray(0), "value"));

    Map<String, AnnotationDefinitionBean> definitions = new LinkedHashMap<String, AnnotationDefinitionBean>();
    for (AnnotationDefinitionBean d : generated.getAnnotationDefinitionArray())
    {
      definitions.put(d.getAnnotationClassName(), d);
    }
    // One definition for each annotation type used, in this order.
    assertEquals(Arrays.asList("com.bea.control.TimerControl$TimerSettings", "app.Level",
        "weblogic.controls.jws.WssePolicy$ServicePolicy"), new ArrayList<String>(definitions.keySet()));
    AnnotationDefinitionBean timerDef = definitions.get("com.bea.control.TimerControl$TimerSettings");
    assertEquals("FIELD", timerDef.getAllowedOnDeclaration());
    // TimerSettings has 8 members. The seventh, at index 6, is timeoutSeconds, a long that
    // defaults to 0; adding a member may move it.
    assertEquals(8, timerDef.sizeOfMemberDefinitionArray());
    assertEquals("long", timerDef.getMemberDefinitionArray(6).getMemberType());
    assertEquals("timeoutSeconds", timerDef.getMemberDefinitionArray(6).getMemberName());
    assertArrayEquals(new String[] {"0"}, timerDef.getMemberDefinitionArray(6).getDefaultValueArray());
    assertEquals("TYPE", definitions.get("weblogic.controls.jws.WssePolicy$ServicePolicy").getAllowedOnDeclaration());
    // Member 0 is an array, so it is more, not value, although value is declared first.
    assertTrue(definitions.get("app.Level").getMemberDefinitionArray(0).getIsArray1());
    assertEquals("app.Mode", generated.getEnumDefinitionArray(0).getEnumClassName());
    // Enum values are in declaration order, and Mode is the only enum definition.
    assertArrayEquals(new String[] {"FAST", "SAFE"}, generated.getEnumDefinitionArray(0).getEnumValue1Array());
    assertEquals(1, generated.sizeOfEnumDefinitionArray());

    AnnotationManifestBean merged = read(dest);
    // The jar adds lib.Other, while app.Reminder keeps the generated entry.
    assertEquals(Map.of("app.Reminder", "Class", "app.Secured", "JWS", "lib.Other", "FromJar"),
        classes(merged));
    // All three definitions come through from the generated manifest.
    assertEquals(3, merged.sizeOfAnnotationDefinitionArray());
  }

  @Test
  public void commandMergesTheModuleClasspathIntoTheModule() throws Exception
  {
    File module = tmp.newFolder("module");
    // One path string: a jar and a folder joined by the path separator.
    String classpath = jar("a.jar", manifest("1.0", "a", "A")) + File.pathSeparator
        + folder("classes", manifest("1.0", "classes", "B"));

    String out = stdout(() -> ManifestMerger.main(new String[] {module.getPath(), classpath}));

    assertEquals("Merged annotations to manifest file at " + new File(module, MANIFEST).getPath(), out.trim());
    assertEquals(Map.of("A", "a", "B", "classes"), classes(read(module)));
  }

  @Test
  public void directoriesMergeBeforeArchivesAndTheFirstEntryForAClassWins() throws Exception
  {
    File module = tmp.newFolder("module");
    // Given order: jar a, the folder, then jar b.
    String[] paths = {jar("a.jar", manifest("1.0", "a", "X", "Y")).getPath(),
        folder("dir", manifest("1.0", "dir", "X")).getPath(),
        jar("b.jar", manifest("1.0", "b", "X", "Y", "Z")).getPath()};

    ManifestMerger.mergeAll(module.getPath(), paths, false);

    Map<String, String> merged = classes(read(module));
    assertEquals(Arrays.asList("X", "Y", "Z"), new ArrayList<String>(merged.keySet()));
    // The folder is merged first despite being listed second, then the jars in the given order.
    // The first source to list a class keeps it: X comes from dir, Y from a, and Z from b.
    assertEquals(Arrays.asList("dir", "a", "b"), new ArrayList<String>(merged.values()));

    // processUtility merges the classes folder's own manifest, first, with the given jars into that file.
    File classes = compileFixtures();
    File jar = jar("u.jar", manifest("1.0", "u", "app.Reminder", "Z"));
    // The jar lists app.Reminder too, but the folder's own generated entry wins, and Z is added
    // from the jar.
    AnnotationManifestProcessor.processUtility(Collections.singletonList(jar), classes,
        new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader()));
    assertEquals(Map.of("app.Reminder", "Class", "app.Secured", "JWS", "Z", "u"), classes(read(classes)));
    // Definitions come only from the compiled classes, since the jar has none.
    assertEquals(3, read(classes).sizeOfAnnotationDefinitionArray());
  }

  @Test
  public void aVersionMismatchIsReportedOnlyWhenVerboseAndTheFirstVersionIsKept() throws Exception
  {
    File module = tmp.newFolder("module");
    // The 2.0 jar is listed first, but the folder is merged first. So 1.0 is the expected version
    // and 2.0 the mismatch.
    String[] paths = {jar("new.jar", manifest("2.0", "jar", "A")).getPath(),
        folder("classes", manifest("1.0", "classes", "B")).getPath()};

    String quiet = stdout(() -> ManifestMerger.mergeAll(module.getPath(), paths, false));
    // The verbose run writes the module manifest again, so the version read afterwards comes from
    // this run.
    String verbose = stdout(() -> ManifestMerger.mergeAll(module.getPath(), paths, true));

    String warning = "Warning: mismatched annotation manifest versions. Expected: 1.0, found 2.0";
    assertFalse(quiet, quiet.contains("Warning"));
    assertTrue(verbose, verbose.contains("Added AnnotatedClass: A"));
    assertTrue(verbose, verbose.contains(warning));
    assertEquals("1.0", read(module).getVersion());
  }

  @Test
  public void badPathsAndArgumentsAreRejected() throws Exception
  {
    File dir = tmp.newFolder("dir");
    File file = tmp.newFile("file.txt");
    File missing = new File(tmp.getRoot(), "missing");
    ClassLoader loader = getClass().getClassLoader();
    // The message names "_process" for both processWar and processEar.
    String nullDir = ControlResources.getString("ao_manifest_gen_null_dir", "_process");

    // For processWar and processEar, a missing classes folder is reported as a null one.
    // processUtility reports it as not a directory.
    assertEquals(nullDir, assertThrows(IllegalArgumentException.class,
        () -> AnnotationManifestProcessor.processWar(dir, null, missing, dir, loader)).getMessage());
    assertEquals(nullDir, assertThrows(IllegalArgumentException.class,
        () -> AnnotationManifestProcessor.processEar(dir, null, dir, missing, loader)).getMessage());
    assertEquals(ControlResources.getString("ao_manifest_gen_not_dir", "_process", file.getAbsolutePath()),
        assertThrows(IllegalArgumentException.class,
            () -> AnnotationManifestProcessor.processWar(dir, null, file, dir, loader)).getMessage());
    assertEquals(ControlResources.getString("ao_manifest_gen_not_dir", "processUtility", missing.getAbsolutePath()),
        assertThrows(IllegalArgumentException.class,
            () -> AnnotationManifestProcessor.processUtility(null, missing, loader)).getMessage());
    assertEquals(ControlResources.getString("ao_manifest_gen_null_dir", "processUtility"),
        assertThrows(IllegalArgumentException.class,
            () -> AnnotationManifestProcessor.processUtility(null, null, loader)).getMessage());

    // One argument prints the usage line.
    assertEquals("usage: ManifestMerger [module-path] [module-classpath]",
        stdout(() -> ManifestMerger.main(new String[] {dir.getPath()})).trim());
    // A class path with no manifests prints a note and writes no manifest file.
    assertEquals("No annotation manifests found in module's classpath",
        stdout(() -> ManifestMerger.main(new String[] {dir.getPath(), dir + File.pathSeparator + missing})).trim());
    assertFalse(new File(dir, MANIFEST).exists());
  }

  /** The merged manifest validates against the schema and holds the jar's class. */
  private static void assertValid(File dir) throws Exception
  {
    // Errors are collected so that a failure prints them.
    List<XmlError> errors = new ArrayList<XmlError>();
    boolean valid = AnnotationManifestDocument.Factory.parse(new File(dir, MANIFEST))
        .validate(new XmlOptions().setErrorListener(errors));
    assertTrue(errors.toString(), valid);
    assertTrue(classes(read(dir)).containsKey("lib.Plain"));
  }

  @Test
  public void mergedManifestsFollowTheSchema() throws Exception
  {
    File classes = compileFixtures(); // app.Level has no @Target, so no allowed-on-declaration
    // lib must exist before jar writes lib/plain.jar into it, and processWar then finds the jar
    // there.
    File lib = tmp.newFolder("lib");
    // A bare entry with no component type, so the merge must still produce schema-valid output
    // from it.
    File jar = jar("lib/plain.jar", "<annotation-manifest xmlns=\"urn:controls:annotation-manifest\">"
        + "<annotated-class><annotated-class-name>lib.Plain</annotated-class-name></annotated-class>"
        + "</annotation-manifest>");
    File dest = tmp.newFolder("dest");
    AnnotationManifestProcessor.processWar(lib, null, classes, dest,
        new URLClassLoader(new URL[] {classes.toURI().toURL()}, getClass().getClassLoader()));
    assertValid(dest);

    File module = tmp.newFolder("module");
    // The command gets the same inputs and must also produce a valid manifest.
    stdout(() -> ManifestMerger.main(new String[] {module.getPath(), classes + File.pathSeparator + jar}));
    assertValid(module);
  }
}
