package weblogic.controls.jws;

import com.bea.wlw.util.internal.ControlResources;
import com.bea.wlw.util.internal.WlwLogger;

import org.apache.beehive.controls.api.bean.Controls;

import weblogic.wsee.jws.container.Container;
import weblogic.wsee.jws.container.ContainerFactory;
import weblogic.wsee.jws.container.ContainerListener;
import weblogic.wsee.message.WlMessageContext;

/**
 * Life-cycle event listener for the JWSContainer to make sure the control related
 * life-cycle tasks are done properly.
 */
public class ControlListener implements ContainerListener {
    /**
     * The context is stored under this key in the container's properties; the static lookup below
     * reads the same key.
     */
    private static final String CONTEXT_KEY = "weblogic.controls.jws.ControlContainerContext";

    private final Container container;

    // The WebLogic Log Facility
    private static final WlwLogger logger = WlwLogger.getInstance(ControlListener.class);


    public ControlListener(Container container) {
        this.container = container;
    }

//
//    Methods from ContainerListener
//

    /**
     * Called before each webservice method invocation. This notification
     * gets called before any JWS web-service methods are called.
     *
     * @param ctx the MessageContext for the current webservice invocation
     */
    public void preInvoke(WlMessageContext ctx) {
        // The endpoint lookup and message formatting happen only when debug logging is enabled,
        // since this runs on every invocation.
        if (logger.isDebugEnabled()) {
            // per-invoke logging may be more than anyone wants here
            String jwsName = ctx.getDispatcher().getWsPort().getEndpoint().getJwsClass().getName();
            String msg = ControlResources.getString("jws_preinvoke", jwsName);
            logger.debug(msg);
        }
        // Creates the container context on first use if onCreate did not already do so.
        getControlContainerContext().beginContext(ctx);
    }

    /**
     * Called after each webservice method invocation.  We unconditionally
     * call endContext() after each JWS invocation.
     */
    public void postInvoke() {
        // The context is ended before logging, so a failure in the log message cannot leave the
        // context open.
        getControlContainerContext().endContext();
        if (logger.isDebugEnabled()) {
            // per-invoke logging may be more than anyone wants here
            String msg = ControlResources.getString("jws_postinvoke",
                    container.getTargetJWS().getClass().getName());
            logger.debug(msg);
        }
    }

    /**
     * The create notification gets called before any of the JWS web-service methods
     * are called. Here we make sure that each control field is instantiated and is
     * properly initialized using the Controls framework.
     *
     * @throws Exception if control initialization fails
     */
    public void onCreate() throws Exception {
        String jwsName = container.getTargetJWS().getClass().getName();
        if (logger.isDebugEnabled()) {
            String msg = ControlResources.getString("jws_pre_control_initialization", jwsName);
            logger.debug(msg);
        }
        // Control fields of the JWS instance are initialized with the JWS class's loader and with
        // this container's context as their parent. The context must therefore exist before any
        // web-service method runs.
        Controls.initializeClient(
                container.getTargetJWS().getClass().getClassLoader(),
                container.getTargetJWS(),
                getControlContainerContext());
        if (logger.isDebugEnabled()) {
            String msg = ControlResources.getString("jws_post_control_initialization", jwsName);
            logger.debug(msg);
        }
    }

    // All of these are for completeness. The ControlContainerContext does all the
    // checks, cleanup, etc. so we don't walk the control hierarchy from here.

    /**
     * Called when the JWS is about to be retired.
     *
     * @param timeout true if a timeout occurred
     */
    public void onFinish(boolean timeout) {

    }

    /**
     * Called when an exception is thrown.
     *
     * @param e          the exception that was thrown
     * @param methodName the name of the method that threw the exception
     * @param arguments  the array of arguments passed to the method
     */
    public void onException(Exception e, String methodName, Object[] arguments) {
    }

    /**
     * Called when the JWS age timeout occurs
     *
     * @param max the maximum age
     */
    public void onAgeTimeout(long max) {

    }

    /**
     * Called when the JWS max idle timeout occurs
     *
     * @param max the maximum idle time
     */
    public void onIdleTimeout(long max) {

    }

    /**
     * Called for any asynchronous processing exceptions
     *
     * @param methodName the name of the asynchronous method thrown the exception
     * @param arguments  the array of arguments passed to the method
     */
    public void onAsyncFailure(String methodName, Object[] arguments) {

    }

//
//    Helpers
//

    public JwsControlContainerContext getControlContainerContext() {
        // Lazily creates one context per container and stores it under CONTEXT_KEY, so later calls
        // on the same container reuse it.
        JwsControlContainerContext cc = (JwsControlContainerContext)
                container.getProperty(CONTEXT_KEY);
        if (cc == null) {
            // first time here, so create one and put it in our context
            cc = new JwsControlContainerContext(container);
            container.setProperty(CONTEXT_KEY, cc);
        }
        return cc;
    }

    /**
     * Unlike the instance method, this lookup never creates a context; it fails with
     * RuntimeException if none is stored yet.
     */
    public static JwsControlContainerContext getControlContainerContext(WlMessageContext ctx) {
        // locate our ControlContainerContext
        Class jws = ctx.getDispatcher().getWsPort().getEndpoint().getJwsClass();
        Container container = ContainerFactory.getContainer(ctx, jws);
        JwsControlContainerContext cc = (JwsControlContainerContext)
                container.getProperty(CONTEXT_KEY);
        if (cc == null) {
            // This happens when ControlListener.onCreate() is not called first
            String msg = ControlResources.getString("jws_no_controlcontainercontext", jws.getName());
            logger.error(msg);
            throw new RuntimeException(msg);
        }
        return cc;
    }
}
