package com.bea.control.interceptors;

import org.apache.beehive.controls.spi.svc.Interceptor;

/**
 * A built-in interceptor which performs security checking.
 *
 * @see org.apache.beehive.controls.spi.svc.Interceptor
 */

public interface SecurityInterceptor extends Interceptor
{
}
