package com.bea.wlw.runtime.messagebuffer.common;

import org.apache.beehive.controls.runtime.bean.ImplInitializer;

/**
 * ImplInitializer for the MessageBufferRouterControl implementation.
 */
public class MessageBufferRouterControlImplInitializer extends ImplInitializer {

}
