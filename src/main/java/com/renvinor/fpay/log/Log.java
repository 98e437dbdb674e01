package com.renvinor.fpay.log;

/**
 * Static entry to the payment library's log; hands every call on to a DefaultLogger.
 */
public class Log
{
    /**
     * The one logger for every call, made when the class loads.
     */
    private static final Logger logger = new DefaultLogger();

    public static void debug(String message)
    {
        logger.debug(message);
    }

    public static void info(String message)
    {
        logger.info(message);
    }

    public static void error(String message)
    {
        logger.error(message);
    }

    public static void printStackTrace(Throwable e)
    {
        logger.printStackTrace(e);
    }
}
