// Stand-in for the JDBC driver's connection settings: the fields that BQClient reads.
package com.brameto.googlebigquery.googlebigquery.core;

import com.google.api.services.bigquery.model.ConnectionProperty;

import java.util.ArrayList;
import java.util.List;

public class BQConnectionOptions
{
    public enum QueryDialect
    {
        SQL,
        BIG_QUERY
    }

    /**
     * In the order of the OAuthType numbers of the connection URL.
     */
    public enum OAuthMechanism
    {
        SERVICE_ACCOUNT,
        USER_ACCOUNT,
        TOKEN,
        APPLICATION_DEFAULT_CREDENTIALS
    }

    public static class TrustStoreSettings
    {
        public String m_trustStore;
        public String m_trustStorePwd;
    }

    public static class ProxySettings
    {
        public String m_host;
        public int m_port;
        public String m_uid;
        public String m_pwd;
    }

    public String m_projectId;
    public String m_defaultDataSet = null;
    public String m_additionalProjects = null;
    /** Query timeout in seconds. */
    public long m_timeout;
    /** Job and dataset location, "" when unset. */
    public String m_location = "";
    public List<ConnectionProperty> m_queryProperties = new ArrayList<>();
    public boolean m_useQueryCache = true;
    public boolean m_requestGoogleDriveScope = false;
    public boolean m_forceHTAPI = false;
    public boolean m_enableHighThroughPutAPI = false;
    public OAuthMechanism m_OAuthType;
    public String m_OAuthClientId;
    public String m_OAuthClientSecret;
    public String m_OAuthPvtKeyFilePath;
    public String m_largeResultDataset = null;
    public String m_largeResultTable = null;
    public long m_largeResultsDatasetExpirationTime;

    // Read by the driver, not by BQClient.
    public boolean m_allowLargeResults = false;
    public String m_OAuthServiceAcctEmail;
    public String m_OAuthRefreshToken;
    public String m_OAuthAccessToken;
    /** Null when the connection string names no trust store. */
    public TrustStoreSettings m_trustStoreSettings = null;
}
