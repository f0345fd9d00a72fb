package com.bea.control.validation;

import com.bea.control.util.ControlMappings;
import com.bea.wlw.util.internal.WlwLogger;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import org.apache.beehive.controls.api.events.EventHandler;

/**
 * Warns about control clients that are page flows and handle control events: one warning per
 * event handler. It only warns; it never fails assembly.
 */
public class ControlCallbackInPageflowChecker
{
  private static final WlwLogger logger = WlwLogger.getInstance(ControlCallbackInPageflowChecker.class);

  /**
   * Page flows are recognised by name, since the page-flow runtime need not be on the class path.
   */
  private static final String PAGE_FLOW_CONTROLLER = "org.apache.beehive.netui.pageflow.PageFlowController";

  public ControlCallbackInPageflowChecker()
  {
  }

  /**
   * The clients are those named in the client manifests (and the nested manifests of their
   * controls' implementations); a client class that cannot be loaded is skipped.
   */
  public void checkAndWarnCallbacksFromPageFlows(File appRoot,
                                                 File moduleRoot,
                                                 String moduleName,
                                                 File srcOutputRoot,
                                                 List<String> contextFactoryClassNames,
                                                 List<File> clientManifests,
                                                 List<String> classPathDirs,
                                                 ClassLoader cl)
    throws IOException
  {
    ControlMappings mappings = new ControlMappings();
    mappings.gather(clientManifests, cl);
    for (String clientName : mappings.getClients()) {
      Class client;
      try {
        // Passing false loads the class without running its static initializers.
        client = Class.forName(clientName, false, cl);
      }
      catch (ClassNotFoundException | LinkageError e) {
        logger.debug("Cannot load control client " + clientName + " to check it for page-flow callbacks: " + e);
        continue;
      }
      if (!isPageFlow(client))
        continue;
      // Only methods the client declares itself are checked, so inherited event handlers draw no
      // warning.
      for (Method method : client.getDeclaredMethods()) {
        EventHandler handler = method.getAnnotation(EventHandler.class);
        if (handler != null) {
          logger.warn("Page flow " + clientName + " handles the control event " + handler.field() + "."
              + handler.eventName() + " in method " + method.getName()
              + "; control callbacks are not delivered to page flows.");
        }
      }
    }
  }

  private static boolean isPageFlow(Class clazz)
  {
    // Checking starts at the superclass, so PageFlowController itself is not counted as a page
    // flow.
    for (Class c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
      // Comparing by name matches the controller class whichever loader defined it.
      if (c.getName().equals(PAGE_FLOW_CONTROLLER))
        return true;
    }
    return false;
  }
}
