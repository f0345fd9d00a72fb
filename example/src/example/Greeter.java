package example;

import org.apache.beehive.controls.api.bean.ControlInterface;
import org.apache.beehive.controls.api.events.EventSet;

import com.bea.control.annotations.MessageBuffer;
import com.bea.control.callbacks.MessageBufferFailure;

/**
 * The example application's own control: it greets, and reports what its container told it.
 */
@ControlInterface
public interface Greeter
{
    @EventSet(unicast = true)
    public interface Callback
    {
        /** Raised through the control's handle; the client's answer comes back. */
        String onGreeting(String greeting);
    }

    /** Greets the caller and describes the services the control saw. */
    String greet(String name);

    /** Buffered: runs later, and asks for a retry while it has run no more than failures times. */
    @MessageBuffer(enable = true, retryCount = 2, retryDelay = "1 s")
    void deliver(String note, int failures);

    /** Raises the buffered callback onNotice. */
    void announce(String notice);

    /** A buffered callback, and onAsyncFailure for buffered calls that fail for good. */
    @EventSet
    public interface Async extends MessageBufferFailure
    {
        @MessageBuffer(enable = true)
        void onNotice(String notice);
    }
}
