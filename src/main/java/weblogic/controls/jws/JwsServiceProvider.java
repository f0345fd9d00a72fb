/*
 * Serves JWS-specific services to a JwsControlContainerContext, which registers one instance for
 * WlMessageContext, JwsContext and ExtendedTransactionService. Each request builds a new service
 * object bound to the requesting context. Any other kind of context or service class gets null.
 */
package weblogic.controls.jws;

import java.beans.beancontext.BeanContextServiceProvider;
import java.beans.beancontext.BeanContextServices;
import java.util.Iterator;

import weblogic.controls.container.ExtendedTransactionService;
import weblogic.wsee.jws.JwsContext;
import weblogic.wsee.message.WlMessageContext;

public class JwsServiceProvider implements BeanContextServiceProvider {
  public JwsServiceProvider() {

  }

  public Object getService( BeanContextServices bcs,
                            Object requestor, Class serviceClass, Object serviceSelector ) {
    if ( !( bcs instanceof JwsControlContainerContext ) )
      return null;
    else
      return getServiceInternal( (JwsControlContainerContext) bcs,
                                 requestor, serviceClass, serviceSelector );
  }

  private Object getServiceInternal( JwsControlContainerContext jccc,
                                     Object requestor, Class serviceClass, Object serviceSelector ) {
    if ( WlMessageContext.class.equals( serviceClass ) )
      return new JwsMessageContextService( jccc );

    else if ( JwsContext.class.equals( serviceClass ) ) {
      return new JwsContextService( jccc );
    }
    else if ( ExtendedTransactionService.class.equals(serviceClass) ) {
      // Reports that a transaction can always be set up for callbacks.
      return new ExtendedTransactionService() {
        public boolean canSetupTransactionForCallback(){ return true; }
      };
    }
    return null;
  }

  /**
   * Does nothing, since returned services are not tracked.
   */
  public void releaseService( BeanContextServices bcs,
                              Object requestor, Object service ) {
  }

  public Iterator getCurrentServiceSelectors( BeanContextServices bcs,
                                              Class serviceClass ) {
    // No selectors are offered, and null is returned rather than an empty iterator.
    return null;
  }
}
