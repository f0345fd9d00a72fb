/*
 * Adds the timer control EJB jar as an EJB module in an enterprise application's application.xml
 * during control assembly. assemble acts only for TimerControl types and only when
 * META-INF/application.xml exists. ensureTimerControlEjbModule then reads weblogic-application.xml
 * from the same directory and updates application.xml only if no library reference with the
 * controls library name is present. Missing descriptors are logged and skipped rather than failing
 * assembly.
 */
package com.bea.control.timer;

import com.bea.control.TimerControl;
import com.bea.control.assembly.internal.AssemblyUtils;
import com.bea.control.assembly.internal.DescriptorFile;
import com.bea.control.assembly.internal.WlwControlAssembler;
import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.io.File;
import java.io.IOException;

import org.apache.beehive.controls.api.assembly.ControlAssemblyContext;
import org.apache.beehive.controls.api.assembly.ControlAssemblyException;

import weblogic.j2ee.descriptor.ApplicationBean;
import weblogic.j2ee.descriptor.ModuleBean;
import weblogic.j2ee.descriptor.wl.LibraryRefBean;
import weblogic.j2ee.descriptor.wl.WeblogicApplicationBean;

/**
 * Responsible for adding the timer control EJB module to application.xml
 * when the application needs it.
 *
 */

public class TimerControlAssembler implements WlwControlAssembler {
  /**
   * Library name looked up among the weblogic-application.xml library references; when it is
   * present, application.xml is left unchanged.
   */
  private static final String WL_CONTROLS_APP_LIB_MOD = "weblogic-controls-1.0";


  //Timer control EJB jar name
  private static final String TIMER_CONTROL_EJB_JAR = "weblogic-timer-control.jar";

  private static final WlwLogger _logger = WlwLogger.getInstance(TimerControlAssembler.class);

  public void assemble(File appRoot, ControlAssemblyContext cac)
      throws ControlAssemblyException
  {
    Class controlIFace = cac.getControlType();
    // Subtypes of TimerControl also qualify; every other control type is ignored.
    if (!TimerControl.class.isAssignableFrom(controlIFace)) {
      return;
    }    
    File applicationXml = AssemblyUtils.getApplicationXml(appRoot);
    if ( applicationXml != null && applicationXml.exists()){
      ensureTimerControlEjbModule(applicationXml);
    } else {
      final String message = ControlResources.getString("assembly_timer_application_xml_not_found");
      _logger.error(message);
      // For a WAR application application.xml does not exist, so the update is skipped.
    }
  }



  private void ensureTimerControlEjbModule(File applicationXmlFile)
      throws ControlAssemblyException {
    try {
      //First check if the current application has WL Beehive library as dependency.
      //If not, then configure ejb module.
      File wlApplicationXml = new File(applicationXmlFile.getParent() + File.separator
          + "weblogic-application.xml");
      // Resolved beside application.xml, in the same META-INF directory; its absence is logged but
      // does not fail assembly.
      if (!wlApplicationXml.exists()) {
        String message =
            ControlResources.getString("assembly_timer_wl_application_xml_not_found");
        _logger.error(message);
      	// Without weblogic-application.xml the update is skipped.
      	return;
      }

      WeblogicApplicationBean wlApplicationXmlBean =
          DescriptorFile.loadDescriptor(wlApplicationXml);
      LibraryRefBean[] libRefBeans = wlApplicationXmlBean.getLibraryRefs();
      LibraryRefBean wlBeehiveLibMod =
          DescriptorFile.findLibraryRef(libRefBeans,
                                        WL_CONTROLS_APP_LIB_MOD);

      // Reusing a module found by jar name keeps repeated runs from adding duplicate entries,
      // though the file is rewritten either way.
      if (wlBeehiveLibMod == null) {
        ApplicationBean applicationXml =
            DescriptorFile.loadDescriptor(applicationXmlFile);
        ModuleBean[] moduleBeans = applicationXml.getModules();

        ModuleBean ejbModule =
            DescriptorFile.findEjbModule(moduleBeans, TIMER_CONTROL_EJB_JAR);
        if (ejbModule == null) {
          ejbModule = applicationXml.createModule();
        }

        ejbModule.setEjb(TIMER_CONTROL_EJB_JAR);

        // writeDescriptor replaces the file contents with the serialized bean tree, including the
        // new or updated module.
        DescriptorFile.writeDescriptor(applicationXmlFile, applicationXml);
      }
    } catch (IOException ioe) {
      // Every IOException, including one from reading weblogic-application.xml, is reported with
      // the application.xml path.
      String message = ControlResources.getString("assembly_timer_update_error",
                                                  applicationXmlFile.
                                                  getAbsolutePath());
      throw new ControlAssemblyException(message, ioe);
    }
  }
}
