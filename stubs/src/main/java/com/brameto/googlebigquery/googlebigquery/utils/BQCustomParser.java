// Stand-in for the JDBC driver's results parser: the rows of a query results response go into the
// buffer manager instead of the response object.
package com.brameto.googlebigquery.googlebigquery.utils;

import com.brameto.googlebigquery.googlebigquery.dataengine.BQBufferManager;
import com.google.api.client.json.CustomizeJsonParser;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.TableRow;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;

public class BQCustomParser extends CustomizeJsonParser
{
    private final BQBufferManager m_bufferMgr;
    private Exception m_exception = null;

    public BQCustomParser(BQBufferManager in_bufferMgr)
    {
        m_bufferMgr = in_bufferMgr;
    }

    /**
     * The rows list of the response hands each parsed row to the buffer manager and keeps none.
     */
    @Override
    public Collection<Object> newInstanceForArray(Object in_context, Field in_field)
    {
        if (!(in_context instanceof GetQueryResultsResponse) || !"rows".equals(in_field.getName()))
        {
            return null;
        }
        return new ArrayList<Object>()
        {
            @Override
            public boolean add(Object in_row)
            {
                try
                {
                    m_bufferMgr.addRow((TableRow) in_row);
                }
                catch (Exception e)
                {
                    if (null == m_exception)
                    {
                        m_exception = e;
                    }
                }
                return true;
            }
        };
    }

    /**
     * The first exception met while storing rows, or null.
     */
    public Exception getException()
    {
        return m_exception;
    }
}
