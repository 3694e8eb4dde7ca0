// Stand-in for the JDBC driver class, written for BQClient: its message source.
package com.brameto.googlebigquery.googlebigquery.core;

import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BQDriver
{
    public static final BQMessages s_BQMessages = new BQMessages();

    public static class BQMessages
    {
        /**
         * Makes the error for a message key. A Throwable as the last argument is its cause; the
         * other arguments, strings or arrays of them, are its message parameters and follow the
         * key's message.
         */
        public ErrorException createGeneralException(String in_key, Object... in_args)
        {
            Throwable cause = null;
            int count = in_args.length;
            if (0 < count && in_args[count - 1] instanceof Throwable)
            {
                cause = (Throwable) in_args[--count];
            }
            List<String> params = new ArrayList<>();
            for (Object arg : Arrays.copyOf(in_args, count))
            {
                if (arg instanceof Object[])
                {
                    for (Object item : (Object[]) arg)
                    {
                        params.add(String.valueOf(item));
                    }
                }
                else
                {
                    params.add(String.valueOf(arg));
                }
            }
            String message = BQMessageKey.valueOf(in_key).getMessage();
            if (!params.isEmpty())
            {
                message += ": " + String.join("; ", params);
            }
            return new ErrorException(message, params.toArray(new String[0]), cause);
        }
    }
}
