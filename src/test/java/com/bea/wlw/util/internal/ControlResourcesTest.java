package com.bea.wlw.util.internal;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControlResourcesTest
{
    @Test
    public void formatsKeyWithArguments()
    {
        String msg = ControlResources.getString("buffer_not_supported_in_this_container",
                                                "sayHello", "example.HelloControlBean");
        // Only checks that both arguments appear and the text mentions buffering, so the resource
        // wording may change.
        assertTrue(msg, msg.contains("sayHello") && msg.contains("example.HelloControlBean")
                        && msg.contains("buffering"));
    }
}
