/*
 * Checks where the VendorResourceRef annotation may be used and reports misuse as errors. The
 * per-declaration check accepts only interfaces. It searches their superinterface hierarchy for
 * JMSControl or JdbcControl, then makes sure the vendor resource name agrees with that control's
 * JNDI name. For JMS the name compared is the connection factory; for JDBC it is the data source.
 * Generation is empty, so the processor only emits errors identified by message keys.
 */
package com.bea.wlw.runtime.vendorresource;

import com.bea.control.annotations.VendorResourceRef;
import com.sun.mirror.apt.AnnotationProcessorEnvironment;
import com.sun.mirror.declaration.AnnotationTypeDeclaration;
import com.sun.mirror.declaration.Declaration;
import com.sun.mirror.declaration.InterfaceDeclaration;
import com.sun.mirror.type.InterfaceType;

import java.util.Collection;
import java.util.LinkedList;
import java.util.Set;

import org.apache.beehive.controls.runtime.generator.apt.TwoPhaseAnnotationProcessor;
import org.apache.beehive.controls.system.jdbc.JdbcControl;
import org.apache.beehive.controls.system.jms.JMSControl;

/**
 * Do checking for the VendorResourceRef annotation.
 * @exclude true
 */
public class VendorResourceAnnotationProcessor
    extends TwoPhaseAnnotationProcessor
{
    /**
     * Passes the annotation type declarations and environment to the base class unchanged.
     */
    public VendorResourceAnnotationProcessor(
            Set<AnnotationTypeDeclaration> atds, AnnotationProcessorEnvironment env)
    {
        super(atds, env);
    }

    // See TwoPhaseAnnotationProcessor javadoc.
    public void check()
    {
        // Adds nothing to the base class's check; the rules for this annotation live in
        // check(Declaration).
        super.check();
        
        return;
    }
    

    // See TwoPhaseAnnotationProcessor javadoc.
    public void generate(Declaration decl)
    {
        // No code is generated for this annotation.
        return;
    }

    public void check(Declaration decl)
    {
        if (decl instanceof InterfaceDeclaration) 
        {

            boolean isJMSControl = false;
            boolean isJdbcControl = false;
            // Queue of superinterfaces still to examine: entries are appended at the tail and
            // polled from the head, so the hierarchy is searched breadth-first, one level at a
            // time.
            LinkedList<InterfaceDeclaration> allSupers = new LinkedList<InterfaceDeclaration>();
            InterfaceDeclaration idecl = (InterfaceDeclaration) decl;
            
            //Superinterfaces
            Collection superInterfaces = idecl.getSuperinterfaces();
            // Seeds the queue with the direct superinterfaces; the raw Collection's elements are
            // cast to InterfaceType.
            for (Object eachSuper : superInterfaces) {
                    InterfaceDeclaration superInterface = 
                        ((InterfaceType) eachSuper).getDeclaration();
                    allSupers.addLast(superInterface);
            }
            
            //now look through superinterfaces  looking for the JMS or JDBC control
            InterfaceDeclaration thisSuper = null;
            // poll returns null once the queue is empty, ending the search with neither flag set.
            // Each break stops at the first match, so if both controls are reachable, the one
            // fewer levels up wins.
            while((thisSuper = allSupers.poll()) != null)
            {
                String ifaceName = thisSuper.getQualifiedName();
                // Matches on fully qualified names, so only the exact JMSControl or JdbcControl
                // interface counts, not a same-named type elsewhere.
                if(ifaceName.equals(JMSControl.class.getName()))
                {
                    isJMSControl = true;
                    break;
                }
                else if(ifaceName.equals(JdbcControl.class.getName()))
                {
                    isJdbcControl = true;
                    break;
                }
                else
                {
                    //keep traversing the hierarchy
                    Collection superSuperInterfaces = thisSuper.getSuperinterfaces();
                    for (Object eachSuper : superSuperInterfaces) {
                            InterfaceDeclaration superInterface = 
                                ((InterfaceType) eachSuper).getDeclaration();
                            allSupers.addLast(superInterface);
                    }
                }
                
            }
            
            //if it's a jms or jdbc control, validate the usage
            if(isJMSControl)
            {
                checkJMSUsage(idecl);
            }
            else if (isJdbcControl)
            {
                checkJdbcUsage(idecl);
            }
            else
            {
                //must be used on a jms or jdbc control
                printError(decl, "vendor.rsc.anno.not.allowed.here");
            }

        } 
        else 
        {
            // Classes, methods and other non-interface declarations are rejected before any
            // hierarchy search.
            printError(decl, "vendor.rsc.anno.only.on.control.extensions");
        }
    }
    
    /**
     * Check usage for a @JMSControl-derived interface declaration.
     * @param decl - an interface declaration that extends JMSControl.
     */
    private void checkJMSUsage(InterfaceDeclaration decl)
    {
        JMSControl.Destination destAnno = 
            decl.getAnnotation(JMSControl.Destination.class);
        VendorResourceRef rscRefAnno = 
            decl.getAnnotation(VendorResourceRef.class);
        
        // An absent annotation becomes null, so the rules below treat missing and present
        // uniformly.
        String vendorRscRefName = (rscRefAnno != null) ? rscRefAnno.value() : null;
        String factoryJndi = (destAnno != null) ? destAnno.jndiConnectionFactory() : null;   
        
        // An app-scoped factory such as "java:comp/env/jms/QCF" needs a VendorResourceRef to map
        // it to a vendor resource.
        if( (factoryJndi != null) 
                && factoryJndi.startsWith(JNDI_APPSCOPED_PREFIX)
                && (vendorRscRefName == null))
        {
            printError(decl, "vendor.rscref.anno.jms.compenv.with.no.rscref.anno");
        }
        //vendorRscRefName shouldn't be specified unless there's a jms connection factory
        if((vendorRscRefName !=null ) && (factoryJndi == null))
        {
            // A vendor name with no connection factory has nothing to map. If the Destination
            // annotation is missing, factoryJndi is null and this rule fires too.
            printError(decl, "vendor.rscref.anno.jms.with.no.jndi.connfactory");
        }
        
        
        // A factory like "jms/QCF" is not app-scoped, so a vendor name paired with it is rejected.
        // These three rules exclude one another, so each declaration receives at most one error
        // here.
        if( (vendorRscRefName !=null ) &&
            (factoryJndi != null) &&
            !factoryJndi.startsWith(JNDI_APPSCOPED_PREFIX))
        {
            printError(decl, "vendor.rscref.anno.jms.with.no.compenv.connfactory");
        }
        
    }
    
    /**
     * Check usage for a @JdbcControl-derived interface declaration.
     * @param decl - an interface declaration that extends JdbcControl.
     */
    private void checkJdbcUsage(InterfaceDeclaration decl)
    {
        VendorResourceRef rscRefAnno = 
            decl.getAnnotation(VendorResourceRef.class);
        String vendorRscRefName = (rscRefAnno != null) ? rscRefAnno.value() : null;
         
        
        JdbcControl.ConnectionDataSource cxnAnno = 
            decl.getAnnotation(JdbcControl.ConnectionDataSource.class);
        // Mirrors the JMS rules, using the data source jndiName in place of the connection
        // factory.
        String dataSourceJndi = (cxnAnno != null) ? cxnAnno.jndiName() : null;
        
        
        if( (dataSourceJndi != null ) &&
            (dataSourceJndi.startsWith(JNDI_APPSCOPED_PREFIX)) &&
            (vendorRscRefName == null))
        {
            printError(decl, "vendor.rscref.anno.jdbc.compenv.with.no.rscref.anno");
        }
        //vendorRscRefName shouldn't be specified unless there's a datasource jndi
        if((vendorRscRefName !=null ) && (dataSourceJndi == null))
        {
            printError(decl, "vendor.rscref.anno.jdbc.with.no.datasource.jndi");
        }
        
        
        if( (vendorRscRefName !=null ) &&
            (dataSourceJndi != null) &&
            !dataSourceJndi.startsWith(JNDI_APPSCOPED_PREFIX))
        {
            printError(decl, "vendor.rscref.anno.jdbc.with.no.compenv.datasource.jndi");
        }
    }
    
    /**
     * Prefix that marks an app-scoped JNDI name; startsWith needs the trailing slash, so
     * "java:comp/env" alone does not match.
     */
    public static final String JNDI_APPSCOPED_PREFIX = "java:comp/env/";
}
