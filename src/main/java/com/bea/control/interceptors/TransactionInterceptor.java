package com.bea.control.interceptors;

import org.apache.beehive.controls.spi.svc.Interceptor;

/**
 * A built-in interceptor providing a compositional interface to contain transactional behavior.
 *
 * @see org.apache.beehive.controls.spi.svc.Interceptor
 */

public interface TransactionInterceptor extends Interceptor
{
}
