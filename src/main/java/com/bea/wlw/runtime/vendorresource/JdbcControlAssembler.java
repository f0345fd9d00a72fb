package com.bea.wlw.runtime.vendorresource;

import com.bea.control.annotations.VendorResourceRef;
import com.bea.control.assembly.internal.WlwControlAssembler;
import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.io.File;

import javax.sql.DataSource;

import org.apache.beehive.controls.api.assembly.ControlAssemblyContext;
import org.apache.beehive.controls.api.assembly.ControlAssemblyException;
import org.apache.beehive.controls.system.jdbc.JdbcControl;

/**
 * JdbcControl assembler.<p/>
 * 
 * This assembler only will perform the remap for java-component-scoped JNDI
 * names (those starting with {@code java:comp/env/}), mapping them onto the
 * vendor resource name given by the control's annotation.
 */
public class JdbcControlAssembler extends BaseAssembler implements WlwControlAssembler {
  private static final WlwLogger logger = WlwLogger.getInstance(JdbcControlAssembler.class);
  
  public static final String JNDI_APPSCOPED_PREFIX = "java:comp/env/";

  public JdbcControlAssembler() {
  } 

  public void assemble(File appRoot, ControlAssemblyContext cac) throws ControlAssemblyException {
    // determine if this assembler should perform any manipulation on the supplied control context
    Class controlIFace = cac.getControlType(); 
    
    // this test should never fail but assure the compatibility of the current assembler with the current control
    if (JdbcControl.class.isAssignableFrom(controlIFace) == false) {
      return;
    }
    
    // check to see if performing manipulation is necessary for this invocation
    VendorResourceRef rscRefAnno = (VendorResourceRef) controlIFace.getAnnotation(VendorResourceRef.class);
    if (rscRefAnno == null) {
      return;
    }
    
    // obtain the JNDI information
    logger.info(ControlResources.getString("assembly_jdbc_performing", cac.getControlType().getName()));
    // The ConnectionDataSource annotation is assumed present, or getJndiName throws
    // NullPointerException.
    JdbcControl.ConnectionDataSource cxnDataSrc = cac.getControlAnnotation(JdbcControl.ConnectionDataSource.class);
    String jndiName = getJndiName(cxnDataSrc);
    // rscRefAnno cannot be null here, since the early return above rules it out.
    String vendorRscRefName = rscRefAnno != null ? rscRefAnno.value() : null;

    // could quit here if nothing to do
    if ((jndiName != null && vendorRscRefName != null)) {
      doDDManipulation(cac.getControlType(), jndiName, vendorRscRefName, cac);
    }
  }
  
  //--------------------------------------------------------------------------
  protected String getJndiName(JdbcControl.ConnectionDataSource cxnDataSrc) {
    String jndiName = null;
    String cxnDataSrcJndiName = cxnDataSrc.jndiName();
    if (cxnDataSrcJndiName != null && cxnDataSrcJndiName.startsWith(JNDI_APPSCOPED_PREFIX)) {
      // For example, "java:comp/env/jdbc/DS" gives "jdbc/DS". Other names are left unmapped.
      jndiName = cxnDataSrcJndiName.substring(JNDI_APPSCOPED_PREFIX.length());
    }

    return jndiName;
  }
  
  //--------------------------------------------------------------------------
  protected void doDDManipulation(Class controlInterfaceClass, String dataSourceJndiName, String vendorRscRefName, ControlAssemblyContext cac) throws ControlAssemblyException {
    loadDescriptorFiles(cac);
    
    assert (vendorRscRefName != null);

    String rscType = DataSource.class.getName();
    // A data source is always linked by plain resource-ref, never as a module link.
    addResourceRef(dataSourceJndiName, rscType, vendorRscRefName, false);
    
    saveDescriptorFiles();
  }
}
