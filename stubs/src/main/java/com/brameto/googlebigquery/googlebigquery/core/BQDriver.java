// Stand-in for the JDBC driver class: the java.sql.Driver for jdbc:bigquery: URLs, which connects
// through BQClient, and its message source.
package com.brameto.googlebigquery.googlebigquery.core;

import com.brameto.googlebigquery.googlebigquery.client.BQClient;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.support.FileLogger;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

public class BQDriver implements Driver
{
    private static final String URL_PREFIX = "jdbc:bigquery:";

    public static final BQMessages s_BQMessages = new BQMessages();

    static
    {
        try
        {
            DriverManager.registerDriver(new BQDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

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

    @Override
    public boolean acceptsURL(String in_url)
    {
        return null != in_url && in_url.startsWith(URL_PREFIX);
    }

    /**
     * Reads the "key=value;" pairs of the URL, keys in any case, then signs in with the OAuthType
     * the URL names: 0 service account, 1 user account, 2 token, 3 application default.
     */
    @Override
    public Connection connect(String in_url, Properties in_info) throws SQLException
    {
        if (!acceptsURL(in_url))
        {
            return null;
        }
        // Only the URL is read; in_info, which the JDBC Driver contract uses to pass connection
        // arguments, is ignored.
        Map<String, String> settings = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (String pair : in_url.substring(URL_PREFIX.length()).split(";"))
        {
            int equals = pair.indexOf('=');
            if (0 < equals)
            {
                settings.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
            }
        }
        BQConnectionOptions options = new BQConnectionOptions();
        options.m_projectId = settings.get("ProjectId");
        options.m_OAuthType = BQConnectionOptions.OAuthMechanism.values()[Integer.parseInt(settings.getOrDefault("OAuthType", "0"))];
        options.m_OAuthPvtKeyFilePath = settings.get("OAuthPvtKeyPath");
        options.m_OAuthServiceAcctEmail = settings.get("OAuthServiceAcctEmail");
        options.m_OAuthRefreshToken = settings.get("OAuthRefreshToken");
        options.m_OAuthAccessToken = settings.get("OAuthAccessToken");
        options.m_OAuthClientId = settings.get("OAuthClientId");
        options.m_OAuthClientSecret = settings.get("OAuthClientSecret");
        options.m_timeout = Long.parseLong(settings.getOrDefault("Timeout", "300"));
        options.m_allowLargeResults = "1".equals(settings.get("AllowLargeResults"));
        options.m_largeResultTable = settings.get("LargeResultTable");
        options.m_largeResultDataset = settings.get("LargeResultDataset");
        options.m_largeResultsDatasetExpirationTime = Long.parseLong(settings.getOrDefault("LargeResultsDatasetExpirationTime", "86400000"));
        options.m_enableHighThroughPutAPI = "1".equals(settings.get("EnableHighThroughputAPI"));
        if (settings.containsKey("SSLTrustStore"))
        {
            options.m_trustStoreSettings = new BQConnectionOptions.TrustStoreSettings();
            options.m_trustStoreSettings.m_trustStore = settings.get("SSLTrustStore");
            options.m_trustStoreSettings.m_trustStorePwd = settings.get("SSLTrustStorePwd");
        }
        int logLevel = Integer.parseInt(settings.getOrDefault("LogLevel", "0"));
        ILogger logger = (0 < logLevel && settings.containsKey("LogPath")) ? new FileLogger(logLevel, settings.get("LogPath")) : null;

        BQClient client = new BQClient(logger, options);
        try
        {
            switch (options.m_OAuthType)
            {
                case SERVICE_ACCOUNT:
                    client.serviceAccountOAuth(options.m_OAuthServiceAcctEmail, options.m_OAuthPvtKeyFilePath,
                                               options.m_trustStoreSettings, null);
                    break;
                case USER_ACCOUNT:
                    client.userAccountOAuth(options.m_trustStoreSettings, null);
                    break;
                case TOKEN:
                    client.tokenMethodOAuth(options.m_OAuthAccessToken, options.m_OAuthRefreshToken, options.m_OAuthClientId,
                                            options.m_OAuthClientSecret, options.m_trustStoreSettings, null);
                    break;
                default:
                    client.applicationDefaultOAuth(options.m_trustStoreSettings, null);
            }
        }
        catch (ErrorException e)
        {
            throw new SQLException(e.getMessage(), e);
        }
        return BQConnection.create(client, options);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String in_url, Properties in_info)
    {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion()
    {
        return 1;
    }

    @Override
    public int getMinorVersion()
    {
        return 0;
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException("getParentLogger");
    }
}
