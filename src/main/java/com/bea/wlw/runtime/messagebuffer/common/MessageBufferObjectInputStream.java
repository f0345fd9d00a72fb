package com.bea.wlw.runtime.messagebuffer.common;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * Reads a buffered request's objects, finding their classes through the thread's context class
 * loader, so application classes resolve when the request is read back on the queue's thread.
 */
public class MessageBufferObjectInputStream extends ObjectInputStream {

    public MessageBufferObjectInputStream( ByteArrayInputStream in ) throws IOException {
        super( in );
    }

    protected Class<?> resolveClass( ObjectStreamClass desc ) throws IOException, ClassNotFoundException {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        // With no context loader, only the default lookup is used.
        if ( cl != null ) {
            try {
                // Loaded without initialisation. A class the context loader cannot see falls
                // through to ObjectInputStream's own lookup.
                return Class.forName( desc.getName(), false, cl );
            } catch ( ClassNotFoundException e ) {
                // not visible to the context class loader; fall back to the default lookup
            }
        }
        return super.resolveClass( desc );
    }
}
