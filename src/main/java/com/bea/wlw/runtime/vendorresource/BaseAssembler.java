/*
 * Holds the deployment descriptors of one module: ejb-jar.xml and its WebLogic counterpart, or
 * web.xml and its WebLogic counterpart, chosen by the type of the assembly context. Callers must
 * call loadDescriptorFiles first, then any number of addResourceEnvRef or addResourceRef calls,
 * then saveDescriptorFiles. Each step branches on the same stored context, so only the file and
 * bean pair of that module kind is used. A context of any other type leaves every field null, and
 * then the add and save methods do nothing.
 */
package com.bea.wlw.runtime.vendorresource;

import com.bea.control.assembly.internal.AssemblyUtils;

import java.io.File;

import org.apache.beehive.controls.api.assembly.ControlAssemblyContext;
import org.apache.beehive.controls.api.assembly.ControlAssemblyException;
import org.apache.beehive.controls.runtime.assembly.EJBAssemblyContext;
import org.apache.beehive.controls.runtime.assembly.WebAppAssemblyContext;

import weblogic.j2ee.descriptor.EjbJarBean;
import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.j2ee.descriptor.wl.WeblogicEjbJarBean;
import weblogic.j2ee.descriptor.wl.WeblogicWebAppBean;

/**
 * Common assembly code required by control assemblers which wish to programmatically
 * set up {@code resource-env-ref}, and {@code resource-ref} values.
 */
public class BaseAssembler {
  /**
   * Set by loadDescriptorFiles. The add and save methods test its type to choose a descriptor
   * pair, so while it is null they skip all work.
   */
  ControlAssemblyContext _cac = null;
  /**
   * Each File is kept next to the bean parsed from it, so saveDescriptorFiles can write each bean
   * back to its source file.
   */
  File ejbXmlFile = null;
  File weblogicEjbJarXmlFile = null;
  EjbJarBean ejbJarBean = null;
  WeblogicEjbJarBean weblogicEjbJarBean = null;
  /**
   * The web fields are filled only for a web module context and stay null for EJB modules.
   */
  File webXmlFile = null;
  File weblogicXmlFile = null;
  WebAppBean webAppBean = null;
  WeblogicWebAppBean weblogicWebAppBean = null;

  public BaseAssembler() {
  }
  
  /**
   * Replaces the stored context and loads both descriptors of the matching kind from the module
   * directory. Fields of the other kind are not reset.
   */
  public void loadDescriptorFiles(ControlAssemblyContext cac) throws ControlAssemblyException {
    // set the cac
    this._cac = cac;

    // get the appropriate descriptors
    if (cac instanceof EJBAssemblyContext) {
      // ejb jar descriptors
      this.ejbXmlFile = AssemblyUtils.getEjbJarXml(cac.getModuleDir());
      this.weblogicEjbJarXmlFile = AssemblyUtils.getWeblogicEjbJarXml(cac.getModuleDir());
      this.ejbJarBean = AssemblyUtils.loadEjbJarXml(this.ejbXmlFile);
      this.weblogicEjbJarBean = AssemblyUtils.loadWeblogicEjbJarXml(this.weblogicEjbJarXmlFile);
    } 
    else if (cac instanceof WebAppAssemblyContext) {
      // web module descriptors
      this.webXmlFile = AssemblyUtils.getWebXml(cac.getModuleDir());
      this.weblogicXmlFile = AssemblyUtils.getWeblogicXml(cac.getModuleDir());
      this.webAppBean = AssemblyUtils.loadWebXml(this.webXmlFile);
      this.weblogicWebAppBean = AssemblyUtils.loadWeblogicXml(this.weblogicXmlFile);
    }
  }
  
  public void addResourceEnvRef(String rscEnvRefName, String rscType, String vendorRscEnvRefName, boolean useResourceLink) {
    if (this._cac instanceof EJBAssemblyContext) {
      // Passes both the standard and the WebLogic EJB descriptor beans, along with the vendor name
      // and the link flag.
      ResourceEnvUtils.addResourceEnvRef(this.ejbJarBean, this.weblogicEjbJarBean, rscEnvRefName, rscType, vendorRscEnvRefName, useResourceLink);
    }
    else if (this._cac instanceof WebAppAssemblyContext) {
      ResourceEnvUtils.addResourceEnvRef(this.webAppBean, this.weblogicWebAppBean, rscEnvRefName, rscType, vendorRscEnvRefName, useResourceLink);
    }
  }

  /**
   * Dispatches the same way as addResourceEnvRef, but adds resource-ref entries; the assemblers in
   * this package use it for connection factories and data sources.
   */
  public void addResourceRef(String rscRefName, String rscType, String vendorRscRefName, boolean useResourceLink) {
    if (this._cac instanceof EJBAssemblyContext) {
      ResourceEnvUtils.addResourceRef(this.ejbJarBean, this.weblogicEjbJarBean, rscRefName, rscType, vendorRscRefName, useResourceLink);
    }
    else if (this._cac instanceof WebAppAssemblyContext) {
      ResourceEnvUtils.addResourceRef(this.webAppBean, this.weblogicWebAppBean, rscRefName, rscType, vendorRscRefName, useResourceLink);
    }
  }
  
  /**
   * Writes each loaded bean back to the file it came from. Called before loadDescriptorFiles, it
   * does nothing, because the context is still null.
   */
  public void saveDescriptorFiles() throws ControlAssemblyException {
    if (this._cac instanceof EJBAssemblyContext) {
      AssemblyUtils.writeEjbJarXml(this.ejbXmlFile, this.ejbJarBean);
      AssemblyUtils.writeWeblogicEjbJarXml(this.weblogicEjbJarXmlFile, this.weblogicEjbJarBean);
    }
    else if (this._cac instanceof WebAppAssemblyContext) {
      AssemblyUtils.writeWebXml(this.webXmlFile, this.webAppBean);
      AssemblyUtils.writeWeblogicXml(this.weblogicXmlFile, this.weblogicWebAppBean);
    }
  }
}
