package com.bea.wlw.runtime.vendorresource;

import com.bea.control.annotations.VendorResourceEnvRef;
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
 * Do checking for the VendorResourceEnvRef annotation.
 * @exclude true
 */
public class VendorResourceEnvAnnotationProcessor
    extends TwoPhaseAnnotationProcessor
{
    public VendorResourceEnvAnnotationProcessor(
            Set<AnnotationTypeDeclaration> atds, AnnotationProcessorEnvironment env)
    {
        super(atds, env);
    }

    // See TwoPhaseAnnotationProcessor javadoc.
    public void check()
    {
        super.check();
        
        return;
    }
    

    // See TwoPhaseAnnotationProcessor javadoc.
    public void generate(Declaration decl)
    {
        return;
    }

    /**
     * Same hierarchy walk and error keys as VendorResourceAnnotationProcessor.check; only the
     * per-control checks differ.
     */
    public void check(Declaration decl)
    {
        if (decl instanceof InterfaceDeclaration) 
        {

            boolean isJMSControl = false;
            boolean isJdbcControl = false;
            // Breadth-first queue over superinterfaces. Without a visited set, shared ancestors
            // are examined again.
            LinkedList<InterfaceDeclaration> allSupers = new LinkedList<InterfaceDeclaration>();
            InterfaceDeclaration idecl = (InterfaceDeclaration) decl;
            
            //Superinterfaces
            Collection superInterfaces = idecl.getSuperinterfaces();
            for (Object eachSuper : superInterfaces) {
                    InterfaceDeclaration superInterface = 
                        ((InterfaceType) eachSuper).getDeclaration();
                    allSupers.addLast(superInterface);
            }
            
            //now look through superinterfaces  looking for the JMS or JDBC control
            InterfaceDeclaration thisSuper = null;
            // The first JMSControl or JdbcControl dequeued decides which check runs.
            while((thisSuper = allSupers.poll()) != null)
            {
                String ifaceName = thisSuper.getQualifiedName();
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
            printError(decl, "vendor.rsc.anno.only.on.control.extensions");
        }
    }
    
    /**
     * Check usage for a @JMSControl-derived interface declaration.
     * @param decl - an interface declaration that extends JMSControl.
     */
    private void checkJMSUsage(InterfaceDeclaration decl)
    {
        // The env ref maps the send destination, not the connection factory. A missing annotation
        // becomes a null.
        VendorResourceEnvRef rscRefEnvAnno = 
            decl.getAnnotation(VendorResourceEnvRef.class);
        String vendorRscRefEnvName = (rscRefEnvAnno !=null) ? rscRefEnvAnno.value() : null;

        JMSControl.Destination destAnno = 
            decl.getAnnotation(JMSControl.Destination.class);
        // Both values are null when @Destination is absent, so the rules needing a destination
        // report errors then.
        JMSControl.DestinationType destType = (destAnno != null) ? destAnno.sendType() : null;
        String destJndi = (destAnno != null) ? destAnno.sendJndiName() : null; 
        
        //if the sendJndiName is app-scoped, a @VendorResourceEnvRef is req'd 
        // ...and vice versa
        if( (destJndi != null ) &&
                destJndi.startsWith(JNDI_APPSCOPED_PREFIX) &&
                (vendorRscRefEnvName == null))
        {
            printError(decl, "vendor.rscenv.anno.jms.compenv.with.no.rscenv.anno");
        }
        //vendorRscRefEnvName shouldn't be specced unless there's a sendjndi
        if((vendorRscRefEnvName !=null ) && (destJndi == null))
        {
            printError(decl, "vendor.rscenv.anno.jms.with.no.sendjndi");
        }
        //if there's a vendor jndi, it better be an appscoped jndi name
        if( (vendorRscRefEnvName !=null ) &&
            (destJndi != null) &&
            !destJndi.startsWith(JNDI_APPSCOPED_PREFIX))
        {
            printError(decl, "vendor.rscenv.anno.jms.with.no.compenv.sendjndi");
        }
        //rscref env isn't allowed for auto jndi destinations
        if((vendorRscRefEnvName !=null ) &&
            (destType == JMSControl.DestinationType.Auto))
        {
            printError(decl, "vendor.rscenv.anno.jms.cant.use.auto.desttype");
        }
        
    }
    
    /**
     * Check usage for a @JdbcControl-derived interface declaration.
     * @param decl - an interface declaration that extends JdbcControl.
     */
    private void checkJdbcUsage(InterfaceDeclaration decl)
    {
        //a jdbc control can't have a vendor db resource env ref
        VendorResourceEnvRef rscRefEnvAnno = 
            decl.getAnnotation(VendorResourceEnvRef.class);
        // Any @VendorResourceEnvRef on a JDBC control is an error, whatever its value.
        if(rscRefEnvAnno != null)
        {
            printError(decl, "vendor.rscenv.anno.not.allowed.on.jdbccontrol");
        }
    }
    
    
    /**
     * Duplicated from VendorResourceAnnotationProcessor; both values must stay equal so the two
     * processors classify names the same way.
     */
    public static final String JNDI_APPSCOPED_PREFIX = "java:comp/env/";
}
