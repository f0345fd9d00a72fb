package com.bea.control.assembly.internal;

import com.bea.control.util.ControlMappings;
import com.bea.control.validation.ControlCallbackInPageflowChecker;
import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.beehive.controls.api.assembly.ControlAssemblyContext;
import org.apache.beehive.controls.api.assembly.ControlAssemblyException;

/**
 * Does the actual assembly: generic Beehive assembly for each context factory, then
 * post-assemblers and vendor-resource assemblers.
 */
public class AssemblerImpl
{
  private static final WlwLogger logger = WlwLogger.getInstance(AssemblerImpl.class);

  public void assemble(File appRoot,
                       File moduleRoot,
                       String moduleName,
                       File srcOutputRoot,
                       List<String> contextFactoryClassNames,
                       List<File> clientManifests,
                       List<String> classPathDirs,
                       ClassLoader cl)
    throws ControlAssemblyException, IOException
  {
    // Check that callbacks aren't used from pageflowbeans, and warn if they are
    try
    {
      // This check only warns; any failure is logged and assembly continues.
      ControlCallbackInPageflowChecker checker = new ControlCallbackInPageflowChecker();
      checker.checkAndWarnCallbacksFromPageFlows( appRoot, moduleRoot, moduleName, srcOutputRoot,
          contextFactoryClassNames, clientManifests, classPathDirs, cl);
    }
    catch (Exception e) {
      logger.warn("Failed in attempt to check for callbacks in pageflows due to "+e.getMessage());
    }

    ControlMappings controlMapping = new ControlMappings();
    // The maps gathered here drive every later step.
    controlMapping.gather(clientManifests, cl, true);
    Map<String,String> controlTypesToImpls = controlMapping.getControlTypesToImplMap();
    Map<String,Set<String>> controlTypesToClients = controlMapping.getControlTypesToClientsMap();

    for (String cxtFactoryName : contextFactoryClassNames) {

      // Runs once per context factory, each time over the same type maps.
      org.apache.beehive.controls.runtime.assembly.Assembler.assemble(
          moduleRoot,
          moduleName,
          srcOutputRoot,
          cxtFactoryName,
          controlTypesToImpls,
          controlTypesToClients,
          cl
      );
    }

    postAssemble( appRoot, moduleRoot, moduleName, srcOutputRoot,
        contextFactoryClassNames, controlTypesToImpls,
        controlTypesToClients, cl );
  }

  protected void postAssemble( File appRoot,
                               File moduleRoot,
                               String moduleName,
                               File srcOutputRoot,
                               List<String> assemblyContextFactoryClassNames,
                               Map<String,String> controlTypeToImpl,
                               Map<String,Set<String>> controlTypeToClients,
                               ClassLoader cl )
  throws ControlAssemblyException, IOException
  {
    // The context loader is switched to the client loader for post-assembly and restored in
    // finally, even on failure.
    ClassLoader origCL = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(cl);
    try {
      List<Class<? extends ControlAssemblyContext>> assemblyContextClasses =
          new ArrayList<Class<? extends ControlAssemblyContext> >();
      for ( String cxtClassName : assemblyContextFactoryClassNames )
      {
        // Drops the text from the last '$', so "a.Ctx$Factory" becomes "a.Ctx". A name without '$'
        // makes lastIndexOf return -1 and substring throw.
        String assemblyContextClassName = cxtClassName.substring(0, cxtClassName.lastIndexOf("$"));
        Class cacc = cl.loadClass( assemblyContextClassName );
        assemblyContextClasses.add( cacc );
      }

      for ( String postAssemblerClassName : getPostAssemblerNames() )
      {
        Class postAssemblerClass = cl.loadClass(postAssemblerClassName);
        // Every listed class must implement PostAssembler and have a public no-arg constructor.
        PostAssembler postAssembler = (PostAssembler) postAssemblerClass.newInstance();
        postAssembler.assemble( appRoot, moduleRoot, moduleName, srcOutputRoot, controlTypeToImpl, controlTypeToClients,
            assemblyContextClasses, cl );
      }
      // Runs only after all post-assemblers have succeeded.
      beehivePlusAssemble( appRoot, moduleRoot, moduleName, srcOutputRoot,
          assemblyContextFactoryClassNames, controlTypeToImpl, controlTypeToClients, cl );
    }
    catch ( ClassNotFoundException cnfe ) {
      throw new ControlAssemblyException(ControlResources.getString("assembly_inv_cxt_factory"), cnfe);
    }
    catch ( InstantiationException ie ) {
      throw new ControlAssemblyException(ControlResources.getString("assembly_inv_cxt_factory"), ie);
    }
    catch ( IllegalAccessException iae ) {
      throw new ControlAssemblyException(ControlResources.getString("assembly_inv_cxt_factory"), iae);
    }
    finally
    {
      Thread.currentThread().setContextClassLoader( origCL );
    }
  }

  protected void beehivePlusAssemble( File appRoot,
                                      File moduleRoot,
                                      String moduleName,
                                      File srcOutputRoot,
                                      List<String> assemblyContextFactoryClassNames,
                                      Map<String,String> controlTypeToImpl,
                                      Map<String,Set<String>> controlTypeToClients,
                                      ClassLoader cl )
  throws ControlAssemblyException, IOException,
          ClassNotFoundException, InstantiationException,
          IllegalAccessException
  {
    // Iterations run as factories × control types × assemblers; each assembler gets a fresh
    // instance and context.
    for ( String factoryName : assemblyContextFactoryClassNames )
    {
      Class factoryClass = cl.loadClass(factoryName);
      ControlAssemblyContext.Factory factory = (ControlAssemblyContext.Factory) factoryClass.newInstance();
      Set<String> controlTypes = controlTypeToImpl.keySet();
      for ( String ct : controlTypes ) {
        for ( String wlwAssemblerClassName : getWlwAssemblerNames() )
        {
          Class wlwAssemblerClass = cl.loadClass( wlwAssemblerClassName );
          WlwControlAssembler assembler = (WlwControlAssembler) wlwAssemblerClass.newInstance();
          // A control type with no clients yields a null client set here.
          Set<String> clients = controlTypeToClients.get( ct );
          ControlAssemblyContext cac = factory.newInstance( cl.loadClass(ct),
              null, clients, moduleRoot, moduleName, srcOutputRoot );
          assembler.assemble( appRoot, cac );
        }
      }
    }
  }

  /**
   * Subclasses may override this list; each name must be loadable from the client loader.
   */
  protected String[] getPostAssemblerNames()
  {
    String[] defaultNames = { "com.bea.wlw.runtime.messagebuffer.assembly.MessageBufferAssembler" };
    return defaultNames;
  }

  /**
   * Each assembler is invoked for every control type under every context factory.
   */
  protected String[] getWlwAssemblerNames()
  {
    String[] defaultNames = {
      "com.bea.wlw.runtime.vendorresource.JMSControlAssembler",
      "com.bea.wlw.runtime.vendorresource.JdbcControlAssembler",
      "com.bea.control.timer.TimerControlAssembler"
  };
    return defaultNames;
  }
}
