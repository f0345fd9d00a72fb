package com.bea.wlw.runtime.interceptors.security;

import org.apache.beehive.controls.api.bean.ControlExtension;

import example.Greeter;

/**
 * An extension of the example's Greeter control that adds nothing: its event sets and methods are
 * all Greeter's.
 */
@ControlExtension
public interface LoudGreeter extends Greeter
{
}
