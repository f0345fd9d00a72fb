package com.bea.wlw.runtime.messagebuffer.assembly;

import com.bea.control.assembly.internal.AssemblyUtils;
import com.bea.control.assembly.internal.DescriptorFile;
import com.bea.control.assembly.internal.PostAssembler;
import com.bea.control.util.MessageBufferUtil;
import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;

import org.apache.beehive.controls.api.assembly.ControlAssemblyContext;
import org.apache.beehive.controls.api.assembly.ControlAssemblyException;
import org.apache.beehive.controls.runtime.assembly.AppAssemblyContext;
import org.apache.beehive.controls.runtime.assembly.EJBAssemblyContext;
import org.apache.beehive.controls.runtime.assembly.WebAppAssemblyContext;

import weblogic.j2ee.descriptor.ApplicationBean;
import weblogic.j2ee.descriptor.ModuleBean;
import weblogic.j2ee.descriptor.ResourceEnvRefBean;
import weblogic.j2ee.descriptor.ResourceRefBean;
import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.j2ee.descriptor.wl.LibraryRefBean;
import weblogic.j2ee.descriptor.wl.ResourceDescriptionBean;
import weblogic.j2ee.descriptor.wl.ResourceEnvDescriptionBean;
import weblogic.j2ee.descriptor.wl.WeblogicApplicationBean;
import weblogic.j2ee.descriptor.wl.WeblogicModuleBean;
import weblogic.j2ee.descriptor.wl.WeblogicWebAppBean;
import weblogic.utils.FileUtils;

/**
 * Prepares an application that uses message buffering for deployment to
 * WLS. Specifically, this class copies the message buffer JMS module into
 * the application and manipulates the application, web and weblogic
 * deployment descriptors to reference the message buffer resources.
 *
 */
public class MessageBufferAssembler implements PostAssembler {
    /**
     * Logger.
     */
    private static final WlwLogger logger =
            WlwLogger.getInstance(MessageBufferAssembler.class);

    /**
     * JMS module type.
     */
    private static final String JMS_MODULE_TYPE = "JMS";
    /**
     * Name of weblogic.controls lib module holding the message buffer MDB as
     * in weblogic-application.xml.
     */
    private static final String WL_CONTROLS_APP_LIB_MOD = 
        "weblogic-controls-1.0";
    /**
     * Name of the message buffer MDB jar as to be in application.xml.
     */
    private static final String MSG_BUF_EJB_JAR = "weblogic-messagebuffer-mdb.jar";
    /**
     * Name of JMS module for message buffer as in weblogic-application.xml.
     */
    private static final String MSG_BUF_JMS_MODULE = "WlwRuntimeAppScopedJMS";
    /**
     * The location and name of the original JMS module for message buffer
     * on the classpath.
     */
    private static final String ORIG_MSG_BUF_JMS_MODULE_FILE =
            "jmsModuleSrc/wlwRuntime-jms.xml";
    /**
     * The filename of the location and name where the JMS module
     * for message buffer is copied to within the app's META-INF/jms.
     */
    private static final String MSG_BUF_JMS_MODULE_FILE =
            "META-INF/jms/wlwRuntime-jms.xml";
    /**
     * Name of security model of resources for resource mapping as in 
     * web.xml.
     */
    private static final String RES_AUTH_CONTAINER = "Container";
    /**
     * Name of the resource-ref for message buffer qcf as in web.xml and
     * weblogic.xml.
     */
    private static final String MSG_BUF_QCF_REF_NAME = "jms/com.bea.wlw.QCF";
    /**
     * The qcf link for the message buffer qcf as in weblogic.xml.
     */
    private static final String MSG_BUF_QCF_LINK =
            "weblogic.jms.XAConnectionFactory";
    /**
     * Name of the resource-env-ref for message buffer queue as in web.xml 
     * and weblogic.xml.
     */
    private static final String MSG_BUF_QUEUE_REF_NAME =
            "jms/com.bea.wlw.MessageBufferQueue";
    /**
     * The queue link for the message buffer queue as in weblogic.xml.
     */
    private static final String MSG_BUF_QUEUE_LINK =
            "WlwRuntimeAppScopedJMS#MSG_BUFFER_QUEUE";

  public void assemble(File appRoot, File moduleRoot, String moduleName, File srcOutputRoot,
                                    Map<String, String> controlTypesToImpls,
                                    Map<String, Set<String>> controlTypesToClients,
                                    List<Class<? extends ControlAssemblyContext>> assemblyContextClasses,
                                    ClassLoader cl) throws ControlAssemblyException {
      try {
        // if message buffering not used in app, do nothing as nothing needs to be done.
        if (!isBufferingUsed(controlTypesToClients, cl)) return;
      } catch (ClassNotFoundException cnfe) {
        // A control type name from the map that the class loader cannot load aborts the whole
        // assembly rather than being skipped.
        throw new ControlAssemblyException(
            ControlResources.getString("assembly_buffer_no_control_impl"),
            cnfe);
      }

      Class<? extends ControlAssemblyContext> assemblyContextClass;
      // Loop through all assembly context classes and perform work.
      for (Iterator it = assemblyContextClasses.iterator(); it.hasNext(); ) {
          assemblyContextClass = (Class<? extends ControlAssemblyContext>) it.next();

          // Decipher the type of assemblycontext and take the appropriate action.
          if (AppAssemblyContext.class.isAssignableFrom(assemblyContextClass)) {
              logger.info(ControlResources.getString("assembly_buffer_performing_app_assembly"));

              // A missing or unreadable app root is fatal for app assembly because the JMS module
              // file and both app descriptors are written under it.
              if (appRoot == null || !appRoot.exists() || !appRoot.canRead()) {
                // We need to assemble the application but there isn't
                // a valid app root, so this isn't supported.
                throw new ControlAssemblyException(
                    ControlResources.getString("assembly_buffer_not_supported_no_approot",
                        appRoot));
              }
              // Copy the JMS module into the app and, if the controls library
              // isn't referenced, add the message buffer MDB to application.xml.
              WeblogicApplicationBean weblogicAppBean = 
                  doApplicationXmlDDManipulation(appRoot, cl);
              // Register the message buffer JMS module in weblogic-application.xml.
              doWeblogicAppXmlDDManipulation(appRoot, weblogicAppBean);
          }
          else if (WebAppAssemblyContext.class.isAssignableFrom(assemblyContextClass)) {
              logger.info(ControlResources.getString("assembly_buffer_performing_webapp_assembly"));

              // Make sure moduleRoot exists and isn't null
              if (moduleRoot == null || !moduleRoot.exists() || !moduleRoot.canRead()) {
                  throw new ControlAssemblyException(
                      ControlResources.getString("assembly_buffer_not_supported_no_moduleroot",
                              moduleRoot));
              }
              // Modify the web.xml & weblogic.xml files to add
              // the message buffer qcf reference to web.xml and
              // the resource description to weblogic.xml.
              doWebXmlDDManipulation(moduleRoot);
              // Order matters for readers only: weblogic.xml maps the same reference names that
              // web.xml declares, so both must be updated for the lookups to resolve.
              doWeblogicXmlDDManipulation(moduleRoot);
          }
          else if (EJBAssemblyContext.class.isAssignableFrom(assemblyContextClass)) {
              // EJB modules are only logged, not rejected, so assembly of other contexts still
              // completes.
              logger.error(ControlResources.getString("assembly_buffer_ejb_not_supported"));
          }
      }
  }

  /**
   * Copy the message buffer JMS module into the application and, if the
   * weblogic-controls library is not referenced, add the message buffer MDB
   * jar to the application.xml module definitions.
   *
   * @param appRoot This is the file path that contains the application.
   *
   * @exception ControlAssemblyException on an error in updating the
   *            application.
   */
  private WeblogicApplicationBean doApplicationXmlDDManipulation(File appRoot, ClassLoader cl)
      throws ControlAssemblyException {
    WeblogicApplicationBean weblogicAppXml = null;
    File applicationDDJarFile = null;
    File currentFile = null;
    try {
      // Copy the message buffer jms module from the classpath into the
      // app's META-INF/jms directory
      URL jmsModuleInLibMod =
              cl.getResource(ORIG_MSG_BUF_JMS_MODULE_FILE);
      // A class path without the JMS module source is fatal; nothing has been written yet at this
      // point.
      if (jmsModuleInLibMod == null) {
        throw new ControlAssemblyException(
                ControlResources.getString("assembly_buffer_cant_find_jmsmodule_in_cp",
                        ORIG_MSG_BUF_JMS_MODULE_FILE));
      }
      File outputFile = new File(appRoot.getAbsolutePath() + File.separator + MSG_BUF_JMS_MODULE_FILE);
      currentFile = outputFile;
      // Overwrites any existing copy of the module file on every assembly, keeping it in step with
      // the one on the class path.
      FileUtils.writeToFile(jmsModuleInLibMod.openStream(), outputFile);
      
      // Get an instance to the weblogic-application.xml file.
      File weblogicAppDDJarFile = AssemblyUtils.getWeblogicApplicationXml(appRoot);
      currentFile = weblogicAppDDJarFile;
      weblogicAppXml = DescriptorFile.loadDescriptor(weblogicAppDDJarFile);

      // Check whether weblogic-controls-1.0 is referenced as a library
      LibraryRefBean[] libRefBeans = weblogicAppXml.getLibraryRefs();
      
      LibraryRefBean wlBeehiveLibMod =
              DescriptorFile.findLibraryRef(libRefBeans, WL_CONTROLS_APP_LIB_MOD);
      // The MDB jar is added to application.xml only when the controls library is not referenced,
      // since a library reference provides it.
      if (wlBeehiveLibMod == null) {
          // Not referenced, so the MDB jar is needed in application.xml
          applicationDDJarFile = AssemblyUtils.getApplicationXml(appRoot);
          currentFile = applicationDDJarFile;
          ApplicationBean applicationXml = DescriptorFile.loadDescriptor(applicationDDJarFile);

          // Try to find it in the modules
          ModuleBean[] moduleBeans = applicationXml.getModules();
          ModuleBean moduleBean =
              DescriptorFile.findEjbModule(moduleBeans, MSG_BUF_EJB_JAR);
          // Reusing an existing module entry keeps repeated assembly idempotent instead of adding
          // duplicate ejb modules.
          if (moduleBean == null) {
              // Didn't find a message buffer jar, we need to add it
              moduleBean = applicationXml.createModule();
          }
          moduleBean.setEjb(MSG_BUF_EJB_JAR);
          DescriptorFile.writeDescriptor(applicationDDJarFile, applicationXml);
      }
      // The loaded weblogic-application.xml bean is returned so the next step edits the same
      // in-memory copy instead of reloading it.
      return weblogicAppXml;
    } catch (IOException ioe) {
        // The message names the file in hand when the failure came: the copied JMS module,
        // weblogic-application.xml or application.xml.
        String descriptorPath = null;
        if (currentFile != null)
            descriptorPath = currentFile.getAbsolutePath();
       throw new ControlAssemblyException(
            ControlResources.getString("assembly_unable_to_read_descriptor", descriptorPath), ioe);
    }
  }

  /**
   * Modify the weblogic-application.xml descriptor to reference the 
   * message buffer JMS module.
   *
   * @param appRoot This is the file path that contains the application.
   * @param weblogicAppXml The WebLogic app descriptor whose modules are being modified.
   *
   * @exception ControlAssemblyException on an error in updating the
   *            descriptor.
   */
  private void doWeblogicAppXmlDDManipulation(File appRoot,
         WeblogicApplicationBean weblogicAppXml) throws ControlAssemblyException {

    // Get an instance to the weblogic-application.xml file.
    File weblogicAppDDJarFile = AssemblyUtils.getWeblogicApplicationXml(appRoot);
    try {

      // Try to find it in the modules. If not there, add it.
      WeblogicModuleBean[] moduleBeans = weblogicAppXml.getModules();
      WeblogicModuleBean moduleBean =
              DescriptorFile.findWeblogicModule(moduleBeans, MSG_BUF_JMS_MODULE);
      // Find-or-create then overwrite all fields, so a stale entry with the same name is corrected
      // and rerunning adds nothing.
      if (moduleBean == null) {
          // Didn't find the JMS module, we need to add it
          moduleBean = weblogicAppXml.createModule();
      }
      moduleBean.setName(MSG_BUF_JMS_MODULE);
      moduleBean.setPath(MSG_BUF_JMS_MODULE_FILE);
      moduleBean.setType(JMS_MODULE_TYPE);
      // Writes the whole bean back, including any changes made to it earlier in this assembly.
      DescriptorFile.writeDescriptor(weblogicAppDDJarFile, weblogicAppXml);

    } catch (IOException ioe) {
        String descriptorPath = null;      
      if (weblogicAppDDJarFile != null)
          descriptorPath = weblogicAppDDJarFile.getAbsolutePath();
       throw new ControlAssemblyException(
            ControlResources.getString("assembly_unable_to_read_descriptor", descriptorPath), ioe);
    }
  }

  /**
   * Modify the web.xml descriptor to add the message buffer qcf resource-ref
   * and queue resource-env-ref.
   *
   * @param moduleRoot This is the file path that contains the module.
   *
   * @exception ControlAssemblyException If web.xml could not be updated.
   */
  private void doWebXmlDDManipulation(File moduleRoot)
      throws ControlAssemblyException {
    File webDDJarFile = null;
    try {
      // Locate the web.xml
      webDDJarFile = AssemblyUtils.getWebXml(moduleRoot);
      // Get an instance of the web.xml
      WebAppBean webXml = DescriptorFile.loadDescriptor(webDDJarFile);

      // Try to find it in the resource refs. If not there, add it.
      ResourceRefBean[] refBeans = webXml.getResourceRefs();
      ResourceRefBean refBean = DescriptorFile.findResourceRef(refBeans, MSG_BUF_QCF_REF_NAME);
      // Same find-or-create pattern keyed on the reference name; an existing entry has its type
      // and auth replaced.
      if (refBean == null) {
          // Didn't find message buffer qcf prop so need to add it
          refBean = webXml.createResourceRef();
      }
      refBean.setResRefName(MSG_BUF_QCF_REF_NAME);
      refBean.setResType(ConnectionFactory.class.getName());
      refBean.setResAuth(RES_AUTH_CONTAINER);

      // Try to find it in the env refs. If not there, add it.
      ResourceEnvRefBean[] envRefBeans = webXml.getResourceEnvRefs();
      ResourceEnvRefBean envRefBean =
          DescriptorFile.findResourceEnvRef(envRefBeans, MSG_BUF_QUEUE_REF_NAME);
      if (envRefBean == null) {
          // Didn't find message buffer queue ref, so need to add it
          envRefBean = webXml.createResourceEnvRef();
      }
      envRefBean.setResourceEnvRefName(MSG_BUF_QUEUE_REF_NAME);
      envRefBean.setResourceEnvRefType(Queue.class.getName());

      // A single write covers both the resource-ref and resource-env-ref edits, so an IOException
      // leaves web.xml with neither.
      DescriptorFile.writeDescriptor(webDDJarFile, webXml);

    } catch (IOException ioe) {
        String descriptorPath = null;
        if (webDDJarFile != null)
            descriptorPath = webDDJarFile.getAbsolutePath();
        throw new ControlAssemblyException(
            ControlResources.getString("assembly_unable_to_update_descriptor",descriptorPath), ioe);
    }
  }

  /**
   * Modify the weblogic.xml descriptor to map the message buffer qcf and
   * queue references.
   *
   * @param moduleRoot This is the file path that contains the module.
   *
   * @exception ControlAssemblyException If weblogic.xml could not be updated.
   */
  private void doWeblogicXmlDDManipulation(File moduleRoot)
      throws ControlAssemblyException {
    File weblogicDDJarFile = null;

    try {
      // Load the weblogic.xml file.
      weblogicDDJarFile = AssemblyUtils.getWeblogicXml(moduleRoot);
      WeblogicWebAppBean weblogicXml =
          DescriptorFile.loadDescriptor(weblogicDDJarFile);

      // Try to find it in the resource references. If not there, add it.
      ResourceDescriptionBean[] rscDescBeans = weblogicXml.getResourceDescriptions();
      ResourceDescriptionBean rscDescBean =
          DescriptorFile.findResourceDescription(rscDescBeans, MSG_BUF_QCF_REF_NAME);
      if (rscDescBean == null) {
          // Didn't find it, need to add it
          rscDescBean = weblogicXml.createResourceDescription();
      }
      rscDescBean.setResRefName(MSG_BUF_QCF_REF_NAME);
      // Points the connection factory reference at the server's XA connection factory JNDI name.
      rscDescBean.setJNDIName(MSG_BUF_QCF_LINK);
      
      // Try to find it in the env refs. If not there, add it.
      ResourceEnvDescriptionBean[] envDescBeans = weblogicXml.getResourceEnvDescriptions();
      ResourceEnvDescriptionBean envDescBean =
          DescriptorFile.findResourceEnvDescription(envDescBeans, MSG_BUF_QUEUE_REF_NAME);
      if (envDescBean == null) {
          // Didn't find it, need to add it
          envDescBean = weblogicXml.createResourceEnvDescription();
      }
      envDescBean.setResourceEnvRefName(MSG_BUF_QUEUE_REF_NAME);
      // The link names the queue inside the app-scoped JMS module registered in
      // weblogic-application.xml, in the form module#queue.
      envDescBean.setResourceLink(MSG_BUF_QUEUE_LINK);

      DescriptorFile.writeDescriptor(weblogicDDJarFile, weblogicXml);
    } catch (IOException ioe) {
        String descriptorPath = null;
        if (weblogicDDJarFile != null)
            descriptorPath = weblogicDDJarFile.getAbsolutePath();
      throw new ControlAssemblyException(
            ControlResources.getString("assembly_unable_to_update_descriptor",descriptorPath), ioe);
    }
  }

  /**
   * Checks whether containing application will do buffering or not.
   *
   * @param controlTypesToClients map of all Controls in the app and their clients
   * @param cl  classloader that has all info related to user app
   * @return true if any client or control in app is using buffering, false otherwise.
   */
  protected boolean isBufferingUsed(Map<String, Set<String>> controlTypesToClients, 
      ClassLoader cl) throws ClassNotFoundException {
        
    boolean isUsed = false;

    Class ifaceClass;
    // Stops at the first buffered control type; an empty map means buffering is not used. Client
    // sets are not consulted, only the control type names.
    for (String ifaceClassName : controlTypesToClients.keySet()) {
        ifaceClass = cl.loadClass(ifaceClassName);
        if (MessageBufferUtil.isBufferingUsed(ifaceClass)) { 
            isUsed = true;
            break;
        }
    }

    return isUsed;
  }
}
