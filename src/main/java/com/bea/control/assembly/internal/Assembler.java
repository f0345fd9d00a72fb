package com.bea.control.assembly.internal;

import com.bea.wlw.util.internal.ControlResources;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

import org.apache.beehive.controls.api.assembly.ControlAssemblyException;

/**
 * Runs assembly reflectively inside a class loader built from the client classpath, so the
 * implementation sees the client's classes.
 */
public class Assembler
{

  public Assembler()
  {
  }

  /**
   * Every failure, checked or runtime, is rethrown as ControlAssemblyException carrying the
   * "assembly_failed" message.
   */
  public void assemble(File appRoot,
                       File moduleRoot,
                       String moduleName,
                       File srcOutputRoot,
                       List<String> contextFactoryClassNames,
                       List<File> clientManifests,
                       List<String> classPathDirs)
    throws ControlAssemblyException
  {
    try {
      ClassLoader cl = buildClassLoader(classPathDirs);
      String assemblerImpl = getAssemblerImplClassName();
      // The implementation is loaded through the new loader, not this class's loader, so its types
      // come from the client classpath.
      Class assemblerClassInClientClassLoader = cl.loadClass(assemblerImpl);

      Object assemblerInClientClassLoader = assemblerClassInClientClassLoader.newInstance();
      // This signature must match AssemblerImpl.assemble exactly, with the classLoader parameter
      // last, or getMethod throws.
      Method assembleMethod = assemblerClassInClientClassLoader.getMethod("assemble",
                                       new Class[] {File.class,
                                                    File.class,
                                                    String.class,
                                                    File.class,
                                                    List.class,
                                                    List.class,
                                                    List.class,
                                                    ClassLoader.class});
      // The loader itself is passed along so the implementation can load client types from it.
      assembleMethod.invoke(assemblerInClientClassLoader, new Object[]{ appRoot,
                                                                        moduleRoot,
                                                                        moduleName,
                                                                        srcOutputRoot,
                                                                        contextFactoryClassNames,
                                                                        clientManifests,
                                                                        classPathDirs,
                                                                        cl });
    }
    catch (Exception e) {
      throw new ControlAssemblyException(ControlResources.getString("assembly_failed"), e);
    }
  }

  /**
   * Subclasses may override this to run a different implementation with the same assemble
   * signature.
   */
  protected String getAssemblerImplClassName()
  {
    return "com.bea.control.assembly.internal.AssemblerImpl";
  }

  /**
   * Each path becomes a URL in the new loader; an unconvertible path fails assembly and the
   * message names that path.
   */
  private ClassLoader buildClassLoader(List<String> paths)
    throws ControlAssemblyException
  {
    //Create a class loader over the given classpath entries.
    List list = new ArrayList();
    for (String path : paths) {
      try {
        File file = new File(path);
        URL url = file.toURL();
        list.add(url);
      }
      catch (IOException e) {
        throw new ControlAssemblyException(ControlResources.getString("assembly_cant_incl_in_cp", path, e.getClass().getName()), e);
      }
    }

    URL[] urlArray = new URL[list.size()];
    urlArray = (URL[]) list.toArray(urlArray);
    // The loader is created with no explicit parent, so the system class loader is used as parent.
    return new URLClassLoader(urlArray);
  }
}
