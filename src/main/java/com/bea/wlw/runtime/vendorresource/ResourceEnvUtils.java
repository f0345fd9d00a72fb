package com.bea.wlw.runtime.vendorresource;

import com.bea.control.assembly.internal.DescriptorFile;

import weblogic.j2ee.descriptor.EjbJarBean;
import weblogic.j2ee.descriptor.ResourceEnvRefBean;
import weblogic.j2ee.descriptor.ResourceRefBean;
import weblogic.j2ee.descriptor.SessionBeanBean;
import weblogic.j2ee.descriptor.WebAppBean;
import weblogic.j2ee.descriptor.wl.ResourceDescriptionBean;
import weblogic.j2ee.descriptor.wl.ResourceEnvDescriptionBean;
import weblogic.j2ee.descriptor.wl.WeblogicEjbJarBean;
import weblogic.j2ee.descriptor.wl.WeblogicEnterpriseBeanBean;
import weblogic.j2ee.descriptor.wl.WeblogicWebAppBean;

/**
 * Utilities for adding <resource-env-ref> entries to web/ejb deployment 
 *  descriptors. 
 * @exclude true
 */
public class ResourceEnvUtils {
    
    /**
     * Add a <resource-env-ref> entry to the web.xml descriptor.
     * @param webXml - the web.xml being generated
     * @param weblogicXml - the weblogic-webapp.xml being generated.
     * @param rscEnvRefName - the name to use for the 
     *  <resource-env-ref-name> entry
     * @param rscType - the resource type to use for the 
     *  <resource-env-ref-type> entry
     * @param vendorRscEnvRefName - the vendor resource env ref name, specified
     *  in the @VendorResourceEnvRef annotation. Typically this is a JNDI name
     *  that looks like "java:comp/env/...", but for reusable, vendor-neutral
     *  test it may be an arbitrary string.
     * @param useResourceLink - if true, use a <resource-link> entry; otherwise
     *  use <jndi-name>.
     */
    public static void addResourceEnvRef(
        WebAppBean webXml, WeblogicWebAppBean weblogicXml,
        String rscEnvRefName, String rscType,
        String vendorRscEnvRefName, boolean useResourceLink)
    {
        //update web.xml with resource-env-ref
        ResourceEnvRefBean[] refEnvBeans = webXml.getResourceEnvRefs();
        // Looked up by name so that repeated calls for the same name update one entry instead of
        // adding a duplicate <resource-env-ref> to web.xml.
        ResourceEnvRefBean refEnvBean = DescriptorFile.findResourceEnvRef(
                refEnvBeans, rscEnvRefName);
        // Only a new entry gets its name set, since a found entry already carries it; the type
        // below is always overwritten, so the last call for a name decides the type.
        if(refEnvBean == null)
        {
            refEnvBean = webXml.createResourceEnvRef();
            refEnvBean.setResourceEnvRefName(rscEnvRefName);
        }
        // Set outside the null check so a changed resource type replaces the one from an earlier
        // call.
        refEnvBean.setResourceEnvRefType(rscType);
        
        //update weblogic-webapp.xml with resource-env-description
        ResourceEnvDescriptionBean[] rscEnvDescBeans = 
            weblogicXml.getResourceEnvDescriptions();
        // Keyed by the same name as the web.xml entry; the two descriptors are paired only through
        // this string, so both lookups must use rscEnvRefName unchanged.
        ResourceEnvDescriptionBean rscEnvDescBean = DescriptorFile.findResourceEnvDescription(
                rscEnvDescBeans, rscEnvRefName);
        if(rscEnvDescBean == null)
        {
            rscEnvDescBean = weblogicXml.createResourceEnvDescription();
            rscEnvDescBean.setResourceEnvRefName(rscEnvRefName);
        }
        // Exactly one of resource-link or jndi-name is set per call. A second call with the other
        // flag sets the other field too and leaves the earlier one in place on a reused
        // description.
        if(useResourceLink)
        {
            rscEnvDescBean.setResourceLink(vendorRscEnvRefName);
        }
        else
        {
            rscEnvDescBean.setJNDIName(vendorRscEnvRefName);
        }
        
        return;
    }
    
    
    /**
     * Add a <resource-ref> entry to the web.xml descriptor.
     * @param webXml - the web.xml being generated
     * @param weblogicXml - the weblogic-webapp.xml being generated
     * @param rscRefName  - the name to use for the <res-ref-name> entry
     * @param rscType - the resource type to use for the 
     *  <res-type> entry
     * @param vendorRscRefName - the vendor resource ref name, specified
     *  in the @VendorResourceRef annotation. Typically this is a JNDI name
     *  that looks like "java:comp/env/...", but for reusable, vendor-neutral
     *  test it may be an arbitrary string.
     * @param useResourceLink - if true, use a <resource-link> entry; otherwise
     *  use <jndi-name>.
     */
    public static void addResourceRef(
        WebAppBean webXml, WeblogicWebAppBean weblogicXml,
        String rscRefName, String rscType,
        String vendorRscRefName, boolean useResourceLink)
    {
        //update web.xml with resource-ref
        ResourceRefBean[] refBeans = webXml.getResourceRefs();
        // Looked up by name so repeated calls update one <resource-ref> rather than appending a
        // duplicate.
        ResourceRefBean refBean = DescriptorFile.findResourceRef(
            refBeans, rscRefName);
        if(refBean == null)
        {
            refBean = webXml.createResourceRef();
            refBean.setResRefName(rscRefName);
        }
        // Type and auth are set on found entries as well as new ones, so an existing entry ends up
        // with the given type and container auth.
        refBean.setResType(rscType);
        // Container auth is always written, whatever the existing entry held.
        refBean.setResAuth(RES_AUTH_CONTAINER);
        
        //update weblogic-webapp.xml with resource-description
        ResourceDescriptionBean[] rscDescBeans = 
            weblogicXml.getResourceDescriptions();
        // Paired with the web.xml entry only by rscRefName, which must match exactly.
        ResourceDescriptionBean rscDescBean 
            = DescriptorFile.findResourceDescription(rscDescBeans, rscRefName);
        if(rscDescBean == null)
        {
            rscDescBean = weblogicXml.createResourceDescription();
            rscDescBean.setResRefName(rscRefName);
        }
        // Only one of the two fields is written per call; the other field of a reused description
        // is left untouched.
        if(useResourceLink)
        {
            rscDescBean.setResourceLink(vendorRscRefName);
        }
        else
        {
            rscDescBean.setJNDIName(vendorRscRefName);
        }
        
        return;
    }
    
    
    /**
     * Add a <resource-env-ref> entry to all session beans in the 
     *  ejb-jar.xml descriptor. Also updates the weblogic-ejb-jar.xml
     *  descriptor.
     * @param ejbJarXml - the ejb-jar.xml being generated
     * @param weblogicXml - the weblogic-ejb-jar.xml being generated
     * @param rscEnvRefName - the name to use for the 
     *  <resource-env-ref-name> entry
     * @param rscType - the resource type to use for the 
     *  <resource-env-ref-type> entry
     * @param vendorRscEnvRefName - the vendor resource env ref name, specified
     *  in the @VendorResourceEnvRef annotation. Typically this is a JNDI name
     *  that looks like "java:comp/env/...", but for reusable, vendor-neutral
     *  test it may be an arbitrary string.
     * @param useResourceLink - if true, use a <resource-link> entry; otherwise
     *  use <jndi-name>.
     */
    public static void addResourceEnvRef(
        EjbJarBean ejbJarXml, WeblogicEjbJarBean weblogicXml,
        String rscEnvRefName, String rscType,
        String vendorRscEnvRefName, boolean useResourceLink)
    {
        //update ejb-jar.xml session beans with resource-env-ref
        for(SessionBeanBean sessionBean  
                : ejbJarXml.getEnterpriseBeans().getSessions())
        {
            // Every session bean gets the same reference; other enterprise bean kinds are not
            // visited. With no session beans nothing is added to ejb-jar.xml, but the weblogic
            // loop below still runs.
            ResourceEnvRefBean[] refBeans = sessionBean.getResourceEnvRefs();
            ResourceEnvRefBean refBean = DescriptorFile.findResourceEnvRef(
                refBeans, rscEnvRefName);
            // Find-or-create per bean, so running this twice for the same name leaves one entry in
            // each bean.
            if(refBean == null)
            {
                refBean = sessionBean.createResourceEnvRef();
                refBean.setResourceEnvRefName(rscEnvRefName);
            }
            // Overwritten on every bean, found or new.
            refBean.setResourceEnvRefType(rscType);
        }
        
        //update weblogic-ejb-jar.xml with resource-env-description
        for(WeblogicEnterpriseBeanBean weblogicEnterpriseBean  
                : weblogicXml.getWeblogicEnterpriseBeans())
        {
            // Covers every weblogic-enterprise-bean, not only those matching a session bean, so
            // the two loops can touch different sets of beans.
            ResourceEnvDescriptionBean[] rscEnvDescBeans = 
                weblogicEnterpriseBean.getResourceEnvDescriptions();
            ResourceEnvDescriptionBean rscEnvDescBean 
                = DescriptorFile.findResourceEnvDescription(rscEnvDescBeans, rscEnvRefName);
            // A bean with no description for this name gets one created with the name set.
            // Existing ones are reused.
            if(rscEnvDescBean == null)
            {
                rscEnvDescBean = weblogicEnterpriseBean.createResourceEnvDescription();
                rscEnvDescBean.setResourceEnvRefName(rscEnvRefName);
            }
            // The same vendor name goes to every bean; the flag picks which field it is written
            // to.
            if(useResourceLink)
            {
                rscEnvDescBean.setResourceLink(vendorRscEnvRefName);
            }
            else
            {
                rscEnvDescBean.setJNDIName(vendorRscEnvRefName);
            }
        }
        
        return;
    }
    
    
    /**
     * Add a <resource-ref> entry to the all session beans in the 
     *  ejb-jar.xml descriptor. Also updates the weblogic-ejb-jar.xml
     *  descriptor.
     * @param ejbJarXml - the ejb-jar.xml being generated
     * @param weblogicXml - the weblogic-ejb-jar.xml being generated
     * @param rscRefName  - the name to use for the 
     *  <res-ref-name> entry
     * @param rscType - the resource type to use for the 
     *  <res-type> entry
     * @param vendorRscRefName - the vendor resource ref name, specified
     *  in the @VendorResourceRef annotation. Typically this is a JNDI name
     *  that looks like "java:comp/env/...", but for reusable, vendor-neutral
     *  test it may be an arbitrary string.
     * @param useResourceLink - if true, use a <resource-link> entry; otherwise
     *  use <jndi-name>.
     */
    public static void addResourceRef(
            EjbJarBean ejbJarXml, WeblogicEjbJarBean weblogicXml,
            String rscRefName, String rscType,
            String vendorRscRefName, boolean useResourceLink)
    {
        //update ejb-jar.xml session beans with resource-ref
        for(SessionBeanBean sessionBean  
                : ejbJarXml.getEnterpriseBeans().getSessions())
        {
            // Same find-or-create per session bean as the env-ref variant, so repeats do not
            // duplicate entries.
            ResourceRefBean[] refBeans = sessionBean.getResourceRefs();
            ResourceRefBean refBean = DescriptorFile.findResourceRef(
                refBeans, rscRefName);
            if(refBean == null)
            {
                refBean = sessionBean.createResourceRef();
                refBean.setResRefName(rscRefName);
            }
            // Type and container auth are forced onto every session bean's entry, including ones
            // that already existed.
            refBean.setResType(rscType);
            refBean.setResAuth(RES_AUTH_CONTAINER);
        }
        
        //update weblogic-ejb-jar-xml with resource-description
        for(WeblogicEnterpriseBeanBean weblogicEnterpriseBean  
                : weblogicXml.getWeblogicEnterpriseBeans())
        {
            // Visits every weblogic-enterprise-bean independently of the session-bean loop above.
            ResourceDescriptionBean[] rscDescBeans = 
                weblogicEnterpriseBean.getResourceDescriptions();
            ResourceDescriptionBean rscDescBean 
                = DescriptorFile.findResourceDescription(rscDescBeans, rscRefName);
            if(rscDescBean == null)
            {
                rscDescBean = weblogicEnterpriseBean.createResourceDescription();
                rscDescBean.setResRefName(rscRefName);
            }
            // Only one of the two fields is set per call; a reused description keeps whatever is
            // in the other field.
            if(useResourceLink)
            {
                rscDescBean.setResourceLink(vendorRscRefName);
            }
            else
            {
                rscDescBean.setJNDIName(vendorRscRefName);
            }
        }
        
        return;
    }
    
    // private
    /** Indicates that the resource is allocated by the container. */
    private static final String RES_AUTH_CONTAINER = "Container";

}
