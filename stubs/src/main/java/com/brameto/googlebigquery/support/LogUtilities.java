// Stand-in for the JDBC driver's logging helpers; a null logger logs nothing.
package com.brameto.googlebigquery.support;

import java.util.Arrays;

public final class LogUtilities
{
    private LogUtilities()
    {
    }

    /**
     * Logs the calling method with its arguments.
     */
    public static void logFunctionEntrance(ILogger in_logger, Object... in_args)
    {
        if (null != in_logger)
        {
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            in_logger.logTrace("Entering " + caller.getClassName() + "." + caller.getMethodName()
                               + Arrays.deepToString(in_args));
        }
    }

    public static void logTrace(String in_message, ILogger in_logger)
    {
        if (null != in_logger)
        {
            in_logger.logTrace(in_message);
        }
    }

    public static void logTrace(Throwable in_error, ILogger in_logger)
    {
        logTrace(in_error.toString(), in_logger);
    }

    public static void logWarning(String in_message, ILogger in_logger)
    {
        if (null != in_logger)
        {
            in_logger.logWarning(in_message);
        }
    }
}
