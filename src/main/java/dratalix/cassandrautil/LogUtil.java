/*
 * Wraps Logger.logp so each record names the logger as its source class and the given where text
 * as its source method. No record is built when the level is off.
 */
package dratalix.cassandrautil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logging helpers that record the calling location.
 */
public class LogUtil
{
    public static void log(Level level, Logger logger, String where, String message)
    {
        if (logger.isLoggable(level))
        {
            logger.logp(level, logger.getName(), where, message);
        }
    }

    public static void log(Level level, Logger logger, String where, String message, Throwable thrown)
    {
        if (logger.isLoggable(level))
        {
            logger.logp(level, logger.getName(), where, message, thrown);
        }
    }
}
