// Stand-in for the controls library (org.apache.beehive.controls): the container contexts begun on the current thread.
package org.apache.beehive.controls.api.context;

import java.util.ArrayDeque;
import java.util.Deque;

public class ControlThreadContext
{
    private static final ThreadLocal<Deque<ControlContainerContext>> _contexts =
        ThreadLocal.withInitial(ArrayDeque::new);

    /** The innermost context begun on this thread, or null. */
    public static ControlContainerContext getContext()
    {
        return _contexts.get().peek();
    }

    public static void beginContext(ControlContainerContext context)
    {
        _contexts.get().push(context);
    }

    /** Ends the given context, and any begun after it and left open. */
    public static void endContext(ControlContainerContext context)
    {
        Deque<ControlContainerContext> stack = _contexts.get();
        if (stack.contains(context))
            while (stack.pop() != context) { }
    }
}
