// Stand-in for the JDBC driver's error for a query that the user cancelled.
package com.brameto.googlebigquery.dsi.exceptions;

import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

public class OperationCanceledException extends ErrorException
{
    private final int m_errorCode;

    public OperationCanceledException(int in_errorCode, String in_messageKey)
    {
        super(BQMessageKey.valueOf(in_messageKey).getMessage(), new String[0], null);
        m_errorCode = in_errorCode;
    }

    public int getErrorCode()
    {
        return m_errorCode;
    }
}
