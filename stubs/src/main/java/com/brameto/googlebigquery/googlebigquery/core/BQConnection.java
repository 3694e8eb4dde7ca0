// Stand-in for the JDBC driver's Connection: the calls the connector makes (createStatement,
// getMetaData().getColumns, getCatalog, close), each through BQClient. Other calls are not supported.
package com.brameto.googlebigquery.googlebigquery.core;

import com.brameto.googlebigquery.googlebigquery.client.BQClient;
import com.brameto.googlebigquery.support.exceptions.ErrorException;
import com.google.api.services.bigquery.model.TableFieldSchema;
import org.h2.tools.SimpleResultSet;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.List;

public class BQConnection implements InvocationHandler
{
    private final BQClient m_client;
    private final BQConnectionOptions m_options;
    private boolean m_closed = false;

    private BQConnection(BQClient in_client, BQConnectionOptions in_options)
    {
        m_client = in_client;
        m_options = in_options;
    }

    public static Connection create(BQClient in_client, BQConnectionOptions in_options)
    {
        return implement(Connection.class, new BQConnection(in_client, in_options));
    }

    /**
     * The JDBC interface, answered by the handler; toString, hashCode and equals are the proxy's own.
     */
    static <T> T implement(Class<T> in_interface, InvocationHandler in_handler)
    {
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName())
            {
                case "toString":
                    return in_interface.getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(proxy));
                case "hashCode":
                    return System.identityHashCode(proxy);
                case "equals":
                    return proxy == args[0];
                default:
                    return in_handler.invoke(proxy, method, args);
            }
        };
        return in_interface.cast(Proxy.newProxyInstance(in_interface.getClassLoader(), new Class<?>[] { in_interface }, handler));
    }

    @Override
    public Object invoke(Object in_proxy, Method in_method, Object[] in_args) throws Throwable
    {
        switch (in_method.getName())
        {
            case "createStatement":
                return BQStatement.create(m_client, m_options, (Connection) in_proxy);
            case "getMetaData":
                return implement(DatabaseMetaData.class, (proxy, method, args) -> {
                    if (!"getColumns".equals(method.getName()))
                    {
                        throw new SQLFeatureNotSupportedException(method.getName());
                    }
                    return getColumns((String) args[0], (String) args[1], (String) args[2]);
                });
            case "getCatalog":
                return m_options.m_projectId;
            // Closing only sets the flag, so createStatement and getMetaData still work
            // afterwards, whereas JDBC throws SQLException for these calls on a closed Connection.
            case "close":
                m_closed = true;
                return null;
            case "isClosed":
                return m_closed;
            default:
                throw new SQLFeatureNotSupportedException(in_method.getName());
        }
    }

    /**
     * The columns of one table, each with the JDBC type that a result set gives its values.
     */
    private SimpleResultSet getColumns(String in_catalog, String in_dataset, String in_table) throws SQLException
    {
        // A null catalog means the connection's project here, whereas JDBC's getColumns takes null
        // as no narrowing by catalog; the dataset and table are used as exact names, not as LIKE
        // patterns.
        String project = (null == in_catalog) ? m_options.m_projectId : in_catalog;
        List<TableFieldSchema> fields;
        try
        {
            fields = m_client.getColumns(project, in_dataset, in_table);
        }
        catch (ErrorException e)
        {
            throw new SQLException(e.getMessage(), e);
        }
        SimpleResultSet columns = new SimpleResultSet();
        // Only seven of the columns that JDBC defines for getColumns are built; others, such as
        // NULLABLE, are absent.
        columns.addColumn("TABLE_CAT", Types.VARCHAR, 0, 0);
        columns.addColumn("TABLE_SCHEM", Types.VARCHAR, 0, 0);
        columns.addColumn("TABLE_NAME", Types.VARCHAR, 0, 0);
        columns.addColumn("COLUMN_NAME", Types.VARCHAR, 0, 0);
        columns.addColumn("DATA_TYPE", Types.INTEGER, 0, 0);
        columns.addColumn("TYPE_NAME", Types.VARCHAR, 0, 0);
        columns.addColumn("ORDINAL_POSITION", Types.INTEGER, 0, 0);
        for (int i = 0; null != fields && i < fields.size(); i++)
        {
            TableFieldSchema field = fields.get(i);
            columns.addRow(project, in_dataset, in_table, field.getName(), BQStatement.jdbcType(field), field.getType(), i + 1);
        }
        return columns;
    }
}
