/*
 * Enforces @Security annotations on control method calls and callback-security roles on control
 * events, using WebLogic authorization. Before a method call, preInvoke deploys role policies for
 * the control interface's public methods once per interface, checks the current subject against
 * the method's resource, and may push a run-as subject that postInvoke later pops. Before an
 * event, preEvent deploys one resource per external callback event once per parent class and
 * control id, then checks access to the handler. Deployment records are static concurrent
 * collections keyed by soft class references, while the run-as flag belongs to each instance.
 * Subclasses supply the application name and the context handler.
 */
package com.bea.wlw.runtime.interceptors.security;

import com.bea.control.ExternalCallbackTarget;
import com.bea.control.annotations.Security;
import com.bea.control.interceptors.SecurityInterceptor;
import com.bea.wlw.runtime.control.security.authorization.ControlEventHandlerResource;
import com.bea.wlw.runtime.control.security.authorization.SecurityDeploymentUtil;
import com.bea.wlw.runtime.core.util.ControlCallbackUtils;
import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import java.lang.ref.SoftReference;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.security.auth.login.LoginException;

import org.apache.beehive.controls.api.ControlException;
import org.apache.beehive.controls.api.bean.ControlBean;
import org.apache.beehive.controls.api.context.ControlBeanContext;
import org.apache.beehive.controls.api.events.EventHandler;
import org.apache.beehive.controls.api.events.EventSet;
import org.apache.beehive.controls.runtime.bean.ControlContainerContext;

import weblogic.application.ApplicationAccess;
import weblogic.application.ApplicationContext;
import weblogic.application.ApplicationDescriptor;
import weblogic.j2ee.descriptor.wl.ApplicationSecurityRoleAssignmentBean;
import weblogic.j2ee.descriptor.wl.SecurityBean;
import weblogic.j2ee.descriptor.wl.WeblogicApplicationBean;
import weblogic.management.configuration.AppDeploymentMBean;
import weblogic.security.acl.internal.AuthenticatedSubject;
import weblogic.security.service.AuthorizationManager;
import weblogic.security.service.AuthorizationManagerDeployHandle;
import weblogic.security.service.ContextHandler;
import weblogic.security.service.ControlResource;
import weblogic.security.service.PrincipalAuthenticator;
import weblogic.security.service.PrivilegedActions;
import weblogic.security.service.SecurityApplicationInfo;
import weblogic.security.service.SecurityApplicationInfoImpl;
import weblogic.security.service.SecurityServiceException;
import weblogic.security.spi.ApplicationInfo;

public abstract class SecurityInterceptorImpl
    extends ControlSecurity
    implements SecurityInterceptor
{
    private static WlwLogger _logger = WlwLogger.getInstance(SecurityInterceptorImpl.class);

    /**
     * Order matters: policies are deployed before the role check, and the check runs under the
     * caller's subject before any run-as subject is pushed.
     */
    public void preInvoke(ControlBean cb, Method m, Object[] args)
    {
        Security msecurity = m.getAnnotation(Security.class);
        Security csecurity = (Security) cb.getControlInterface().getAnnotation(Security.class);

        // If there are no annotations, then we don't care about securing this method
        // through this interceptor.
        if (csecurity == null && msecurity == null) return;

        // Make sure the control's method policies are deployed
        deployControl(cb);

        // Null roles mean no rolesAllowed on either the method or the interface, so the call goes
        // on without an authorization check even when other @Security values are set.
        String[] roles = getRolesAllowed(cb, m);
        if ((roles != null) && !isInRole(cb, m, args))
            throw new SecurityException(ControlResources.getString("crtl_sec_method_violation", getCurrentSubject(),
                                                                   m.getName(), cb.getControlInterface().getName()));

        // Run-as resolution: method runAsPrincipal, then interface runAsPrincipal, then a
        // principal mapped from runAs; e.g. method runAs="Mgr" with interface runAsPrincipal="bob"
        // runs as bob, because the interface principal is read before the role is resolved.
        String runAsPrincipal = null;
        if (msecurity != null) runAsPrincipal = nullOrNotEmpty(msecurity.runAsPrincipal());
        if ((runAsPrincipal == null) && (csecurity != null))
            runAsPrincipal = nullOrNotEmpty(csecurity.runAsPrincipal());

        // runAs follows the same method-then-interface order, and it is used only when no
        // principal was named at either level.
        String runAs = null;
        if (msecurity != null) runAs = nullOrNotEmpty(msecurity.runAs());
        
        if ((runAs == null) && (csecurity != null))
            runAs = nullOrNotEmpty(csecurity.runAs());

        if ((runAs != null) && (runAsPrincipal == null))
            runAsPrincipal = getPrincipalForRole(cb, runAs);

        // Blank values were turned into null above, so only a non-blank principal or role leads to
        // a push.
        if (runAsPrincipal != null) pushPrincipal(cb, runAsPrincipal, args);
    }

    public void postInvoke(ControlBean cb, Method m,
                           Object[] args, Object retval, Throwable t)
    {
        // Pops only if preInvoke pushed on this instance; calls that returned early or resolved no
        // principal leave the flag false.
        popPrincipal(cb);
    }

    public void preEvent(ControlBean cb, Class eventSet,
                         Method m, Object[] args)
    {
        // The parent is the client class that holds the control; together with the control id it
        // keys the deployment record.
        Class parent = ControlCallbackUtils.getParentControlBeanClientClass(cb);
        String appName = getApplicationName(cb);
        String moduleName = ApplicationAccess.getApplicationAccess().getCurrentModuleName();
        
        // ensure security is deployed and ready to go
        deployControlEventHandlerResources(appName, moduleName, cb, parent);

        // The check uses the same application, module, parent, control and event as deployment,
        // with the event arguments in the context handler.
        if (!canAccessEventHandler(appName,
                                   moduleName, 
                                   parent, 
                                   cb, 
                                   eventSet, 
                                   m, 
                                   args))
        {
            throw new SecurityException(ControlResources.getString("crtl_sec_event_handler_violation",
                                                                   getCurrentSubject(), cb.getControlID(),
                                                                   eventSet.getCanonicalName(), m.getName(),
                                                                   parent.getCanonicalName()));
        }
    }

    public void postEvent(ControlBean cb, Class eventSet, Method m,
                          Object[] args, Object retVal, Throwable t)
    {
    }

    // Method level annotations override control level annotations.
    protected String[] getRolesAllowed(ControlBean cb, Method m)
    {
        // if there are no annotations then the method is not protected. 
        Security msecurity = m.getAnnotation(Security.class);
        Security csecurity = (Security) cb.getControlInterface().getAnnotation(Security.class);
        // With neither annotation present the method is unprotected, and null is returned without
        // reading rolesAllowed.
        if (csecurity == null && msecurity == null) return null;

        String[] roles = null;
        if (msecurity != null) roles = nullOrNotEmpty(msecurity.rolesAllowed());
        // A method-level rolesAllowed that is absent or blank falls back to the interface's value.
        if ((roles == null) && (csecurity != null)) roles = nullOrNotEmpty(csecurity.rolesAllowed());

        return roles;
    }

    protected String nullOrNotEmpty(String str)
    {
        // Whitespace-only strings count as empty; non-empty strings are returned untrimmed.
        if ((str == null) || (str.trim().length() == 0)) return null;
        return str;
    }
    
    protected String[] nullOrNotEmpty(String[] strs)
    {
        // Only a one-element array with a blank entry counts as empty: {" "} gives null, while
        // {"", "admin"} is returned as is.
        if ((strs == null) || (strs.length == 0) ||
            ((strs.length == 1) && (nullOrNotEmpty(strs[0]) == null)))
            return null;
        return strs;
    }

    protected ControlContainerContext getControlContainerContext(ControlBean cb)
    {
        ControlBeanContext cbc = cb.getControlBeanContext();
        // Walks up the bean context chain from the control's own context until a container context
        // is found; reaching the top without one throws ControlException.
        while (cbc != null) {
            if (cbc instanceof ControlContainerContext) return (ControlContainerContext) cbc;
            cbc = (ControlBeanContext) cbc.getBeanContext();
        }

        throw new ControlException(ControlResources.getString("ctrl_sec_no_container_context_found",
                                                              cb.getControlInterface().getCanonicalName()));
    }

    protected boolean isInRole(ControlBean cb, Method m, Object[] args)
    {
        // The resource is keyed by the method signature, so overloads with different parameter
        // types are checked as separate resources.
        AuthorizationManager mgr = getAuthorizationManager(getSecurityRealm(cb));

        return mgr.isAccessAllowed(getCurrentSubject(),
                                   getControlResource(cb, m),
                                   getContextHandler(cb, args));
    }

    protected boolean canAccessEventHandler(String appName,
                                            String moduleName,
                                            Class parent,
                                            ControlBean cb,
                                            Class eventSet, 
                                            Method eventMethod, 
                                            Object [] args)
    {
        // The event handler resource is built from the same inputs passed to
        // deployControlEventHandlerResource.
        AuthorizationManager mgr = getAuthorizationManager(getSecurityRealm(cb));
        
        // create control resource
        ControlEventHandlerResource cr = 
            SecurityDeploymentUtil.getControlEventHandlerResource(appName, 
                                                                  moduleName, 
                                                                  parent, 
                                                                  cb, 
                                                                  eventSet, 
                                                                  eventMethod); 
       
       AuthenticatedSubject as = getCurrentSubject();
       
       // check authorization
       return mgr.isAccessAllowed(as, 
                                  cr,
                                  getContextHandler(cb, args));
    }

    protected ControlResource getControlResource(ControlBean cb, Method m)
    {
        // Parameter types are named with Class.getName, so foo(int, String) gives {"int",
        // "java.lang.String"}, and the resource also carries the application, interface and method
        // names.
        Class[] params = m.getParameterTypes();
        String [] sparams = new String[params.length];
        for (int i = 0; i < params.length; i++) sparams[i] = params[i].getName();
        return new ControlResource(getApplicationName(cb), cb.getControlInterface().getName(), 
                m.getName(), sparams);
       
    }

    /**
     * Feeds resource names, the descriptor lookup for run-as roles and the deployment component
     * name.
     */
    protected abstract String getApplicationName(ControlBean cb);

    /**
     * A new handler on each call exposes the current arguments to the authorization and
     * authentication services.
     */
    protected abstract ContextHandler getContextHandler(ControlBean cb, Object[] args);

    // In 'weblogic.xml' the <security-role-assignment> defines the principals
    // that are assigned to a given named role.
    protected String getPrincipalForRole(ControlBean cb, String role)
    {
        ApplicationSecurityRoleAssignmentBean[] assignments = null;
        String[] principals = null;

        WeblogicApplicationBean wappbean = null;
        SecurityBean sbean = null;
        // Reads the application's WebLogic descriptor to find the principals assigned to the role.
        ApplicationContext context = ApplicationAccess.getApplicationAccess().
                                     getApplicationContext(getApplicationName(cb));
        ApplicationDescriptor appdesc = (context.getApplicationDescriptor());

        // Any failure reading the descriptor is treated as having no descriptor, which leads to
        // the role-name fallback.
        try {
            if (appdesc != null) wappbean = (WeblogicApplicationBean) appdesc.getWeblogicApplicationDescriptor();
        } catch (Exception x) {
            wappbean = null;
        }
        if (wappbean != null) sbean = wappbean.getSecurity();
        if (sbean != null) {
            assignments = sbean.getSecurityRoleAssignments();

            // The loop does not stop at a match, so when several assignments name the role the
            // last one's principals are used, and of those only the first.
            for (int i=0; i < assignments.length; i++) {
                 ApplicationSecurityRoleAssignmentBean asgn = assignments[i];
                 if (asgn.getRoleName().equals(role))
                     principals = asgn.getPrincipalNames();
            }
        }

        // If a role exists, and has one principal, then run as that principal.
        if ((principals != null) && (principals.length >= 1))
            return principals[0];

        // Otherwise use the role name as the principal name
        return role;
    }
    
    protected AuthenticatedSubject getSubjectFor(ControlBean cb,
                                                 String identity,
                                                 Object [] args)
    {
        // Impersonates the identity through the realm's principal authenticator with no password
        // passed; a LoginException becomes an unchecked SecurityException that names the identity.
        try {
            return getPrincipalAuthenticator(cb).
                   impersonateIdentity(identity, getContextHandler(cb, args));
        }
        catch (LoginException le) {
            throw new SecurityException(ControlResources.getString("crtl_sec_cannot_authenticate", identity), le);
        }
    }
    

    protected PrincipalAuthenticator getPrincipalAuthenticator(ControlBean cb)
    {
        return getPrincipalAuthenticator(getSecurityRealm(cb));
    }

    // This deploys the control and all its method level resources.
    protected void deployControl(ControlBean cb)
    {
        // The interface is recorded only after all its method policies deploy and the deployment
        // ends, so a failure leaves it undeployed and the next call retries.
        if (isControlDeployed(cb)) return;

        // The component name is the deployment's application identifier, a dot and the interface
        // name, so each control interface gets its own policy deployment.
        ApplicationContext context =
            ApplicationAccess.getApplicationAccess().getApplicationContext(getApplicationName(cb));
        AppDeploymentMBean mbean = context.getAppDeploymentMBean();
        String componentName = mbean.getApplicationIdentifier();
        componentName += "." + cb.getControlInterface().getName();
        
        SecurityApplicationInfo appInfo =
            new SecurityApplicationInfoImpl(null,
                                            ApplicationInfo.ComponentType.CONTROL_RESOURCE, 
                                            componentName);
        AuthorizationManager mgr = getAuthorizationManager(getSecurityRealm(cb));
        
        AuthorizationManagerDeployHandle hndl = null;
        try {
            // If starting fails, nothing has been deployed and no end call is made.
            hndl = mgr.startDeployPolicies(appInfo);
        }
        catch (SecurityServiceException e) {
            throw new SecurityException(ControlResources.getString("ctrl_sec_start_deploy_policy_error",
                                                                   getApplicationName(cb)), e);
        }
        
        try {
            try {
                deployControlMethods(hndl, cb);
            }
            catch (SecurityServiceException e) {
                throw new SecurityException(ControlResources.getString("ctrl_sec_deploy_policy_error",
                                                                       getApplicationName(cb)), e);
            }
        } finally {
            // endDeployPolicies runs even when a method policy fails; an exception thrown here
            // replaces any earlier one from the deploy step.
            try {
                mgr.endDeployPolicies(hndl);
            }
            catch (SecurityServiceException e) {
                throw new SecurityException(ControlResources.getString("ctrl_sec_end_deploy_policy_error",
                                                                       getApplicationName(cb)), e);
            }
        }
        _deployedControls.add(new ClassReference(cb.getControlInterface()));

    }
    
    
    /** Deploy a ControlEventHandlerResource for every handler in the
     * control of cb.
     * The roles associated with this handler will be the rolesAllowed
     * from the handler's @CallbackSecurity annotation.
     * If no roles are defined at the method callback, the "rolesAllowed"
     * of the control's ExternalCallbackTarget.CallbackSecurity property set
     * will be used.
     * If no roles are specified for the method or in the property set, 
     * no roles are added for that resource.
     */
    protected void
    deployControlEventHandlerResources(String appName, 
                                       String moduleName, 
                                       ControlBean cb,
                                       Class parent)
    {
        // ensure that resources are added once
        if (hasBeenDeployed(parent, cb)) return;
       
        // Property-set roles on the control apply to any event that has no handler-level roles.
        String [] fieldRoles = getCallbackRolesFromControl(cb);

        boolean fieldLevelRolesExist = fieldRoles != null && fieldRoles.length > 0;

        // get updated roles for each event handler
        Map<Class, Map<String,String[]>> eventHandlerRoles = getRolesForAllEventHandlers(parent, cb);
        
        // Every @EventSet type nested in the control interface or its superinterfaces is a key
        // here, even when its map is empty.
        Set<Class> eventSets = eventHandlerRoles.keySet();
        
        // create control event handler security resources
        // for this control
        for (Class eventSet : eventSets) {
            
            Map<String, String[]> methodRoles = eventHandlerRoles.get(eventSet);
            
            if (methodRoles == null) methodRoles = new HashMap<String, String[]>();            
             
            Method[] events = eventSet.getDeclaredMethods();
            
            if (events == null) continue;
            
            for (Method event : events) {
                        
                // Only events marked @ExternalCallbackEvent get a deployed resource.
                ExternalCallbackTarget.ExternalCallbackEvent ect = event.
                    getAnnotation(ExternalCallbackTarget.ExternalCallbackEvent.class);

                if (ect != null) {
                    
                    String [] roles = methodRoles.get(event.getName());
                    
                    // Handler roles win over property-set roles; when neither exists, roles stays
                    // null and the resource is still deployed with it.
                    if (roles == null && fieldLevelRolesExist) roles= fieldRoles;
                    
                    // The utility's own SecurityException type is rethrown as a runtime
                    // SecurityException naming the control id, event set, event and parent.
                    try {
                        SecurityDeploymentUtil.
                            deployControlEventHandlerResource(appName, 
                                                              moduleName,
                                                              parent, 
                                                              cb, 
                                                              eventSet, 
                                                              event, 
                                                              roles, 
                                                              kernelId);
                    } catch (com.bea.wlw.runtime.control.security.authorization.SecurityException se) {
                        throw new SecurityException(ControlResources.
                            getString("crtl_sec_could_not_deploy_event_handler_resource",
                                      cb.getControlID(),
                                      eventSet.getCanonicalName(), 
                                      event.getName(),
                                      parent.getCanonicalName()));
                    }
                }
            }
        }
        // Recorded only after every event deploys, so a failure partway leaves the pair unrecorded
        // and the next event deploys again.
        captureDeployment(parent, cb);
    }
    
    private void captureDeployment(Class parent, ControlBean cb) 
    {
        // Two threads may both find no set; putIfAbsent keeps the first set stored and the other
        // thread adopts it, so no control id is lost.
        Set<String> cbs = _deployedControlEventHandlers.get(new ClassReference(parent));
        
        if (cbs == null) {
            cbs = ConcurrentHashMap.newKeySet();
            Set<String> recorded = _deployedControlEventHandlers.putIfAbsent(new ClassReference(parent) ,cbs);
            if (recorded != null) cbs = recorded;
        }
        
        String cid = cb.getControlID();
        
        if (!cbs.contains(cid)) cbs.add(cid);
    }
    
    private boolean hasBeenDeployed(Class parent, ControlBean cb) 
    {
        Set cbs = 
            _deployedControlEventHandlers.
            get(new ClassReference(parent));
        
        // A parent class with no record means no control under it has been deployed.
        if (cbs == null) return false;
        
        return cbs.contains(cb.getControlID());
    }
    

    // Returns, for each event set of the control, a map of event names to the
    // roles from the @CallbackSecurity annotated event handlers in parent and its superclasses.
    private Map<Class, Map<String,String[]>>
    getRolesForAllEventHandlers(Class parent, 
                                ControlBean cb)
    {
        HashMap<Class, Map<String, String[]>> eventSets = 
            new HashMap<Class, Map<String, String[]>>();
        
        // Null inputs give an empty map, so deployment then does nothing for the control.
        if (parent == null || cb == null) return eventSets;
        
        // Event sets are the nested types annotated @EventSet of the control interface and of the
        // interfaces it extends. Each gets a map, even an empty one, so every event set is visited
        // during deployment.
        List<Class> ifaces = new ArrayList<Class>(Arrays.asList(cb.getControlInterface()));
        List<Class> innerInterfaces = new ArrayList<Class>();
        // The list grows while it is walked, so superinterfaces at any depth are visited, and each
        // adds its nested types as candidate event sets.
        for (int i = 0; i < ifaces.size(); i++) {
            ifaces.addAll(Arrays.asList(ifaces.get(i).getInterfaces()));
            innerInterfaces.addAll(Arrays.asList(ifaces.get(i).getDeclaredClasses()));
        }
        
        if (innerInterfaces.isEmpty()) return eventSets;
        
        // for each event set
        for (Class eventSet : innerInterfaces) {
            EventSet esAnnot = (EventSet) eventSet.getAnnotation(EventSet.class);
            if (esAnnot != null) {
                
                Map<String,String[]> methodRoles = new HashMap<String,String[]>();
                
                eventSets.put(eventSet, methodRoles);
                
                // get updated roles for this event set
                
                String controlId = cb.getControlID();
                
                // A null control id leaves this event set's map empty, so only property-set roles
                // can apply.
                if (controlId != null) {
                    // the field name is the last segment of the control id
                    int idx = controlId.lastIndexOf('/');
                    
                    // E.g. "outer/inner/myCtrl" becomes "myCtrl"; an id with no '/' is used whole,
                    // and one ending in '/' is left unchanged.
                    if (idx >= 0 && (idx + 1 < controlId.length()))
                        controlId = controlId.substring(idx + 1);
                    
                    // Reads declared methods of parent and each superclass, so private handlers
                    // are included.
                    for (Class c = parent; c != null; c = c.getSuperclass()) {
                        for (Method method : c.getDeclaredMethods()) {
                            ExternalCallbackTarget.CallbackSecurity cbSecAnn =
                                method.getAnnotation(ExternalCallbackTarget.CallbackSecurity.class);
                            if (cbSecAnn != null) {
                                EventHandler eHandler =
                                    method.getAnnotation(EventHandler.class);
                                if (eHandler != null) {
                                    String field = eHandler.field();
                                    if (field != null) {
                                        // A handler contributes only when its field, event set and
                                        // event name all match and its rolesAllowed is non-blank.
                                        // If two handlers match one event, the later found
                                        // wins, parent's methods being read before those of
                                        // its superclasses.
                                        if (field.equals(controlId)) {
                                            Class eh = eHandler.eventSet();
                                            if (eventSet == eh) {
                                                String eventName = eHandler.eventName();
                                                if (eventName != null) {
                                                    String [] cbroles =
                                                        nullOrNotEmpty(cbSecAnn.rolesAllowed());
                                                    // A blank rolesAllowed adds no entry, so that event
                                                    // falls back to property-set roles.
                                                    if (cbroles != null)
                                                        methodRoles.put(eventName, cbroles);
                                                }       
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        
        return eventSets;
    }
    
    protected boolean isControlDeployed(ControlBean cb)
    {
        // Matches because ClassReference equality compares the referenced Class objects, not the
        // wrappers.
        return _deployedControls.contains(new ClassReference(cb.getControlInterface()));
    }
    
    boolean isCallbackMethod(Method m) 
    {
        Class cls = m.getDeclaringClass();
        // A method counts as a callback when its declaring interface is annotated @EventSet.
        return cls.getAnnotation(EventSet.class) != null;
    }

    protected String getSecurityRealm(ControlBean cb) 
    {
        // The same fixed realm name for every control unless a subclass overrides this.
        return "weblogicDEFAULT";
    }

    protected void pushPrincipal(ControlBean cb, String principal, Object[] args)
    {
        AuthenticatedSubject subj = getSubjectFor(cb, principal, args);
        // A null subject pushes nothing and leaves _pushed false, so postInvoke will not pop.
        if (subj == null) return;

        try {
            pushSubject(subj);
        }
        catch (SecurityException e) {
            throw new SecurityException(ControlResources.getString("ctrl_sec_cannot_set_principal", principal), e);
        }
        // Set only after a successful push, so a failed push is never popped.
        _pushed = true;
    }

    protected void popPrincipal(ControlBean cb)
    {
        if (_pushed) {
            popSubject();
            _pushed = false;
        }
    }

    //
    // Private classes, data, and methods
    //

    private static class ClassReference extends SoftReference<Class>
    {
        /**
         * Holds the class through a soft reference, so the static deployment records keep no
         * strong reference to it.
         */
        ClassReference(Class cls)
        {
            super(cls);
        }

        public int hashCode()
        {
            // A cleared reference hashes to 0.
            Class cls = get(); if (cls == null) return 0;
            return cls.hashCode();
        }

        public boolean equals(Object obj)
        {
            if (!(obj instanceof ClassReference)) return false;
            Class ocls = ((ClassReference) obj).get();
            Class cls = get();
            // A cleared reference equals nothing, not even itself, and identity is required, so
            // same-named classes from different loaders differ.
            if ((ocls == null) || (cls == null)) return false;
            return ocls == cls;
        }
    }

    /**
     * Static, so shared by every interceptor instance loaded by this class loader, and concurrent,
     * since calls and events on several threads read and record deployments.
     */
    private static Set<ClassReference> _deployedControls =
        ConcurrentHashMap.newKeySet();
    /**
     * Maps each parent class to the ids of the controls whose event resources are deployed under
     * it; each id set is concurrent as well.
     */
    private static Map<ClassReference, Set<String>> _deployedControlEventHandlers = 
        new ConcurrentHashMap<ClassReference, Set<String>>();
    /**
     * Per-instance flag set by pushPrincipal and cleared by popPrincipal, so each run-as push is
     * matched by one pop.
     */
    private boolean _pushed;

    private String[] getCallbackRolesFromControl(ControlBean cb) {
        // get field-level roles from control property set
        ExternalCallbackTarget.CallbackSecurity csecurity = null;

        // No bean context, no CallbackSecurity property set or blank roles all give null.
        ControlBeanContext cbc = cb.getControlBeanContext();
        String[] controlRoles = null;
        if (cbc != null) {
            csecurity = 
                cbc.
                getControlPropertySet(ExternalCallbackTarget.CallbackSecurity.class);
        }
        if (csecurity != null) {
            controlRoles = nullOrNotEmpty(csecurity.rolesAllowed());
        }

        return controlRoles;
    } 
    
    private void deployControlMethods(AuthorizationManagerDeployHandle hndl, 
                                      ControlBean cb)
        throws SecurityServiceException
    {
        String[] roles = null;
        
        AuthorizationManager mgr = 
            getAuthorizationManager(getSecurityRealm(cb));
        
        // getMethods includes public methods inherited from superinterfaces, so each of them gets
        // a policy when it has rolesAllowed.
        Method[] mthds = cb.getControlInterface().getMethods();
        
        for (int i = 0; i < mthds.length; i++) {
            Method m = mthds[i];
            roles = getRolesAllowed(cb, m);
            if (roles != null) 
                mgr.deployPolicy(hndl, getControlResource(cb, m), roles);
        }
    }
    
    /**
     * Kernel identity handed to the event handler deployment utility, obtained on class load like
     * the one in ControlSecurity.
     */
    private static final AuthenticatedSubject kernelId = (AuthenticatedSubject)
        AccessController.doPrivileged(PrivilegedActions.getKernelIdentityAction());
}
