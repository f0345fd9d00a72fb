/*
 * Locates and reads or writes the standard and WebLogic deployment descriptors of an application
 * or module directory for control assembly. The get methods only build a File under META-INF or
 * WEB-INF of the given directory and never check that it exists, so callers test existence
 * themselves. Each load and write method delegates to DescriptorFile and turns its IOException
 * into a ControlAssemblyException whose message carries the file's absolute path. Read failures
 * and update failures use separate message keys.
 */
package com.bea.control.assembly.internal;

import com.bea.wlw.util.internal.ControlResources;

import java.io.File;
import java.io.IOException;

import org.apache.beehive.controls.api.assembly.ControlAssemblyException;

import weblogic.j2ee.descriptor.EjbJarBean;
import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.j2ee.descriptor.wl.WeblogicEjbJarBean;
import weblogic.j2ee.descriptor.wl.WeblogicWebAppBean;

public class AssemblyUtils
{

  /**
   * Application-level descriptors sit under META-INF of the application root; for a root named app
   * this yields app/META-INF/weblogic-application.xml, joined with the platform separator.
   */
  public static File getWeblogicApplicationXml(File appDir)
  {
    return new File(appDir, "META-INF"+File.separator+"weblogic-application.xml");
  }

  public static File getApplicationXml(File appDir)
  {
    return new File(appDir, "META-INF"+File.separator+"application.xml");
  }

  /**
   * EJB module descriptors also live under META-INF, but relative to the module directory rather
   * than the application root.
   */
  public static File getWeblogicEjbJarXml(File moduleDir)
  {
    return new File (moduleDir, "META-INF"+File.separator+"weblogic-ejb-jar.xml");
  }

  public static File getEjbJarXml(File moduleDir)
  {
    return new File (moduleDir, "META-INF"+File.separator+"ejb-jar.xml");
  }

  /**
   * Web module descriptors live under WEB-INF of the module directory instead of META-INF.
   */
  public static File getWeblogicXml(File moduleDir)
  {
    return new File(moduleDir, "WEB-INF"+File.separator+"weblogic.xml");
  }

  public static File getWebXml(File moduleDir)
  {
    return new File(moduleDir, "WEB-INF"+File.separator+"web.xml");
  }

  /**
   * A null file yields null, because loadDescriptor skips null input without throwing. The
   * explicit cast is where a root bean of another type fails, as a ClassCastException that is not
   * wrapped.
   */
  public static WebAppBean loadWebXml(File webXmlFile)
      throws ControlAssemblyException
  {
    WebAppBean webXml = null;
    try {
      webXml = (WebAppBean)DescriptorFile.
          loadDescriptor(webXmlFile);
      return webXml;
    }
    catch (IOException ioe) {
      // Only IOException is wrapped; it covers unreadable files and, through loadDescriptor, parse
      // failures reported as corrupt descriptors.
      throw new ControlAssemblyException(
          ControlResources.getString("assembly_unable_to_read_descriptor",
      webXmlFile.getAbsolutePath()), ioe);
    }
  }

  public static WeblogicWebAppBean loadWeblogicXml(File weblogicXmlFile)
      throws ControlAssemblyException
  {
    WeblogicWebAppBean weblogicXml = null;
    try {
      weblogicXml = (WeblogicWebAppBean)
          DescriptorFile.loadDescriptor(weblogicXmlFile);
      return weblogicXml;
    }
    catch (IOException ioe) {
      throw new ControlAssemblyException(
          ControlResources.getString("assembly_unable_to_read_descriptor",
                                     weblogicXmlFile.getAbsolutePath()), ioe);
    }
  }

  /**
   * Writes the whole bean tree over the file after creating missing parent directories; the bean
   * must implement DescriptorBean, since writeDescriptor casts it to that type.
   */
  public static void writeWebXml(File webXmlFile, WebAppBean webXml)
      throws ControlAssemblyException
  {
    try {
      DescriptorFile.writeDescriptor(webXmlFile, webXml);
    }
    catch (IOException ioe) {
      throw new ControlAssemblyException(
          ControlResources.getString("assembly_unable_to_update_descriptor",
      webXmlFile.getAbsolutePath()), ioe);
    }
  }

  public static void writeWeblogicXml(File weblogicXmlFile,
                                      WeblogicWebAppBean weblogicXml)
      throws ControlAssemblyException
  {
    try {
      DescriptorFile.writeDescriptor(weblogicXmlFile, weblogicXml);
    }
    catch (IOException ioe) {
      throw new ControlAssemblyException(
          ControlResources.getString("assembly_unable_to_update_descriptor",
      weblogicXmlFile.getAbsolutePath()), ioe);
    }
  }

  public static EjbJarBean loadEjbJarXml(File ejbJarXmlFile)
      throws ControlAssemblyException
  {
    EjbJarBean ejbXml = null;
    try {
      ejbXml = (EjbJarBean)
          DescriptorFile.loadDescriptor(ejbJarXmlFile);
      return ejbXml;
    }
    catch (IOException ioe) {
      // Unlike the web descriptor loaders, the EJB loaders also print the stack trace to standard
      // error before wrapping the failure.
      ioe.printStackTrace();
      throw new ControlAssemblyException(
          ControlResources.getString("assembly_unable_to_read_descriptor",
                                     ejbJarXmlFile.getAbsolutePath()), ioe);
    }
  }

  public static WeblogicEjbJarBean loadWeblogicEjbJarXml(
      File weblogicEjbXmlFile)
      throws ControlAssemblyException
  {
    WeblogicEjbJarBean weblogicEjbXml = null;
    try {
      weblogicEjbXml = (WeblogicEjbJarBean)
          DescriptorFile.loadDescriptor(weblogicEjbXmlFile);
      return weblogicEjbXml;
    }
    catch (IOException ioe) {
      ioe.printStackTrace();
      throw new ControlAssemblyException(
          ControlResources.getString("assembly_unable_to_read_descriptor",
                                     weblogicEjbXmlFile.getAbsolutePath()), ioe);
    }
  }

  /**
   * Follows the same write path as writeWebXml, with failures reported under the update message
   * key and the target's absolute path.
   */
  public static void writeEjbJarXml(File ejbJarXmlFile,
                                    EjbJarBean ejbJarBean)
      throws ControlAssemblyException
  {
    try {
      DescriptorFile.writeDescriptor(ejbJarXmlFile, ejbJarBean);
    }
    catch (IOException ioe) {
      throw new ControlAssemblyException(
          ControlResources.getString("assembly_unable_to_update_descriptor",
      ejbJarXmlFile.getAbsolutePath()), ioe);
    }
  }

  public static void writeWeblogicEjbJarXml(File weblogicEjbJarXmlFile,
                                            WeblogicEjbJarBean weblogicEjbJarBean)
      throws ControlAssemblyException
  {
    try {
      DescriptorFile.writeDescriptor(weblogicEjbJarXmlFile, weblogicEjbJarBean);
    }
    catch (IOException ioe) {
      throw new ControlAssemblyException(
          ControlResources.getString("assembly_unable_to_update_descriptor",
        weblogicEjbJarXmlFile.getAbsolutePath()), ioe);
    }
  }
}
