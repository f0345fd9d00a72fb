/*
 * Walks the children of a container context and asks the bean context of each ControlBean child
 * for a MessageBufferService until one request succeeds. The returned service is discarded.
 */
package weblogic.controls.container;

import com.bea.control.interceptors.MessageBufferService;

import org.apache.beehive.controls.api.context.ControlBeanContext;
import org.apache.beehive.controls.api.context.ControlContainerContext;
import org.apache.beehive.controls.runtime.bean.ControlBean;

public final class ContainerContextHelper {
    
    static void ensureMessageBufferService(ControlContainerContext context) {
        // Children are visited in the context's iteration order.
        for(Object child: context) {
            if(!(child instanceof ControlBean)) {
                continue;
            }
            
            final ControlBeanContext cbc = ((ControlBean)child)
                .getControlBeanContext();
            
            if(cbc == null) {
                continue;
            }
        
            try{
                cbc.getService(MessageBufferService.class, null);
            }
            catch(Exception ex) {
                // service not available from this child's context; try the next one
                continue;
            }
            // Stops after the first successful request; if none succeed, the method returns
            // quietly.
            break;
        }
    }

}
