/*
 * Reads a descriptor file into its root bean and writes a bean's descriptor back as XML, creating
 * a new EditableDescriptorManager for each read or write. The find helpers scan a bean array
 * linearly for the first entry whose identifying name equals the given name. They return null when
 * nothing matches, so callers can decide whether to reuse an entry or create one.
 */
package com.bea.control.assembly.internal;

import com.bea.wlw.util.internal.ControlResources;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import weblogic.descriptor.Descriptor;
import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.EditableDescriptorManager;
import weblogic.j2ee.descriptor.ModuleBean;
import weblogic.j2ee.descriptor.ResourceEnvRefBean;
import weblogic.j2ee.descriptor.ResourceRefBean;
import weblogic.j2ee.descriptor.wl.LibraryRefBean;
import weblogic.j2ee.descriptor.wl.ResourceDescriptionBean;
import weblogic.j2ee.descriptor.wl.ResourceEnvDescriptionBean;
import weblogic.j2ee.descriptor.wl.WeblogicModuleBean;

public class DescriptorFile
{

  /**
   * The cast to T is unchecked, so a root bean of the wrong type only fails at the caller's
   * assignment or cast. A null file returns null without reading anything.
   */
  public static <T> T loadDescriptor(File file)
      throws IOException {
    T bean = null;
    if (file != null) {
      // Opened outside the try that wraps errors, so a missing or unreadable file escapes as a
      // plain FileNotFoundException without the corrupt-descriptor message.
      FileInputStream fis = new FileInputStream(file);
      try {
        try { //attempt to read file
          Descriptor descriptor = (new EditableDescriptorManager()).
              createDescriptor(fis);
          bean = (T)descriptor.getRootBean();
        } finally {

          try {fis.close();}catch (IOException ex) {}
        }
      }
      catch (Exception e) {
        // report the file path along with the original failure
        IOException exc = new IOException(ControlResources.getString(
            "assembly_descriptor_corrupt",
            file.getAbsolutePath()));
        // The catch takes any Exception, so runtime failures from the descriptor manager are
        // converted too, and callers see only IOException.
        exc.initCause(e);
        throw exc;
      }
    }
    return bean;
  }

  public static <T> void writeDescriptor(File file, T bean)
      throws IOException {

    // The file must have a parent path, or getParentFile returns null here. The mkdirs result is
    // ignored; if the directory is still absent, the FileOutputStream constructor fails instead.
    file.getParentFile().mkdirs();
    // Opening the stream truncates an existing file before the bean is cast, so the bean must
    // implement DescriptorBean.
    OutputStream out = new FileOutputStream(file);
    try {
      Descriptor descriptor =
          ( (DescriptorBean) bean).getDescriptor();
      (new EditableDescriptorManager()).writeDescriptorAsXML(descriptor, out);
      out.flush();
    }
    finally {
      try {out.close();}catch (IOException ex) {}
    }
  }

  //Helper method to find existent beans out of parent arrays

  public static ResourceRefBean findResourceRef(ResourceRefBean[] beans,
                                          String name) {
   // With duplicate names the first match in array order wins; a null array or an entry with a
   // null name throws NullPointerException.
   for (ResourceRefBean thisBean: beans)  {
      if (thisBean.getResRefName().equals(name))
        return thisBean;
    }
   return null;
  }


  public static ResourceEnvRefBean findResourceEnvRef(ResourceEnvRefBean[] beans, String name) {
    for (int i = 0; i < beans.length; i++) {
      if (beans[i].getResourceEnvRefName().equals(name)) {
        return beans[i];
      }
    }
    return null;
  }

  public static ResourceDescriptionBean findResourceDescription(ResourceDescriptionBean[] beans, String name) {
    for (int i = 0; i < beans.length; i++) {
      if (beans[i].getResRefName().equals(name)) {
        return beans[i];
      }
    }
    return null;
  }

  public static ResourceEnvDescriptionBean findResourceEnvDescription(ResourceEnvDescriptionBean[] beans, String name) {
    for (int i = 0; i < beans.length; i++) {
      if (beans[i].getResourceEnvRefName().equals(name)) {
        return beans[i];
      }
    }
    return null;
  }

  public static ModuleBean findEjbModule(ModuleBean[] beans, String name) {
    // skips modules that are null or have no ejb entry
    for (ModuleBean thisBean: beans) {
      // Only this finder tolerates null entries and entries without an ejb value, skipping them
      // instead of throwing.
      if (thisBean != null && thisBean.getEjb() != null && thisBean.getEjb().equals(name))
          return thisBean;
    }
    return null;
  }
  
  public static WeblogicModuleBean findWeblogicModule(WeblogicModuleBean[] beans, String name) {
    for (WeblogicModuleBean thisBean: beans) {
      if (thisBean.getName().equals(name))
        return thisBean;
    }
    return null;
  }

  public static LibraryRefBean findLibraryRef(LibraryRefBean[] beans, String name) {
    for (LibraryRefBean thisBean: beans) {
      if (thisBean.getLibraryName().equals(name))
        return thisBean;
    }
    return null;
  }
}
