// Stand-in for the JDBC driver's Statement: executeQuery and execute run the query through BQClient
// and read every page of its results, or with EnableHighThroughputAPI=1 its read session; cancel
// stops a query that is running. Other calls are not supported.
package com.brameto.googlebigquery.googlebigquery.core;

import com.brameto.googlebigquery.googlebigquery.client.BQClient;
import com.brameto.googlebigquery.googlebigquery.client.BQQueryInfo;
import com.brameto.googlebigquery.googlebigquery.dataengine.BQAvroRows;
import com.brameto.googlebigquery.googlebigquery.dataengine.BQBufferManager;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Data;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.JobReference;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableRow;
import com.google.cloud.bigquery.storage.v1beta1.Storage;
import com.google.cloud.bigquery.storage.v1beta1.TableReferenceProto;
import org.h2.tools.SimpleResultSet;

import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class BQStatement implements InvocationHandler
{
    private final BQClient m_client;
    private final BQConnectionOptions m_options;
    private final Connection m_connection;
    private final Object m_lock = new Object();
    private final AtomicBoolean m_cancelled = new AtomicBoolean(false);
    private ResultSet m_resultSet = null;

    private BQStatement(BQClient in_client, BQConnectionOptions in_options, Connection in_connection)
    {
        m_client = in_client;
        m_options = in_options;
        m_connection = in_connection;
    }

    static Statement create(BQClient in_client, BQConnectionOptions in_options, Connection in_connection)
    {
        return BQConnection.implement(Statement.class, new BQStatement(in_client, in_options, in_connection));
    }

    @Override
    public Object invoke(Object in_proxy, Method in_method, Object[] in_args) throws Throwable
    {
        switch (in_method.getName())
        {
            case "executeQuery":
                return execute((String) in_args[0]);
            case "execute":
                execute((String) in_args[0]);
                return true;
            case "getResultSet":
                return m_resultSet;
            case "getConnection":
                return m_connection;
            case "cancel":
                synchronized (m_lock)
                {
                    m_cancelled.set(true);
                }
                return null;
            case "close":
                // Close only drops the result set, so the statement still runs queries afterwards,
                // whereas JDBC throws SQLException for calls on a closed Statement.
                m_resultSet = null;
                return null;
            default:
                throw new SQLFeatureNotSupportedException(in_method.getName());
        }
    }

    /**
     * Runs the query in standard SQL and reads its results page by page.
     */
    private ResultSet execute(String in_sql) throws SQLException
    {
        try
        {
            m_cancelled.set(false);
            BQQueryInfo info = m_client.executeQuery(in_sql, new ArrayList<>(), m_options.m_projectId, m_options.m_defaultDataSet,
                                                     m_options.m_allowLargeResults, BQConnectionOptions.QueryDialect.SQL, null,
                                                     m_lock, m_cancelled);
            JobReference job = info.getInsertedJob().getJobReference();
            if (m_options.m_enableHighThroughPutAPI)
            {
                // The rows of the job's destination table, through a read session of the Storage API.
                Storage.ReadSession session = m_client.createSession(job.getJobId(), job.getLocation());
                TableReferenceProto.TableReference table = session.getTableReference();
                List<TableFieldSchema> fields = m_client.getColumns(table.getProjectId(), table.getDatasetId(), table.getTableId());
                m_resultSet = toResultSet(fields, BQAvroRows.read(m_client.getBigQueryStorageClient(), session, fields));
                m_client.resetHTAPIVariables();
                return m_resultSet;
            }
            BQBufferManager buffer = new BQBufferManager();
            GetQueryResultsResponse page = null;
            do
            {
                String pageToken = (null == page) ? null : page.getPageToken();
                page = m_client.getQueryResults(job.getJobId(), job.getProjectId(), job.getLocation(), pageToken,
                                                m_options.m_timeout, 0, buffer);
            }
            while (null != page.getPageToken());
            m_resultSet = toResultSet(page.getSchema().getFields(), buffer.getRows());
            return m_resultSet;
        }
        catch (ErrorException e)
        {
            throw new SQLException(e.getMessage(), e);
        }
        catch (IOException | RuntimeException e)
        {
            throw new SQLException("The high-throughput read failed: " + e.getMessage(), e);
        }
    }

    static ResultSet toResultSet(List<TableFieldSchema> in_fields, List<TableRow> in_rows) throws SQLException
    {
        SimpleResultSet result = new SimpleResultSet();
        for (TableFieldSchema field : in_fields)
        {
            result.addColumn(field.getName(), jdbcType(field), 0, 0);
        }
        for (TableRow row : in_rows)
        {
            Object[] values = new Object[in_fields.size()];
            for (int i = 0; i < values.length; i++)
            {
                Object cell = row.getF().get(i).getV();
                TableFieldSchema field = in_fields.get(i);
                values[i] = (isNested(field) && !Data.isNull(cell)) ? toJsonText(field, cell) : toValue(field.getType(), cell);
            }
            result.addRow(values);
        }
        return result;
    }

    /**
     * The JDBC type of a field's values; a RECORD or REPEATED field is its JSON text.
     */
    static int jdbcType(TableFieldSchema in_field)
    {
        if (isNested(in_field))
        {
            return Types.VARCHAR;
        }
        switch (in_field.getType())
        {
            case "INTEGER":
            case "INT64":
                return Types.BIGINT;
            case "FLOAT":
            case "FLOAT64":
                return Types.DOUBLE;
            case "NUMERIC":
            case "BIGNUMERIC":
                return Types.DECIMAL;
            case "BOOLEAN":
            case "BOOL":
                return Types.BOOLEAN;
            case "TIMESTAMP":
            case "DATETIME":
                return Types.TIMESTAMP;
            case "DATE":
                return Types.DATE;
            case "TIME":
                return Types.TIME;
            default:
                return Types.VARCHAR;
        }
    }

    private static boolean isNested(TableFieldSchema in_field)
    {
        return "REPEATED".equals(in_field.getMode()) || "RECORD".equals(in_field.getType()) || "STRUCT".equals(in_field.getType());
    }

    /**
     * A scalar as BigQuery encodes it in results (a string, TIMESTAMP in seconds) to its Java value.
     */
    private static Object toValue(String in_type, Object in_cell)
    {
        if (!(in_cell instanceof String))
        {
            return null;
        }
        String text = (String) in_cell;
        switch (in_type)
        {
            case "INTEGER":
            case "INT64":
                return Long.valueOf(text);
            case "FLOAT":
            case "FLOAT64":
                return Double.valueOf(text);
            case "NUMERIC":
            case "BIGNUMERIC":
                return new BigDecimal(text);
            case "BOOLEAN":
            case "BOOL":
                return Boolean.valueOf(text);
            case "TIMESTAMP":
                return new Timestamp(new BigDecimal(text).movePointRight(3).longValue());
            case "DATETIME":
                return Timestamp.valueOf(LocalDateTime.parse(text));
            case "DATE":
                return Date.valueOf(LocalDate.parse(text));
            case "TIME":
                return Time.valueOf(LocalTime.parse(text));
            default:
                return text;
        }
    }

    private static String toJsonText(TableFieldSchema in_field, Object in_cell) throws SQLException
    {
        try
        {
            return JacksonFactory.getDefaultInstance().toString(toJson(in_field, in_cell, "REPEATED".equals(in_field.getMode())));
        }
        catch (IOException e)
        {
            throw new SQLException(e.getMessage(), e);
        }
    }

    /**
     * A cell as plain JSON: a RECORD's {"f": [{"v": ...}]} becomes an object by field name, a
     * REPEATED field's [{"v": ...}] an array.
     */
    @SuppressWarnings("unchecked")
    private static Object toJson(TableFieldSchema in_field, Object in_cell, boolean in_repeated)
    {
        if (Data.isNull(in_cell))
        {
            return null;
        }
        if (in_repeated)
        {
            List<Object> items = new ArrayList<>();
            for (Object item : (List<Object>) in_cell)
            {
                items.add(toJson(in_field, ((Map<String, Object>) item).get("v"), false));
            }
            return items;
        }
        if (null == in_field.getFields() || in_field.getFields().isEmpty())
        {
            Object value = toValue(in_field.getType(), in_cell);
            return (value instanceof java.util.Date) ? in_cell : value;
        }
        Map<String, Object> record = new LinkedHashMap<>();
        List<Object> cells = (List<Object>) ((Map<String, Object>) in_cell).get("f");
        for (int i = 0; i < in_field.getFields().size(); i++)
        {
            TableFieldSchema subField = in_field.getFields().get(i);
            record.put(subField.getName(), toJson(subField, ((Map<String, Object>) cells.get(i)).get("v"),
                                                  "REPEATED".equals(subField.getMode())));
        }
        return record;
    }
}
