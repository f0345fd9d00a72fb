// Stand-in for the application server's plain (uncatalogued) logger.
package weblogic.logging;

import java.util.logging.Logger;

/**
 * Logs through java.util.logging: debug is FINE, info is INFO.
 */
public class NonCatalogLogger
{
    private final Logger _logger;

    public NonCatalogLogger(String name)
    {
        _logger = Logger.getLogger(name);
    }

    public void debug(String msg)
    {
        _logger.fine(msg);
    }

    public void info(String msg)
    {
        _logger.info(msg);
    }
}
