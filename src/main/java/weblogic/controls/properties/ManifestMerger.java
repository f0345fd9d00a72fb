/*
 * Collects META-INF/annotation-manifest.xml documents from each existing directory or archive on a
 * classpath and writes their union into one manifest under a module directory. Classpath entries
 * become Files and are sorted so that directories come before archives. Each entry is then
 * searched for a manifest, and the parsed documents are merged in that order, keeping the first
 * entry seen for each annotated class, annotation definition and enum definition. The merged
 * document is pretty-printed over any manifest already in the module. One XmlOptions instance
 * serves both parsing and saving, and a verbose flag gates the per-entry progress messages.
 */
package weblogic.controls.properties;

import com.bea.xml.XmlOptions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import weblogic.j2ee.descriptor.wlw.AnnotatedClassBean;
import weblogic.j2ee.descriptor.wlw.AnnotationDefinitionBean;
import weblogic.j2ee.descriptor.wlw.AnnotationManifestBean;
import weblogic.j2ee.descriptor.wlw.AnnotationManifestDocument;
import weblogic.j2ee.descriptor.wlw.EnumDefinitionBean;

/**
 * Provides a tool that merges annotation-manifest.xml files across a WebLogic module's classpath.
 */
public class ManifestMerger {

  private static final String MANIFEST_DIR = "META-INF";
  private static final String MANIFEST_FILENAME = "annotation-manifest.xml";
  /**
   * Used by fetchManifest for parsing and by saveManifestToFile for writing; the pretty-print
   * settings are added only at save time, after all manifests have been parsed.
   */
  private XmlOptions _options;
  /**
   * When true, output() prints a line for each merged entry and each version mismatch; it is off
   * unless setVerbose is called.
   */
  private boolean _verbose;
  
  private ManifestMerger() {
    _options = new XmlOptions();
    _options.setUseDefaultNamespace();
    _verbose = false;
  }

  /**
   * Entry point for one classpath string delimited by the platform path separator, as given on the
   * command line.
   */
  private void merge(String modulePath, String classpath) throws Exception {
    ArrayList<AnnotationManifestDocument> manifestList = walkClasspathForAnnotations(classpath);
    mergeAnnotations(modulePath, manifestList);
  }

  /**
   * Entry point for an already split list of paths, used by mergeAll.
   */
  private void merge(String modulePath, String[] paths) throws Exception {
    ArrayList<AnnotationManifestDocument> manifestList = walkClasspathForAnnotations(paths);
    mergeAnnotations(modulePath, manifestList);
  }

  /**
   * The module directory is checked before merging, so a bad path fails even when manifests were
   * found. An empty list writes nothing and leaves any existing module manifest untouched.
   */
  private void mergeAnnotations(String modulePath, ArrayList<AnnotationManifestDocument> manifestList) throws Exception {
    File module = new File(modulePath);
    if (!(module.isDirectory() && module.exists())) {
      throw new IllegalArgumentException("Invalid module path: " + modulePath);
    }
    if (manifestList.size() > 0) {
      AnnotationManifestDocument moduleDoc = mergeManifests(manifestList);
      saveManifestToFile(modulePath, moduleDoc);
      String fileName = modulePath + File.separator + MANIFEST_DIR + File.separator + MANIFEST_FILENAME;
      System.out.println("Merged annotations to manifest file at " + fileName);
    }
    else {
      System.out.println("No annotation manifests found in module's classpath");
    }
  }

  private void setVerbose(boolean verbose) {
    _verbose = verbose;
  }

  private ArrayList<AnnotationManifestDocument> walkClasspathForAnnotations(String classpath) {
    File[] paths = parseClasspath(classpath);
    return fetchAllManifestsInPath(paths);
  }

  /**
   * Mirrors the string overload by building Files and applying the same directories-first sort, so
   * both entry points merge with the same precedence.
   */
  private ArrayList<AnnotationManifestDocument> walkClasspathForAnnotations(String[] paths) {
    File[] files = new File[paths.length];
    for (int i = 0; i < paths.length; i++) {
      files[i] = new File(paths[i]);
    }
    Arrays.sort(files, new PathComparator());
    return fetchAllManifestsInPath(files);
  }

  /**
   * Keeps the order of paths. Entries that don't exist, have no manifest or fail to read are
   * skipped, and a null or empty array gives an empty list.
   */
  public ArrayList<AnnotationManifestDocument> fetchAllManifestsInPath(File[] paths) {
    ArrayList<AnnotationManifestDocument> manifestList = new ArrayList<AnnotationManifestDocument>();
    if (paths != null && paths.length > 0) {
      for (File path : paths) {
        AnnotationManifestDocument doc = fetchManifest(path);
        if (doc != null) {
          manifestList.add(doc);
        }
      }
    }
    return manifestList;
  }

  /**
   * Builds a fresh document and copies in entries keyed by class name, so on a duplicate the
   * earlier manifest in the list wins. For example, if a directory's manifest lists class X and a
   * later archive lists X and Y, the result holds the directory's X and the archive's Y.
   */
  private AnnotationManifestDocument mergeManifests(List<AnnotationManifestDocument> manifestList) {
    AnnotationManifestDocument manifestDoc = AnnotationManifestDocument.Factory.newInstance();
    AnnotationManifestBean mergedManifest = manifestDoc.addNewAnnotationManifest();
    HashSet<String> existingAnnotationClassSet = new HashSet<String>();
    HashSet<String> existingAnnotationDefinitionSet = new HashSet<String>();
    HashSet<String> existingEnumDefinitionSet = new HashSet<String>();
    String version = null;
    for (AnnotationManifestDocument manifest : manifestList) {
      AnnotationManifestBean bean = manifest.getAnnotationManifest();
      AnnotatedClassBean[] annotatedClassArray = bean.getAnnotatedClassArray();
      for (AnnotatedClassBean annotatedClass : annotatedClassArray) {
        if (!existingAnnotationClassSet.contains(annotatedClass.getAnnotatedClassName())) {
          addAnnotatedClass(mergedManifest, annotatedClass);
          existingAnnotationClassSet.add(annotatedClass.getAnnotatedClassName());
          output("Added AnnotatedClass: " + annotatedClass.getAnnotatedClassName());
        }
      }

      AnnotationDefinitionBean[] annotationDefinitionArray = bean.getAnnotationDefinitionArray();
      for (AnnotationDefinitionBean annotationDefinition : annotationDefinitionArray) {
        if (!existingAnnotationDefinitionSet.contains(annotationDefinition.getAnnotationClassName())) {
          AnnotationDefinitionBean added = mergedManifest.addNewAnnotationDefinition();
          added.setAllowedOnDeclaration(annotationDefinition.getAllowedOnDeclaration());
          added.setAnnotationClassName(annotationDefinition.getAnnotationClassName());
          added.setMemberDefinitionArray(annotationDefinition.getMemberDefinitionArray());
          // The membership constraint is optional, so it is copied only when the source definition
          // has one.
          if (annotationDefinition.getMembershipConstraint() != null) {
            added.setMembershipConstraint(annotationDefinition.getMembershipConstraint());
          }
          existingAnnotationDefinitionSet.add(added.getAnnotationClassName());
          output("Added AnnotationDefinition for class: " + added.getAnnotationClassName());
        }
      }

      EnumDefinitionBean[] enumDefinitionArray = bean.getEnumDefinitionArray();
      for (EnumDefinitionBean enumDefinition : enumDefinitionArray) {
        if (!existingEnumDefinitionSet.contains(enumDefinition.getEnumClassName())) {
          EnumDefinitionBean added = mergedManifest.addNewEnumDefinition();
          added.setEnumClassName(enumDefinition.getEnumClassName());
          added.setEnumValue1Array(enumDefinition.getEnumValue1Array());
          existingEnumDefinitionSet.add(added.getEnumClassName());
          output("added EnumDefinition for class: " + added.getEnumClassName());
        }
      }

      // The first non-null version becomes the merged version. A later manifest with a different
      // version only triggers a verbose warning and does not change it.
      if (version == null) {
        version = bean.getVersion();
      }
      else {
        if (!version.equals(bean.getVersion())) {
          output("Warning: mismatched annotation manifest versions. Expected: " + version + ", found " + bean.getVersion());
        }
      }

    }
    // If no manifest carried a version, none is set on the result.
    if (version != null) {
      mergedManifest.setVersion(version);
    }
    return manifestDoc;
  }

  /**
   * Copies the class name, annotations, component type, fields and methods of one annotated class
   * into a new entry of the merged manifest.
   */
  private static void addAnnotatedClass(AnnotationManifestBean manifest, AnnotatedClassBean clazzBean) {
    AnnotatedClassBean added = manifest.addNewAnnotatedClass();
    added.setAnnotatedClassName(clazzBean.getAnnotatedClassName());
    added.setAnnotationArray(clazzBean.getAnnotationArray());
    added.setComponentType(clazzBean.getComponentType());
    added.setFieldArray(clazzBean.getFieldArray());
    added.setMethodArray(clazzBean.getMethodArray());
  }

  private void saveManifestToFile(String rootPath, AnnotationManifestDocument manifestDoc) throws IOException {
    String rootManifestPath = rootPath + File.separator + MANIFEST_DIR + File.separator + MANIFEST_FILENAME;
    File rootManifestFile = new File(rootManifestPath);
    // An existing file is deleted and rewritten from scratch rather than merged into. Without read
    // and write permission it is left as is and the merge fails.
    if (rootManifestFile.exists()) {
        if (!(rootManifestFile.canRead() && rootManifestFile.canWrite())) {
          throw new IOException("Insufficient file permission. Merged manifest not created: " + rootManifestPath);
        }
        rootManifestFile.delete();
    }
    else {
      // A new module manifest needs META-INF to exist first; mkdirs also creates any missing
      // parent directories.
      new File(rootPath + File.separator + MANIFEST_DIR).mkdirs();
      rootManifestFile.createNewFile();
    }
    // Output is indented by two spaces per nesting level.
    _options.setSavePrettyPrint();
    _options.setSavePrettyPrintIndent(2);
    FileOutputStream out = new FileOutputStream(rootManifestFile);
    try {
      manifestDoc.save(out, _options);
    }
    finally {
      out.close();
    }
  }

  /**
   * Resolves one classpath entry: a directory is searched on disk, and anything else is opened as
   * a zip archive. Returns null when the entry is null, missing, lacks a manifest or cannot be
   * read, and read errors are printed rather than thrown.
   */
  private AnnotationManifestDocument fetchManifest(File path) {
    try {
      if (path == null || (!path.exists())) {
        return null;
      }
      if (path.isDirectory()) {
        File manifest = new File(path.getAbsolutePath() + File.separator
                                 + MANIFEST_DIR + File.separator + MANIFEST_FILENAME);
        if (manifest.exists()) {
          return AnnotationManifestDocument.Factory.parse(manifest, _options);
        }
      }
      else {
        ZipFile zipFile = null;
        InputStream inputStream = null;
        try {
          zipFile = new ZipFile(path);

          if (zipFile == null) {
            return null;
          }
          // Zip entry names use forward slashes on every platform, so File.separator is not used
          // here.
          String entryName = MANIFEST_DIR + "/" + MANIFEST_FILENAME;
          ZipEntry entry = zipFile.getEntry(entryName);
          if (entry == null) {
            return null;
          }
          inputStream = zipFile.getInputStream(entry);
          return AnnotationManifestDocument.Factory.parse(inputStream, _options);
        }
        catch (Exception ex) {
          // An archive error is reported and falls through to the final null, so one unreadable
          // archive does not stop the merge.
          System.out.println("Error encountered while processing manifest for archive " + path.getAbsolutePath());
        }
        finally {
          if (inputStream != null) {
            inputStream.close();
          }
          if (zipFile != null) {
            zipFile.close();
          }
        }
      }
    }
    catch (Exception e) {
      // Failures outside the archive branch, such as an unparsable directory manifest, are printed
      // here and also yield null.
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Splits on the platform path separator, and StringTokenizer drops empty segments, so
   * "classes::lib/a.jar" yields two entries. Given "lib/a.jar:classes" on Unix, the sort puts
   * classes first, so its manifest entries take precedence.
   */
  private File[] parseClasspath(String input) {
    File[] result = null;
    StringTokenizer tokenizer = new StringTokenizer(input, File.pathSeparator);
    if (tokenizer != null) {
      result = new File[tokenizer.countTokens()];
      int i = 0;
      while (tokenizer.hasMoreTokens()) {
        String path = tokenizer.nextToken();
        result[i++] = new File(path);
      }
      Arrays.sort(result, new PathComparator());
    }
    return result;
  }

  /**
   * Every progress and warning message passes through here and is dropped unless verbose is set.
   */
  private void output(String text) {
    if (_verbose) {
      System.out.println(text);
    }
  }

  /**
   * Expects a module directory and a classpath. An optional third argument turns on verbose output
   * when it equals "true" ignoring case, and it is ignored if more than three arguments are given.
   */
  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.out.println("usage: ManifestMerger [module-path] [module-classpath]");
      return;
    }
    ManifestMerger merger = new ManifestMerger();
    if (args.length == 3) {
      boolean verbose = Boolean.valueOf(args[2]).booleanValue();
      merger.setVerbose(verbose);
    }
    merger.merge(args[0], args[1]);
  }

  /**
   * Programmatic entry point taking a pre-split path list; verbose is unboxed, so a null value
   * throws NullPointerException.
   */
  public static void mergeAll(String modulePath, String[] paths, Boolean verbose) throws Exception {
    ManifestMerger merger = new ManifestMerger();
    merger.setVerbose(verbose.booleanValue());
    merger.merge(modulePath, paths);
  }

  /**
   * Orders directories before non-directories and treats all other pairs as equal. Arrays.sort on
   * objects is stable, so classpath order is kept within each group.
   */
  private static class PathComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      // same element, a null, or a non-File: treat as equal
      if (o1 == null || o2 == null || o1 == o2 || !(o1 instanceof File) || !(o2 instanceof File)) {
        return 0;
      }
      File path1 = (File)o1;
      File path2 = (File)o2;
      // isDirectory is false for a path that does not exist, so missing entries sort together with
      // the archives.
      if (path1.isDirectory() && (!path2.isDirectory())) {
        return -1;
      }
      if ((!path1.isDirectory()) && path2.isDirectory()) {
        return 1;
      }
      return 0;
    }
  }

}
