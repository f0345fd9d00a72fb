package com.bea.wlw.util.internal;

import com.bea.wlw.util.Logger;

import java.util.logging.Level;

/**
 * Logger for the controls runtime, written on java.util.logging: debug is FINE, info is INFO,
 * warn is WARNING, error and fatal are SEVERE.
 */
public class WlwLogger implements Logger
{
    private final java.util.logging.Logger _logger;

    /**
     * Instances come only from getInstance.
     */
    private WlwLogger(java.util.logging.Logger logger)
    {
        _logger = logger;
    }

    public static WlwLogger getInstance(Class<?> clazz)
    {
        // Each call makes a new wrapper. java.util.logging hands back the same underlying logger
        // for the same name, so levels and handlers are shared.
        return new WlwLogger(java.util.logging.Logger.getLogger(clazz.getName()));
    }

    /**
     * Lets callers skip building a message when FINE is not loggable. The other is…Enabled checks
     * serve the same purpose.
     */
    public boolean isDebugEnabled()
    {
        return _logger.isLoggable(Level.FINE);
    }

    public void debug(String msg)
    {
        log(Level.FINE, msg, null);
    }

    public boolean isInfoEnabled()
    {
        return _logger.isLoggable(Level.INFO);
    }

    public void info(String msg)
    {
        log(Level.INFO, msg, null);
    }

    public boolean isWarnEnabled()
    {
        return _logger.isLoggable(Level.WARNING);
    }

    public void warn(String msg)
    {
        log(Level.WARNING, msg, null);
    }

    /**
     * Only warn and error take a Throwable. It is passed to the record so the handler prints its
     * stack trace.
     */
    public void warn(String msg, Throwable t)
    {
        log(Level.WARNING, msg, t);
    }

    public void error(String msg)
    {
        log(Level.SEVERE, msg, null);
    }

    public void error(String msg, Throwable t)
    {
        log(Level.SEVERE, msg, t);
    }

    public void fatal(String msg)
    {
        log(Level.SEVERE, msg, null);
    }

    // Records name the class the logger was made for, not this wrapper.
    private void log(Level level, String msg, Throwable t)
    {
        _logger.logp(level, _logger.getName(), null, msg, t);
    }
}
