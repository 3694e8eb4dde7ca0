// Stand-in for the JDBC driver's log file: BQClient's warning lines from LogLevel 3 and its trace
// lines from LogLevel 6 go to BigQueryJDBC.log in the LogPath folder.
package com.brameto.googlebigquery.support;

import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.time.Instant;

public class FileLogger implements ILogger
{
    private static final int LEVEL_WARNING = 3;
    private static final int LEVEL_TRACE = 6;

    private final int m_level;
    private final String m_file;

    public FileLogger(int in_level, String in_folder)
    {
        m_level = in_level;
        m_file = Paths.get(in_folder, "BigQueryJDBC.log").toString();
    }

    @Override
    public void logTrace(String in_message)
    {
        write(LEVEL_TRACE, "TRACE", in_message);
    }

    @Override
    public void logWarning(String in_message)
    {
        write(LEVEL_WARNING, "WARNING", in_message);
    }

    private synchronized void write(int in_level, String in_levelName, String in_message)
    {
        if (m_level < in_level)
        {
            return;
        }
        try (PrintWriter out = new PrintWriter(new FileWriter(m_file, true)))
        {
            out.println(Instant.now() + " " + in_levelName + " " + in_message);
        }
        catch (IOException e)
        {
            // A log line that can't be written is dropped; the call it describes goes on.
        }
    }
}
