// Stand-in for the JDBC driver's connection logger.
package com.brameto.googlebigquery.support;

public interface ILogger
{
    void logTrace(String in_message);

    void logWarning(String in_message);
}
