/*
 * Edits the deployment descriptors of a module that uses a JMS control whose interface carries a
 * VendorResourceRef or VendorResourceEnvRef annotation. assemble reads the control's Destination
 * annotation, strips the java:comp/env/ prefix from the destination and connection factory JNDI
 * names, and pairs each stripped name with the matching vendor name. If at least one pair is
 * complete, doDDManipulation loads the descriptors through BaseAssembler, adds the references and
 * saves the files once. Names without the prefix are left alone.
 */
package com.bea.wlw.runtime.vendorresource;

import com.bea.control.annotations.VendorResourceEnvRef;
import com.bea.control.annotations.VendorResourceRef;
import com.bea.control.assembly.internal.WlwControlAssembler;
import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.io.File;

import javax.jms.ConnectionFactory;
import javax.jms.Queue;
import javax.jms.Topic;

import org.apache.beehive.controls.api.assembly.ControlAssemblyContext;
import org.apache.beehive.controls.api.assembly.ControlAssemblyException;
import org.apache.beehive.controls.system.jms.JMSControl;

/**
 * JMSControl assembler.<p/>
 * 
 * This assembler only will perform the remap for java-component-scoped JNDI
 * names (those starting with {@code java:comp/env/}), mapping them onto the
 * vendor resource names given by the control's annotations.
 */
public class JMSControlAssembler extends BaseAssembler implements WlwControlAssembler {
  private static final WlwLogger logger = WlwLogger.getInstance(JMSControlAssembler.class);
  
  /**
   * Only names that begin with this prefix are remapped, and the remainder becomes the reference
   * name; for example, java:comp/env/jms/Orders gives jms/Orders.
   */
  public static final String JNDI_APPSCOPED_PREFIX = "java:comp/env/";

  public JMSControlAssembler() {
  } 

  public void assemble(File appRoot, ControlAssemblyContext cac) throws ControlAssemblyException {
    // determine if this assembler should perform any manipulation on the supplied control context 
    Class controlIFace = cac.getControlType(); 
    
    // this test should never fail but assure the compatibility of the current assembler with the current control
    if (JMSControl.class.isAssignableFrom(controlIFace) == false) {
      // Returns without loading or writing any descriptor when the control type is not a
      // JMSControl.
      return;
    }
    
    // check to see if performing manipulation is necessary for this invocation
    VendorResourceRef rscRefAnno = (VendorResourceRef) controlIFace.getAnnotation(VendorResourceRef.class);
    VendorResourceEnvRef rscRefEnvAnno = (VendorResourceEnvRef) controlIFace.getAnnotation(VendorResourceEnvRef.class);
    // With neither annotation there is no vendor name to map onto, so nothing is done.
    if ((rscRefAnno == null) && (rscRefEnvAnno == null)) {
      return;
    }
    
    // obtain the JNDI information
    logger.info(ControlResources.getString("assembly_jms_performing", cac.getControlType().getName()));
    JMSControl.Destination jndiDest = cac.getControlAnnotation(JMSControl.Destination.class);
    // The send type decides whether doDDManipulation types the destination reference as a Queue or
    // a Topic.
    JMSControl.DestinationType destType = jndiDest.sendType();
    String destJndiName = getDestJndiName(jndiDest);
    String qcfJndiName = getQCFJndiName(jndiDest);
    String vendorRscRefName = rscRefAnno != null ? rscRefAnno.value() : null;
    String vendorRscRefEnvName = rscRefEnvAnno != null ? rscRefEnvAnno.value() : null;
    
    // A destination reference needs both a prefixed send JNDI name and a VendorResourceEnvRef
    // value, and the factory reference needs a prefixed factory name and a VendorResourceRef
    // value. Each pair is tested again in doDDManipulation, so either can be applied without the
    // other.
    boolean doDestJndis = (destJndiName != null) && (vendorRscRefEnvName != null);
    boolean doQcfJndis = (qcfJndiName != null) && (vendorRscRefName != null);

    // could quit here if nothing to do
    if (doDestJndis || doQcfJndis) {
      doDDManipulation(cac, destType, destJndiName, vendorRscRefEnvName, qcfJndiName, vendorRscRefName);
    }
  }
  
  //--------------------------------------------------------------------------
  protected String getDestJndiName(JMSControl.Destination jndiDest) {
    String jndiName = null;
    String sendJndiName = jndiDest.sendJndiName();
    // A null send name, or one without the prefix, gives null, which later skips the destination
    // reference.
    if (sendJndiName != null && sendJndiName.startsWith(JNDI_APPSCOPED_PREFIX)) {
      jndiName = sendJndiName.substring(JNDI_APPSCOPED_PREFIX.length());
    }
    
    return jndiName;
  }
  
  //--------------------------------------------------------------------------
  protected String getQCFJndiName(JMSControl.Destination jndiDest) {
    String jndiName = null;
    String qcfJndiName = jndiDest.jndiConnectionFactory();
    // The factory name follows the same rule: the result is null unless the name starts with the
    // prefix.
    if (qcfJndiName != null && qcfJndiName.startsWith(JNDI_APPSCOPED_PREFIX)) {
      jndiName = qcfJndiName.substring(JNDI_APPSCOPED_PREFIX.length());
    }
    
    return jndiName;
  }
  
  //--------------------------------------------------------------------------
  protected boolean isJmsModuleLink(String jndiRefName) {
    boolean isResourceLink = false;
    // A '#' after at least one character marks a module link; for example, mod#queue has index 3
    // and gives true. A leading '#' (index 0) or no '#' (index -1) gives false.
    int moduleDelimiterIndex = jndiRefName.indexOf('#');
    if (moduleDelimiterIndex > 0) {
      isResourceLink = true;
    }

    return isResourceLink;
  }
  
  //--------------------------------------------------------------------------
  protected void doDDManipulation(ControlAssemblyContext cac, JMSControl.DestinationType destType, String destJndiName,
                                  String vendorRscRefEnvName, String qcfJndiName, String vendorRscRefName) throws ControlAssemblyException {
    // Descriptors are loaded once here and saved once at the end, so both references go out in the
    // same write.
    loadDescriptorFiles(cac);
    
    if (destJndiName != null && vendorRscRefEnvName != null) {
      // access the destination to determine the destination type
      String rscType = Queue.class.getName();
      // Queue is the default. Topic replaces it, and any other send type throws before any
      // descriptor is written.
      if (destType == JMSControl.DestinationType.Topic) {
        rscType = Topic.class.getName();
      } else if (destType != JMSControl.DestinationType.Queue) {
        throw new ControlAssemblyException("JMSControl.DestinationType.Auto is not allowed when using WlsJMSControl.ReferenceJndi.destinationJndiName: " +
                                           cac.getControlType().getName());
      }

      addResourceEnvRef(destJndiName, rscType, vendorRscRefEnvName, isJmsModuleLink(vendorRscRefEnvName));
    }
    
    if (qcfJndiName != null && vendorRscRefName != null) {
      String resType = ConnectionFactory.class.getName();
      // The factory reference is always typed as javax.jms.ConnectionFactory, whether the
      // destination is a queue or a topic.
      addResourceRef(qcfJndiName, resType, vendorRscRefName, isJmsModuleLink(vendorRscRefName));
    }
    
    // Writes back only the descriptors of the module kind that loadDescriptorFiles loaded.
    saveDescriptorFiles();
  }
}
