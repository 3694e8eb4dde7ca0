// Stand-in for the JDBC driver's message keys: each key that BQClient uses, with its message.
package com.brameto.googlebigquery.googlebigquery.exceptions;

public enum BQMessageKey
{
    BIGQUERY_DATASET_ERR("Error getting the dataset"),
    BIGQUERY_FUNCTION_ERR("Error getting the routine"),
    BIGQUERY_PROJECTLIST_OBJ_ERR("Error listing the projects"),
    BIGQUERY_TABLE_ERR("Error getting the table"),
    CONN_APPLICATION_DEFAULT_ERR("The application default credentials could not be loaded"),
    CONN_BIGQUERYSTORAGECLIENT_OAUTH_TOKEN_ERR("The high-throughput API credentials could not be made"),
    CONN_BIGQUERYSTORAGECLIENT_OBJ_ERR("The high-throughput API client could not be made"),
    CONN_GOOGLE_AUTH_ERR("The authorization code could not be exchanged for a token"),
    CONN_HTTP_IO_ERR("The connection failed"),
    CONN_HTTP_SECURITY_ERR("The connection failed a security check"),
    CONN_INVALID_PVT_KEY_FILE("The private key file must be a .json or a .p12 file"),
    CONN_MISSING_ATTR("The service account email and the private key file path are required"),
    CONN_MISSING_CLIENT_ID("The OAuth client id is missing"),
    CONN_MISSING_CLIENT_SECRET("The OAuth client secret is missing"),
    CONN_MISSING_TOKEN("An access token or a refresh token is required"),
    EXEC_CANCEL_FAIL_ERR("The query job could not be cancelled"),
    EXEC_GET_RESPONSE_ERR("The query results could not be read"),
    EXEC_JOB_EXECUTION_ERR("Error executing the query job"),
    EXEC_JOB_GET_ERR("The query job could not be read"),
    EXEC_JOB_TIMEOUT_ERR("The query job timed out"),
    EXEC_QUERY_CANCELLED_ERR("The query was cancelled"),
    RESULT_HTAPI_COPY_DATA_TO_TEMP_ERR("The destination table of the query job could not be found");

    private final String m_message;

    BQMessageKey(String in_message)
    {
        m_message = in_message;
    }

    public String getMessage()
    {
        return m_message;
    }
}
