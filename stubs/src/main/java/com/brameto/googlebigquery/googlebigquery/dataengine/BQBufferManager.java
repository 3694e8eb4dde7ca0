// Stand-in for the JDBC driver's result buffer: holds the rows of a query result as they are read.
package com.brameto.googlebigquery.googlebigquery.dataengine;

import com.google.api.services.bigquery.model.TableRow;

import java.util.ArrayList;
import java.util.List;

public class BQBufferManager
{
    private final List<TableRow> m_rows = new ArrayList<>();

    public void addRow(TableRow in_row)
    {
        m_rows.add(in_row);
    }

    public List<TableRow> getRows()
    {
        return m_rows;
    }
}
