/*
 * Interceptor subtype that declares no methods of its own.
 */
package com.bea.control.interceptors;

import org.apache.beehive.controls.spi.svc.Interceptor;

public interface MessageBufferService extends Interceptor
{

}
