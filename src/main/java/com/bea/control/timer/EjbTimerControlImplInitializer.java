package com.bea.control.timer;

/**
 * Control implementation initializer for timers.
 */
public class EjbTimerControlImplInitializer extends TimerControlImplInitializer
{
}
