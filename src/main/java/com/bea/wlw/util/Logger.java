package com.bea.wlw.util;

/**
 * The logging calls made through the plain Logger type.
 */
public interface Logger
{
    /**
     * WlwLogger adds debug, fatal, and warn with a Throwable to these.
     */
    void info(String msg);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);
}
