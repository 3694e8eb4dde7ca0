// Stand-in for the JDBC driver's checked error, written for BQClient: a readable message and the
// parameters that went into it.
package com.brameto.googlebigquery.support.exceptions;

public class ErrorException extends Exception
{
    private final String[] m_messageParams;

    public ErrorException(String in_message, String[] in_messageParams, Throwable in_cause)
    {
        super(in_message, in_cause);
        m_messageParams = in_messageParams;
    }

    public boolean hasMessageParams()
    {
        return 0 != m_messageParams.length;
    }

    public String[] getMessageParams()
    {
        return m_messageParams;
    }
}
