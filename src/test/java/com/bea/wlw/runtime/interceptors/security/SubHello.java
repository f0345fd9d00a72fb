package com.bea.wlw.runtime.interceptors.security;

import example.HelloService;

/**
 * A web service that inherits its greeter field and its event handlers from HelloService.
 */
public class SubHello extends HelloService
{
    /**
     * Only the serial version id is declared; every field and handler checked is HelloService's.
     */
    private static final long serialVersionUID = 1L;
}
