package com.brameto.googlebigquery.googlebigquery.client;

import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.googleapis.GoogleUtils;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeFlow;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeRequestUrl;
import com.google.api.client.googleapis.auth.oauth2.GoogleAuthorizationCodeTokenRequest;
import com.google.api.client.googleapis.auth.oauth2.GoogleClientSecrets;
import com.google.api.client.googleapis.auth.oauth2.GoogleTokenResponse;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpStatusCodes;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.BackOff;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.client.util.SecurityUtils;
import com.google.api.gax.core.CredentialsProvider;
import com.google.api.gax.rpc.HeaderProvider;
import com.google.api.services.bigquery.Bigquery;
import com.google.api.services.bigquery.model.Dataset;
import com.google.api.services.bigquery.model.DatasetList;
import com.google.api.services.bigquery.model.DatasetReference;
import com.google.api.services.bigquery.model.EncryptionConfiguration;
import com.google.api.services.bigquery.model.ErrorProto;
import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;
import com.google.api.services.bigquery.model.JobCancelResponse;
import com.google.api.services.bigquery.model.JobConfiguration;
import com.google.api.services.bigquery.model.JobConfigurationQuery;
import com.google.api.services.bigquery.model.JobList;
import com.google.api.services.bigquery.model.JobReference;
import com.google.api.services.bigquery.model.ListRoutinesResponse;
import com.google.api.services.bigquery.model.ProjectList;
import com.google.api.services.bigquery.model.ProjectReference;
import com.google.api.services.bigquery.model.QueryParameter;
import com.google.api.services.bigquery.model.Routine;
import com.google.api.services.bigquery.model.Table;
import com.google.api.services.bigquery.model.TableFieldSchema;
import com.google.api.services.bigquery.model.TableList;
import com.google.api.services.bigquery.model.TableReference;
import com.google.api.services.bigquery.model.TableSchema;
import com.google.auth.Credentials;
import com.google.auth.http.HttpCredentialsAdapter;
import com.google.auth.http.HttpTransportFactory;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.auth.oauth2.UserCredentials;
import com.google.cloud.bigquery.storage.v1beta1.BigQueryStorageClient;
import com.google.cloud.bigquery.storage.v1beta1.BigQueryStorageSettings;
import com.google.cloud.bigquery.storage.v1beta1.Storage;
import com.google.cloud.bigquery.storage.v1beta1.TableReferenceProto;
import com.brameto.googlebigquery.dsi.exceptions.OperationCanceledException;
import com.brameto.googlebigquery.googlebigquery.core.BQConnectionOptions;
import com.brameto.googlebigquery.googlebigquery.core.BQDriver;
import com.brameto.googlebigquery.googlebigquery.dataengine.BQBufferManager;
import com.brameto.googlebigquery.googlebigquery.exceptions.BQMessageKey;
import com.brameto.googlebigquery.googlebigquery.utils.BQCustomParser;
import com.brameto.googlebigquery.support.ILogger;
import com.brameto.googlebigquery.support.LogUtilities;
import com.brameto.googlebigquery.support.exceptions.ErrorException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

public class BQClient
{
    private static final String AUTH_CODE_PROCEDURE_STR = "Please obtain an authorization code from the following URL,\n and input it into the text box: ";
    private static final String AUTH_CODE_REQUIRED_STR = "Authorization Code Required";
    private static final long DATASETLIST_MAXRESULTS = 1000L;
    private static final String ERROR_REASON_RATE_LIMIT_EXCEEDED = "rateLimitExceeded";
    private static final String ERROR_REASON_TABLE_UNAVAILABLE = "tableUnavailable";
    /**
     * 86400000 ms is 24 hours.
     */
    private static final long EXPIRE_TIME = 86400000L;
    private static final String HIDDEN_DATASET = "_simba_jdbc";
    private static final String JSON_SUFFIX = ".json";
    /**
     * This counts retries after the first attempt, so the loops allow six attempts in total.
     */
    private static final int MAX_RETRIES = 5;
    private static final String OAUTH_ACCESS_TYPE = "offline";
    private static final String OAUTH_APPROVAL_PROMPT = "force";
    private static final String OAUTH_AUTH_URI = "https://accounts.google.com/o/oauth2/auth";
    private static final String OAUTH_REDIRECT_URI = "urn:ietf:wg:oauth:2.0:oob";
    private static final String OAUTH_TOKEN_URI = "https://oauth2.googleapis.com/token";
    private static final String P12_SUFFIX = ".p12";
    private static final String PREFIX_TABLE_NAME = "temp_table_";
    private static final String SIMBA_PREFIX = "SimbaJDBC_Job_";
    private static final long TABLELIST_MAXRESULTS = 1000L;
    private static final String WRITE_TRUNCATE = "WRITE_TRUNCATE";
    /**
     * The script option for keyResultStatement. This option is used when querying Scripts. It will populate the
     * GetQueryResultsResponse object with the information related to the first-select statement
     * of the query.
     */
    private static final String SCRIPT_OPTION_KEY = "scriptOptions.keyResultStatement";
    private static final String SCRIPT_OPTION_VALUE = "FIRST_SELECT";
    //statementType keyword in job statistics
    private static final String QUERY_TYPE_SCRIPT = "SCRIPT";
    /** Default access token expiration time (in ms) when a new access token is received. */
    private static final long DEFAULT_ACCESS_TOKEN_EXPIRATION_MS = 3600 * 1000L;
    private Bigquery m_bqClient;
    private final BQConnectionOptions m_connectionOptions;
    private final ILogger m_connLogger;
    private BigQueryStorageClient m_bqSClient;
    private GoogleCredentials m_bqStorageCredential;
    //this read session is populated after the setup of high-throughput API read session.
    private Storage.ReadSession m_session=null;
    private TableReferenceProto.TableReference m_tempTableReference=null;
    private String m_userAgent=null;
    /**
     * Every transport comes from one configured builder. Each transport the auth library requests
     * through create() therefore uses the same proxy and trust settings.
     */
    private class BQJTransportFactory implements HttpTransportFactory {
        NetHttpTransport.Builder m_transportBuilder;
        /**
         * Proxy or trust store errors surface here, when the factory is constructed, not later at
         * create().
         */
        public BQJTransportFactory(BQConnectionOptions.TrustStoreSettings trustStoreSettings, BQConnectionOptions.ProxySettings proxySettings) throws ErrorException {
            m_transportBuilder = initializeHttpTransport(trustStoreSettings, proxySettings);
        }

        @Override
        public HttpTransport create() {
            return m_transportBuilder.build();
        }
    }

    /**
     * Mechanism to create credential object for BigQueryStorageClient
     */
    private class BigQueryJDBCCredentialsProvider implements CredentialsProvider{

        @Override
        public Credentials getCredentials() throws IOException {
            // m_bqStorageCredential must be set before the storage client asks for credentials.
            // Each call rescopes it to getScopes() and stores the scoped copy back.
            m_bqStorageCredential=m_bqStorageCredential.createScoped(getScopes());
            return m_bqStorageCredential;
        }
    }

    /**
     * Setting up the user agent string to be passed to BigQueryStorageClient (GAPIC implementation)
     */
    private class GBQHeaderProvider implements HeaderProvider
{
        /**
         * Sends the same string that createAndTestClient uses as the application name, so the REST
         * client and the storage client identify themselves alike.
         */
        @Override
        public Map<String, String> getHeaders()
        {
        Map<String, String> headers = new HashMap<>();
        headers.put("user-agent", m_userAgent);
        return headers;
      }
    };

    /**
     * Creates and initializes a new instance of the BQClient class.
     */
    public BQClient(ILogger in_connLogger,
                    BQConnectionOptions in_connectionOptions)
    {
        m_connLogger = in_connLogger;
        m_connectionOptions = in_connectionOptions;
        // The user agent is fixed per build. It is shared by the REST client and the storage
        // client headers.
        StringBuilder userAgentBuilder=new StringBuilder();
        userAgentBuilder.append("BigQueryJDBCDriver");
        userAgentBuilder.append("/");
        userAgentBuilder.append("1.2");
        userAgentBuilder.append(" (GPN:Simba;)");
        m_userAgent=userAgentBuilder.toString();
    }

    /**
     * Send a cancellation request to BigQuery to cancel the specified job.
     * 
     * @param projectId
     *            The project id.
     * @param jobId
     *            The job id.
     */
    // Note: this has built in retry mechanism
    public JobCancelResponse cancelQuery(final String projectId, final String jobId, final String location)
                                                                                                           throws ErrorException
    {
        // Goes through RequestWithRetry, so the cancel is sent up to six times before failing with
        // EXEC_CANCEL_FAIL_ERR.
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, jobId);

        // Create new cancel request with retry mechanism
        return (JobCancelResponse) new RequestWithRetry(m_connLogger)
        {
            @Override
            public Object execute() throws Exception
            {
                Bigquery.Jobs.Cancel request = m_bqClient.jobs().cancel(projectId, jobId);
                request.setLocation(location);
                return request.execute();
            }

            @Override
            public void throwException(Exception e) throws ErrorException
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_CANCEL_FAIL_ERR.name(), e);
            }

        }.executeWithRetry();
    }

    /**
     * Executes the BigQuery query that is provided as a string.
     * 
     * @param in_sql
     *            The query string.
     * @param in_projectId
     *            The billing project id.
     * @param in_defaultDataSet
     *            The default dataset in the format project:dataset.
     * @param in_allowLargeResults
     *            Boolean indicating whether large results should be allowed.
     * @param in_queryDialect
     *            The SQL query dialect.
     * @param in_lock
     *            Lock watched by cancel thread
     * @param in_queryCancelled
     *            Shared boolean that indicates that query has been cancelled
     * @return BQQueryInfo holding the inserted job, the query results and the child jobs of a script.
     */
    public BQQueryInfo executeQuery(final String in_sql,
                                    final ArrayList<QueryParameter> in_queryParameters,
                                    final String in_projectId,
                                    final String in_defaultDataSet,
                                    final boolean in_allowLargeResults,
                                    final BQConnectionOptions.QueryDialect in_queryDialect,
                                    final String kmsKeyName,
                                    final Object in_lock,
                                    final AtomicBoolean in_queryCancelled) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger,
                                                  in_sql,
                                                  in_projectId,
                                                  in_defaultDataSet,
                                                  in_allowLargeResults,
                                                  in_queryDialect,
                                                  null != kmsKeyName ? "with CMEK" : "default key",
                                                  in_queryCancelled);
        final long startTime;
        final JobConfigurationQuery queryConfig = new JobConfigurationQuery();
        final Job insertedJob;

        // This runs before the lock is taken, so the dataset check, dataset creation and
        // destination setup happen even if the query is cancelled before insertion.
        if (in_allowLargeResults)
        {
            // Enable large result and also create the destination table.
            createTempTableForLargeResults(queryConfig, in_projectId);
        }

        // Lock the Query execution step
        synchronized (in_lock)
        {
            // The flag is read while holding in_lock, so this check and the job insert form one
            // step for any other code that synchronizes on the same lock.
            if (in_queryCancelled.get())
            {
                throw new OperationCanceledException(101, BQMessageKey.EXEC_QUERY_CANCELLED_ERR.name());
            }

            Job toInsert = createJobAndPopulateJobId(in_projectId);
            final JobConfiguration jobConfiguration = new JobConfiguration();
            queryConfig.setQuery(in_sql).setUseQueryCache(m_connectionOptions.m_useQueryCache);

            // Any other dialect leaves useLegacySql unset, so the service default applies.
            if(BQConnectionOptions.QueryDialect.SQL == in_queryDialect){
                queryConfig.setUseLegacySql(false);
            }else if (BQConnectionOptions.QueryDialect.BIG_QUERY == in_queryDialect){
                queryConfig.setUseLegacySql(true);
            }

            // Parameters are bound by position. in_queryParameters must not be null; when it is
            // empty, no parameter mode is sent.
            if (!in_queryParameters.isEmpty())
            {
                queryConfig.setParameterMode("POSITIONAL");
                queryConfig.setQueryParameters(in_queryParameters);
            }

            if(!m_connectionOptions.m_queryProperties.isEmpty()){
                queryConfig.setConnectionProperties(m_connectionOptions.m_queryProperties);
            }

            setDefaultDataSet(queryConfig, in_defaultDataSet);

            // A null kmsKeyName leaves destination encryption at the service default.
            setEncryptionKey(queryConfig, kmsKeyName);

            // Set the script option to populate results for first-select statement. This will make
            // sure that query results can be fetched from script jobs.
            queryConfig.set(SCRIPT_OPTION_KEY, SCRIPT_OPTION_VALUE);

            jobConfiguration.setQuery(queryConfig);
            toInsert.setConfiguration(jobConfiguration);

            // startTime is taken just before the insert. The timeout budget therefore covers job
            // execution and polling, not the temp-table setup above.
            startTime = System.currentTimeMillis();
            insertedJob = insertJob(toInsert, in_projectId);
        }// End locking

        final String projId = insertedJob.getJobReference().getProjectId();
        final String jobId = insertedJob.getJobReference().getJobId();
        final String location = insertedJob.getJobReference().getLocation();

        GetQueryResultsResponse queryResult = null;
        // Loops until the server reports jobComplete. Every pass rechecks cancellation and the
        // timeout before polling again.
        do
        {
            // Lock to poll jobs.get and check if query was cancelled
            synchronized (in_lock)
            {
                // Do not proceed if user cancelled the query.
                if (in_queryCancelled.get())
                {
                    // Send cancel request and throw cancelled exception
                    cancelQuery(in_projectId, jobId, location);

                    throw new OperationCanceledException(101, BQMessageKey.EXEC_QUERY_CANCELLED_ERR.name());
                }

                long currTime = System.currentTimeMillis();

                // Before making a getQueryResults call, make sure terminating conditions are met
                if (0L > m_connectionOptions.m_timeout * 1000L - (currTime - startTime))
                {
                    // Send cancel request and throw timedout exception
                    cancelQuery(in_projectId, jobId, location);
                    throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_JOB_TIMEOUT_ERR.name());
                }
                queryResult = (GetQueryResultsResponse) new RequestWithRetry(m_connLogger)
                {
                    @Override
                    public void throwException(Exception e) throws ErrorException
                    {
                        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_JOB_EXECUTION_ERR.name(),
                                                                           e.getMessage(),
                                                                           e);
                    }

                    @Override
                    public Object execute() throws Exception
                    {
                        // maxResults 0 asks only for completion status and no rows. timeoutMs
                        // 10000 lets the server hold each call for up to 10 s while the job runs.
                        // Rows are fetched later through getQueryResults.
                        Bigquery.Jobs.GetQueryResults request = m_bqClient.jobs().getQueryResults(projId, jobId)
                                                                          .setTimeoutMs(10000L).setMaxResults(0L)
                                                                          .setLocation(location);
                        return request.execute();
                    }

                }.executeWithRetry();
            }
        }while ( !queryResult.getJobComplete());

        List<Job> resultJobs = null;
        // statementType is taken from the insert response. Only SCRIPT triggers the child-job
        // lookup.
        final String statementType = insertedJob.getStatistics().getQuery().getStatementType();

        if (statementType.equalsIgnoreCase(QUERY_TYPE_SCRIPT))
        {
            resultJobs = (List<Job>) new RequestWithRetry(m_connLogger)
            {
                @Override
                public void throwException(Exception e) throws ErrorException
                {
                    throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_JOB_EXECUTION_ERR.name(),
                                                                       e.getMessage(),
                                                                       e);
                }

                @Override
                public Object execute() throws Exception
                {
                    List<com.google.api.services.bigquery.model.Job> jobResults = new ArrayList<>();
                    String nextPageToken = null;
                    JobList jobList;
                    do
                    {
                        // Child jobs of a script are listed by parent job id, five per page, until
                        // the page token is null or empty.
                        Bigquery.Jobs.List request = m_bqClient.jobs().list(in_projectId).setParentJobId(jobId)
                                .setPageToken(nextPageToken).setMaxResults(5L);
                        jobList = request.execute();
                        if (null != jobList.getJobs())
                        {
                            // The list holds JobList.Jobs entries; each becomes the Job it describes.
                            jobResults.addAll(jobList.getJobs().stream().map(j -> new Job().setJobReference(j.getJobReference())
                                    .setConfiguration(j.getConfiguration()).setStatistics(j.getStatistics()).setStatus(j.getStatus()))
                                    .collect(Collectors.toList()));
                        }
                        nextPageToken = jobList.getNextPageToken();
                    }
                    while (null != nextPageToken && !nextPageToken.isEmpty());
                    return jobResults;
                }
            }.executeWithRetry();
            // Results are fetched in reverse chronological order.
            // Reverse the list to register the results in correct order.
            if (null != resultJobs && !resultJobs.isEmpty())
            {
                Collections.reverse(resultJobs);
            }
            else
            {
                // An empty child list becomes null, so callers see null both for non-script
                // queries and for scripts with no child jobs.
                resultJobs = null;
            }
        }

        return new BQQueryInfo(insertedJob, queryResult, resultJobs);
    }

    /**
     * Access the BigQuery service to get all columns from a table, that metadata query's use.
     * 
     * @param projectId
     *            The project id.
     * @param datasetId
     *            The dataset id.
     * @param tableId
     *            The table id.
     * @return List of returned column schema fields.
     * @throws ErrorException
     *             if get columns fails.
     *             <p>
     */
    // Note: this has a built in retry mechanism
    public List<TableFieldSchema> getColumns(final String projectId,
                                             final String datasetId,
                                             final String tableId) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId, tableId);

        return (List<TableFieldSchema>) new RequestWithRetry(m_connLogger)
        {
            @Override
            public Object execute() throws Exception
            {
                List<TableFieldSchema> columns = null;
                Bigquery.Tables.Get getRequest = m_bqClient.tables().get(projectId, datasetId, tableId);
                Table table = getRequest.execute();

                // A table without a schema yields null, not an empty list.
                TableSchema tableSchema = table.getSchema();
                if (null != tableSchema)
                {
                    columns = tableSchema.getFields();
                }
                return columns;
            }

            @Override
            public void throwException(Exception e) throws ErrorException
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.BIGQUERY_TABLE_ERR.name(),
                                                                   e.getMessage(),
                                                                   e);
            }
        }.executeWithRetry();
    }

    /**
     * Access the BigQuery service and return a list of all datasets within the given project, deal with paging.
     * 
     * @param projectId
     *            The project id.
     * @return List of datasets returned by the rest call.
     */
    // Note: this has built in retry mechanism
    public List<DatasetList> getDatasetLists(final String projectId) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId);

        return (List<DatasetList>) new RequestWithRetry(m_connLogger)
        {
            @Override
            public Object execute() throws Exception
            {
                // The whole paging loop runs inside execute(), so a failure on any page restarts
                // from the first page with a new list. No page is added twice.
                List<DatasetList> results = new ArrayList<DatasetList>();
                DatasetList currentResult = m_bqClient.datasets().list(projectId)
                                                      .setMaxResults(BQClient.DATASETLIST_MAXRESULTS).execute();
                results.add(currentResult);

                String nextPageToken = currentResult.getNextPageToken();

                // Paging stops only on a null token.
                while (nextPageToken != null)
                {
                    currentResult = m_bqClient.datasets().list(projectId).setPageToken(nextPageToken)
                                              .setMaxResults(BQClient.DATASETLIST_MAXRESULTS).execute();
                    results.add(currentResult);
                    nextPageToken = currentResult.getNextPageToken();
                }
                return results;
            }

            public void throwException(Exception e) throws ErrorException
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.BIGQUERY_DATASET_ERR.name(),
                                                                   e.getMessage());
            }

        }.executeWithRetry();
    }

    /**
     * Access the BigQuery service to return a list of projects, deal with paging.
     * 
     * @return A List of all projects returned by the rest call.
     * @throws ErrorException
     */
    // Note: this has a built in retry mechanism
    public ArrayList<String> getProjects() throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger);

        return (ArrayList<String>) new RequestWithRetry(m_connLogger)
        {
            @Override
            public Object execute() throws Exception
            {

                // A fresh ProjectList has no page token, so the first request is sent without one.
                ProjectList projectList = new ProjectList();
                ArrayList<String> projectsListFromRequst = new ArrayList<String>();
                // Capture the next page token
                String nextPageToken = projectList.getNextPageToken();
                do
                {
                    // page through the projects
                    Bigquery.Projects.List request = m_bqClient.projects().list();
                    request.setPageToken(nextPageToken);
                    projectList = request.execute();

                    List<ProjectList.Projects> projects = projectList.getProjects();
                    // An empty page is only logged. Paging still follows the returned token, so
                    // projects on later pages are still collected.
                    if (null == projects || projects.isEmpty())
                    {
                        // If projects are not returned in result.
                        StringBuilder logStrBuilder = new StringBuilder();
                        logStrBuilder.append("projects.list returned 0 projects.");

                        if (null != nextPageToken && !nextPageToken.isEmpty())
                        {
                            logStrBuilder.append("\t")
                                         .append("The nextPageToken for sent request: ")
                                         .append(nextPageToken)
                                         .append(". ")
                                         .append("The previous call returned an invalid page token.");
                        }

                        if (null != projectList.getNextPageToken() && !projectList.getNextPageToken().isEmpty())
                        {
                            logStrBuilder.append("\t")
                                         .append("The nextPageToken from received response: ")
                                         .append(projectList.getNextPageToken())
                                         .append(". ")
                                         .append("Projects are still expected, but none were returned.");
                        }
                        LogUtilities.logTrace(logStrBuilder.toString(), m_connLogger);
                        // continue with as-is behavior.
                    }
                    else
                    {
                        java.util.stream.Stream<String> pIds = projects.stream().map(ProjectList.Projects::getProjectReference)
                                                                       .map(ProjectReference::getProjectId);
                        projectsListFromRequst.addAll(pIds.collect(Collectors.toList()));
                    }
                    // Capture the next page token before the next iteration.
                    nextPageToken = projectList.getNextPageToken();
                }while (null != nextPageToken && !nextPageToken.isEmpty());

                // If additional projects were specified,
                if (null != m_connectionOptions.m_additionalProjects)
                {
                    // Only the whole option string is trimmed before splitting on commas. Empty
                    // entries, such as the one between "a,,b", are skipped below.
                    String[] additionalProjects = m_connectionOptions.m_additionalProjects.trim().split(",");
                    if (0 != additionalProjects.length)
                    {
                        for (String projectID : additionalProjects)
                        {
                            if (!projectID.isEmpty())
                            {
                                // Verify that the connected user has access
                                // to at least list the datasets of this project.
                                try
                                {
                                    // Listing at most one dataset serves as an access probe. The
                                    // project is added only when this call succeeds.
                                    Bigquery.Datasets.List datasetRequest = m_bqClient.datasets().list(projectID);
                                    datasetRequest.setMaxResults(1L);
                                    DatasetList datasetList = datasetRequest.execute();
                                    // If the request succeeds and returns a non-null object, add the project.
                                    if (null != datasetList)
                                    {
                                        projectsListFromRequst.add(projectID);
                                    }

                                }
                                // catch the exceptions without throwing it and just log the warning trace.
                                catch (IOException e)
                                {
                                    // IOException probe failures are logged and the project is
                                    // left out. They are not rethrown, so one inaccessible extra
                                    // project neither triggers the outer retry nor fails the
                                    // listing.
                                    String message = e.getMessage();
                                    if (null != message)
                                    {
                                        LogUtilities.logWarning(message, m_connLogger);
                                    }
                                }
                            }
                        }
                    }
                }
                return projectsListFromRequst;
            }

            @Override
            public void throwException(Exception exception) throws ErrorException
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.BIGQUERY_PROJECTLIST_OBJ_ERR.name(),
                                                                   exception.getMessage());
            }
        }.executeWithRetry();
    }

    /**
     * Retrieves partial GetQueryResultsResponse JSON using Job ID and page token.
     * 
     * @param jobId
     *            JobId of job that is running
     * @param projectId
     *            ProjectId
     * @param pageToken
     *            Pagetoken to use to get results
     * @param timeout
     *            Time remaining to get results.
     * @param maxResults
     *            The max number of results to return
     * @param in_bufferMgr
     *            The buffer manager to store the result JSON into blocks.
     * @return GetQueryResultsReponse object.
     * @throws ErrorException
     */
    public GetQueryResultsResponse getQueryResults(final String jobId,
                                                   final String projectId,
                                                   final String location,
                                                   final String pageToken,
                                                   long timeout,
                                                   long maxResults,
                                                   BQBufferManager in_bufferMgr) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger,
                                                  jobId,
                                                  projectId,
                                                  pageToken,
                                                  timeout,
                                                  maxResults,
                                                  in_bufferMgr);

        // The backoff budget equals the request timeout. timeout is in seconds, so 30 gives 30000
        // ms, cast to int.
        ExponentialBackOff backOff = new ExponentialBackOff.Builder().setMaxElapsedTimeMillis(
                                                                                              (int)(timeout * 1000L))
                                                                     .build();
        int numTries = 1;
        boolean doRetry = false;
        GetQueryResultsResponse getQueryResultsResponse = null;
        do
        {
            try
            {
                // Sleep if this is not the first iteration.
                if (1 != numTries)
                {
                    waitToRetryOrStop(backOff, false, null, null, null);
                }

                // The same timeout, in ms, is also the server-side wait for each request.
                Bigquery.Jobs.GetQueryResults getQueryResultsRequest = m_bqClient.jobs().getQueryResults(projectId,
                                                                                                         jobId)
                                                                                 .setLocation(location)
                                                                                 .setTimeoutMs(timeout * 1000L);
                // maxResults 0 sends no limit and lets the service choose the page size. A null
                // pageToken requests the first page.
                if (0 != maxResults)
                {
                    getQueryResultsRequest.setMaxResults(maxResults);
                }
                if (null != pageToken)
                {
                    getQueryResultsRequest.setPageToken(pageToken);
                }

                // Custome implementation to store the result in multiple blocks of memory.
                final HttpResponse response = getQueryResultsRequest.executeUnparsed();
                final JsonFactory jFactory = JacksonFactory.getDefaultInstance();
                // The unparsed response body goes through BQCustomParser, which writes data into
                // in_bufferMgr blocks. Errors it records during parsing are checked right after
                // the parse. The response is released once parsed, or when the parse fails.
                BQCustomParser bqParser = new BQCustomParser(in_bufferMgr);
                try
                {
                    JsonParser scannedParser = jFactory.createJsonParser(response.getContent(),
                                                                         response.getContentCharset());
                    getQueryResultsResponse = (GetQueryResultsResponse) scannedParser.parse(GetQueryResultsResponse.class, true, bqParser);
                }
                finally
                {
                    response.disconnect();
                }
                // If exception was encountered while parsing the response, throw it here.
                if(null != bqParser.getException()){
                    throw bqParser.getException();
                }
                doRetry = false;
            }
            catch (Exception e)
            {
                // Retry if we haven't reached maximum number of retries allowed,
                // otherwise re-throw.
                if (MAX_RETRIES < numTries)
                {
                    // Any failure, including a timeout from waitToRetryOrStop or a parser error,
                    // is retried alike. After the sixth attempt an ErrorException is rethrown as
                    // is and anything else is wrapped in EXEC_GET_RESPONSE_ERR.
                    if (e instanceof ErrorException)
                    {
                        throw (ErrorException)e;
                    }
                    else
                    {
                        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_GET_RESPONSE_ERR.name(), e);
                    }

                }

                LogUtilities.logTrace(e, m_connLogger);
                doRetry = true;
            }

            numTries += 1;
        }while (doRetry);

        return getQueryResultsResponse;
    }

    /**
     * Access the BigQuery service to get a table from a dataset.
     * 
     * @param projectId
     *            The project id.
     * @param datasetId
     *            The dataset id.
     * @param tableId
     *            The table id.
     * @return Return the requested table, if it exists in the project and the dataset.
     */
    // Note: this method has a built in retry mechanism.
    public Table getTable(final String projectId,
                          final String datasetId,
                          final String tableId) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId, tableId);

        return (Table) new RequestWithRetry(m_connLogger)
        {
            @Override
            public Object execute() throws Exception
            {
                return m_bqClient.tables().get(projectId, datasetId, tableId).execute();
            }

            public void throwException(Exception e) throws ErrorException
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.BIGQUERY_TABLE_ERR.name(),
                                                                   e.getMessage(),
                                                                   e);
            }

        }.executeWithRetry();
    }

    /**
     * Access the BigQuery service to get a list of tables that belong to a dataset, handle paging if needed.
     * 
     * @param projectId
     *            The project id.
     * @param datasetId
     *            The dataset id, null if all datasets in the project.
     * @return List of requested tables.
     */
    // Note: this has a built in retry mechanism.
    public List<TableList> getTableList(final String projectId,
                                        final String datasetId) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId);

        return (List<TableList>) new RequestWithRetry(m_connLogger)
        {
            @Override
            public Object execute() throws Exception
            {
                List<TableList> results = new ArrayList<TableList>();
                List<String> currentDatasetIds = new ArrayList<String>();
                if (null == datasetId || datasetId.isEmpty())
                {
                    // The datasetId is null so we need to go through all
                    // the datasets in this project
                    List<DatasetList> datasetLists = getDatasetLists(projectId);
                    for (DatasetList dList : datasetLists)
                    {
                        List<DatasetList.Datasets> datasets = dList.getDatasets();
                        if (null == datasets)
                        {
                            continue;
                        }
                        for (DatasetList.Datasets dataset : datasets)
                        {
                            DatasetReference dRef = dataset.getDatasetReference();
                            if (null != dRef)
                            {
                                currentDatasetIds.add(dRef.getDatasetId());
                            }
                        }
                    }
                }
                else
                {
                    currentDatasetIds.add(datasetId);
                }

                // Get the tables for each dataset.
                for (String dataId : currentDatasetIds)
                {
                    // Go through all the tables for from this dataset
                    TableList currentTableList = m_bqClient.tables().list(projectId, dataId)
                                                           .setMaxResults(BQClient.TABLELIST_MAXRESULTS).execute();
                    results.add(currentTableList);
                    // setup for paging
                    // Capture the next page token.
                    String nextPageToken = currentTableList.getNextPageToken();
                    while (nextPageToken != null)
                    {
                        currentTableList = m_bqClient.tables().list(projectId, dataId).setPageToken(nextPageToken)
                                                     .setMaxResults(BQClient.TABLELIST_MAXRESULTS).execute();
                        results.add(currentTableList);
                        nextPageToken = currentTableList.getNextPageToken();
                    }
                }
                return results;
            }

            public void throwException(Exception e) throws ErrorException
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.BIGQUERY_TABLE_ERR.name(),
                                                                   e.getMessage(),
                                                                   e);
            }

        }.executeWithRetry();
    }

    /**
     * Access the BigQuery service to get a function from a dataset.
     *
     * @param projectId
     *            The project id.
     * @param datasetId
     *            The dataset id.
     * @param functionId
     *            The function id.
     * @return Return the requested function, if it exists in the project and the dataset.
     */
    // Note: this method has a built in retry mechanism.
    public Routine getFunction(final String projectId,
            final String datasetId,
                          final String functionId) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId, functionId);

        return (Routine) new RequestWithRetry(m_connLogger)
        {
            @Override
            public Object execute() throws Exception
            {
                return m_bqClient.routines().get(projectId, datasetId, functionId).execute();
            }

            public void throwException(Exception e) throws ErrorException
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.BIGQUERY_FUNCTION_ERR.name(),
                                                                   e.getMessage(),
                                                                   e);
            }

        }.executeWithRetry();
    }

    /**
     * Access the BigQuery service to get a list of functions that belong to a dataset, handle paging if needed.
     *
     * @param projectId
     *            The project id.
     * @param datasetId
     *            The dataset id, null if all datasets in the project.
     * @param filter
     *            filter for the function type
     * @return List of requested functions.
     */
    // Note: this has a built in retry mechanism.
    public List<ListRoutinesResponse> getFunctionList(final String projectId,
                                                      final String datasetId,
                                                      final String filter) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId);

        return (List<ListRoutinesResponse>) new RequestWithRetry(m_connLogger)
        {
            @Override
            public Object execute() throws Exception
            {
                // Every page request passes the caller's filter unchanged and a readMask that
                // limits each routine to its reference, arguments and return type. The page size
                // reuses TABLELIST_MAXRESULTS, i.e. 1000.
                List<ListRoutinesResponse> results = new ArrayList<ListRoutinesResponse>();
                List<String> currentDatasetIds = new ArrayList<String>();
                if (null == datasetId || datasetId.isEmpty())
                {
                    // The datasetId is null so we need to go through all
                    // the datasets in this project
                    List<DatasetList> datasetLists = getDatasetLists(projectId);
                    for (DatasetList dList : datasetLists)
                    {
                        List<DatasetList.Datasets> datasets = dList.getDatasets();
                        if (null == datasets)
                        {
                            continue;
                        }
                        for (DatasetList.Datasets dataset : datasets)
                        {
                            DatasetReference dRef = dataset.getDatasetReference();
                            if (null != dRef)
                            {
                                currentDatasetIds.add(dRef.getDatasetId());
                            }
                        }
                    }
                }
                else
                {
                    currentDatasetIds.add(datasetId);
                }

                // Get the functions for each dataset.
                for (String dataId : currentDatasetIds)
                {
                    // Go through all the functions for from this dataset
                    ListRoutinesResponse currentFunctionList =
                            m_bqClient.routines().list(projectId, dataId)
                                                           .set("filter",filter).set("readMask","routineReference,arguments,returnType")
                                                           .setMaxResults(BQClient.TABLELIST_MAXRESULTS).execute();
                    results.add(currentFunctionList);
                    // setup for paging
                    // Capture the next page token.
                    String nextPageToken = currentFunctionList.getNextPageToken();
                    while (nextPageToken != null)
                    {
                        currentFunctionList =
                                m_bqClient.routines().list(projectId, dataId)
                                                               .set("filter",filter).set("readMask","routineReference,arguments,returnType")
                                                               .setPageToken(nextPageToken)
                                                               .setMaxResults(BQClient.TABLELIST_MAXRESULTS).execute();
                        results.add(currentFunctionList);
                        nextPageToken = currentFunctionList.getNextPageToken();
                    }
                }
                return results;
            }

            public void throwException(Exception e) throws ErrorException
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.BIGQUERY_FUNCTION_ERR.name(),
                                                                   e.getMessage(),
                                                                   e);
            }

        }.executeWithRetry();
    }

    /**
     * Prepares the statement for execution through the BigQuery service.
     * 
     * @throws ErrorException
     */
    public Job prepare(final String in_sql,
                       final String in_projectId,
                       final String in_defaultDataSet) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, in_sql, in_projectId);

        // Set the new job config settings, three important setting to keep the query validated: positional parameter
        // type and the query, dryRun = true, and legacySQL = 0;
        Job toInsert = createJobAndPopulateJobId(in_projectId);
        final JobConfiguration jobConfiguration = new JobConfiguration();
        final JobConfigurationQuery queryConfiguration = new JobConfigurationQuery();

        queryConfiguration.setQuery(in_sql);
        queryConfiguration.setParameterMode("POSITIONAL");
        // Validation always uses standard SQL, whatever dialect the connection is set to.
        queryConfiguration.setUseLegacySql(false);
        if(!m_connectionOptions.m_queryProperties.isEmpty()){
            queryConfiguration.setConnectionProperties(m_connectionOptions.m_queryProperties);
        }
        setDefaultDataSet(queryConfiguration, in_defaultDataSet);

        jobConfiguration.setQuery(queryConfiguration);
        // A dry run validates the query and returns job metadata without executing it.
        jobConfiguration.setDryRun(true);

        toInsert.setConfiguration(jobConfiguration);
        return insertJob(toInsert, in_projectId);
    }

    /**
     * Initialize the BQ m_bqClient and prepare the connection for use with application default oauth mechanism.
     * 
     * @throws ErrorException
     */
    public void applicationDefaultOAuth(BQConnectionOptions.TrustStoreSettings trustStoreSettings,
                                        BQConnectionOptions.ProxySettings proxySettings) throws ErrorException
    {

        
        GoogleCredentials applicationDefaultCredentials = null;
        final JacksonFactory jFactory = JacksonFactory.getDefaultInstance();
        HttpTransportFactory transportFactory=new BQJTransportFactory(trustStoreSettings, proxySettings);


        try
        {
            // Token requests for these credentials go through the same proxy and trust settings as
            // the API calls.
            applicationDefaultCredentials = GoogleCredentials.getApplicationDefault(transportFactory);
        }
        catch (IOException e)
        {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_APPLICATION_DEFAULT_ERR.name(),
                                                               e);
        }
        if(applicationDefaultCredentials.createScopedRequired()){
            // Add the default scopes
        	Collection<String> defaultScopes = new ArrayList<String>(1);
            defaultScopes.add("https://www.googleapis.com/auth/bigquery");
            applicationDefaultCredentials = applicationDefaultCredentials.createScoped(Collections.unmodifiableCollection(defaultScopes));
        }
        // This replaces any scope set above. The final scopes are always bigquery, plus drive when
        // m_requestGoogleDriveScope is set.
        applicationDefaultCredentials = applicationDefaultCredentials.createScoped(getScopes());
        HttpCredentialsAdapter credentialsAdapter = new HttpCredentialsAdapter(applicationDefaultCredentials);

        // Create a m_bqClient and test it
        createAndTestClient(credentialsAdapter, jFactory, transportFactory.create());

        // if using the connection high-throughput API, then initialize the token as part of
        // connection setup.
        if(m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI) {
            // The storage credential is loaded separately and left unscoped;
            // BigQueryJDBCCredentialsProvider scopes it when the storage client asks.
            BQJTransportFactory tmpTransportFactory=new BQJTransportFactory(trustStoreSettings,proxySettings);
            try
            {
                m_bqStorageCredential = GoogleCredentials.getApplicationDefault(tmpTransportFactory);
            }
            catch (IOException e)
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_BIGQUERYSTORAGECLIENT_OAUTH_TOKEN_ERR.name(),
                        BQConnectionOptions.OAuthMechanism.APPLICATION_DEFAULT_CREDENTIALS.name(), e);
            }
            createBigQueryStorageClient();
        }
    }

    /**
     * Initialize the BQ m_bqClient and prepare the connection for use with service account oauth mechanism.
     * 
     * @throws ErrorException
     */
    public void serviceAccountOAuth(final String in_serviceAccountEmail,
                                    final String in_pvtKeyFilePath,
                                    BQConnectionOptions.TrustStoreSettings trustStoreSettings,
                                    BQConnectionOptions.ProxySettings proxySettings) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, in_serviceAccountEmail, in_pvtKeyFilePath);
        // Both the email and the key path are required, whatever the key file type.
        if (null == in_serviceAccountEmail || in_serviceAccountEmail.isEmpty() || null == in_pvtKeyFilePath || in_pvtKeyFilePath.isEmpty())
        {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_MISSING_ATTR.name());
        }

        GoogleCredentials serviceAccountCredentials=null;
        GoogleCredentials scopedServiceAccountCredentials=null;
        final JacksonFactory jFactory = JacksonFactory.getDefaultInstance();
        HttpTransportFactory transportFactory=new BQJTransportFactory(trustStoreSettings, proxySettings);
        try
        {
            // The key type is chosen only by file suffix, case-sensitively, so "key.P12" matches
            // neither branch and is rejected.
            if (in_pvtKeyFilePath.endsWith(P12_SUFFIX))
            {
                PrivateKey pvtKey = SecurityUtils.loadPrivateKeyFromKeyStore(SecurityUtils.getPkcs12KeyStore(),
                                                                             new FileInputStream(in_pvtKeyFilePath),
                                                                             "notasecret",
                                                                             "privatekey",
                                                                             "notasecret");

                serviceAccountCredentials=ServiceAccountCredentials.newBuilder().setHttpTransportFactory(transportFactory)
                        .setClientEmail(in_serviceAccountEmail).setPrivateKey(pvtKey).build();
            }
            else if (in_pvtKeyFilePath.endsWith(JSON_SUFFIX))
            {
                // JSON Key file
                serviceAccountCredentials=GoogleCredentials.fromStream(new FileInputStream(in_pvtKeyFilePath),transportFactory);
            }
            else
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_INVALID_PVT_KEY_FILE.name());
            }
        }
        catch (GeneralSecurityException e)
        {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_SECURITY_ERR.name(),
                                                               e.getMessage(),
                                                               e);
        }
        catch (IOException e)
        {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_IO_ERR.name(),
                                                               e.getMessage(),
                                                               e);
        }
        // Build in default scopes and additional scopes
        scopedServiceAccountCredentials=serviceAccountCredentials.createScoped(getScopes());

        HttpCredentialsAdapter credentialsAdapter = new HttpCredentialsAdapter(scopedServiceAccountCredentials);
        // Create a m_bqClient and test it
        createAndTestClient(credentialsAdapter, jFactory, transportFactory.create());

        // if using the connection high-throughput API, then initialize the token as part of
        // connection setup.
        if(m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI) {
            // The storage-client credential is built again from the key file rather than shared
            // with the REST client.
            serviceAccountOAuthBQStorageClient(in_serviceAccountEmail,in_pvtKeyFilePath,trustStoreSettings,proxySettings);
            createBigQueryStorageClient();
        }
    }

    /**
     * Initialize the BQ m_bqClient and prepare the connection for use with refresh token or access token oauth
     * mechanism.
     * 
     * @throws ErrorException
     */
    public void tokenMethodOAuth(final String in_accessToken,
                                 final String in_refreshToken,
                                 final String in_clientId,
                                 final String in_clientSecret,
                                 BQConnectionOptions.TrustStoreSettings trustStoreSettings,
                                 BQConnectionOptions.ProxySettings proxySettings) throws ErrorException
    {

        LogUtilities.logFunctionEntrance(m_connLogger);
        // Validate the input strings
        if ((null == in_accessToken || in_accessToken.isEmpty()) && (null == in_refreshToken || in_refreshToken.isEmpty()))
        {
            // At least one of the two tokens must be non-empty.
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_MISSING_TOKEN.name());
        }
        UserCredentials userCredentials=null;
        TokenResponse tokenResponse = new TokenResponse();
        final JacksonFactory jFactory = JacksonFactory.getDefaultInstance();

        HttpTransportFactory transportFactory=new BQJTransportFactory(trustStoreSettings, proxySettings);
        // Only an access token with a null refresh token skips the client id and secret checks. An
        // empty-string refresh token still goes to the branch below, which requires both.
        if (null != in_accessToken && null == in_refreshToken)
        {
            // In this case the customer is using access token
            AccessToken accessToken = new AccessToken(in_accessToken, getAccessTokenExpirationDate(tokenResponse));
            userCredentials = UserCredentials.newBuilder().setClientId(in_clientId)
                    .setClientSecret(in_clientSecret)
                    .setAccessToken(accessToken).setHttpTransportFactory(transportFactory).build();
        }
        else
        {
            // Make sure clientID and clientSecret are valid
            // The user can only supply clientID and clientSecret without supplying refreshToken
            if (null == in_clientId || in_clientId.isEmpty())
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_MISSING_CLIENT_ID.name());
            }
            else if (null == in_clientSecret || in_clientSecret.isEmpty())
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_MISSING_CLIENT_SECRET.name());
            }
            UserCredentials.Builder userCredentialsBuilder=UserCredentials.newBuilder().setClientId(in_clientId)
                    .setClientSecret(in_clientSecret).setHttpTransportFactory(transportFactory).setRefreshToken(in_refreshToken);
            if (null != in_accessToken){
                AccessToken accessToken = new AccessToken(in_accessToken, getAccessTokenExpirationDate(tokenResponse));
                userCredentialsBuilder.setAccessToken(accessToken);
            }
            userCredentials = userCredentialsBuilder.build();
        }

        HttpCredentialsAdapter credentialsAdapter = new HttpCredentialsAdapter(userCredentials);

        // Create a m_bqClient and test it
        createAndTestClient(credentialsAdapter, jFactory, transportFactory.create());

        // if using the connection high-throughput API, then initialize the token as part of
        // connection setup.
        if(m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI) {
            BQJTransportFactory tmpTransportFactory=new BQJTransportFactory(trustStoreSettings,proxySettings);

            UserCredentials.Builder userCredentialsBuilder=UserCredentials.newBuilder().setClientId(in_clientId)
                    .setClientSecret(in_clientSecret).setTokenServerUri(URI.create(OAUTH_TOKEN_URI)).setHttpTransportFactory(tmpTransportFactory);
            if (null != in_accessToken){
                AccessToken accessToken = new AccessToken(in_accessToken, getAccessTokenExpirationDate(tokenResponse));
                userCredentialsBuilder.setAccessToken(accessToken);
            }

            if (null != in_refreshToken)
            {
                userCredentialsBuilder.setRefreshToken(in_refreshToken);
            }
            m_bqStorageCredential = userCredentialsBuilder.build();
            createBigQueryStorageClient();
        }
    }

    /**
     * Initialize the BQ m_bqClient and prepare the connection for use with user account oauth mechanism.
     * 
     * @throws ErrorException
     */
    public void userAccountOAuth(BQConnectionOptions.TrustStoreSettings trustStoreSettings,
                                 BQConnectionOptions.ProxySettings proxySettings) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger);

        // Generate installed developer auth URL

        // setup the client set
        GoogleClientSecrets clientSecrets = new GoogleClientSecrets();
        GoogleClientSecrets.Details details = new GoogleClientSecrets.Details();
        details.setAuthUri(OAUTH_AUTH_URI).setTokenUri(OAUTH_TOKEN_URI)
               .setClientId(m_connectionOptions.m_OAuthClientId)
               .setClientSecret(m_connectionOptions.m_OAuthClientSecret);
        clientSecrets.setInstalled(details);

        Collection<String> scopes = getScopes();
        // Generate an authorization URL.
        GoogleAuthorizationCodeRequestUrl urlbuilder = new GoogleAuthorizationCodeRequestUrl(clientSecrets,
                                                                                             OAUTH_REDIRECT_URI,
                                                                                             scopes);
        final String url = urlbuilder.build();

        // Just can pop up a window to show the message.
        final JFrame f = new JFrame("Frame");
        f.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Blocks until the dialog is closed, and needs a display. The URL is shown as the editable
        // initial value, and the returned text is the authorization code the user entered.
        final String authorizationCode = (String)JOptionPane.showInputDialog(f,
                                                                         AUTH_CODE_PROCEDURE_STR,
                                                                         AUTH_CODE_REQUIRED_STR,
                                                                         JOptionPane.PLAIN_MESSAGE,
                                                                         null,
                                                                         null,
                                                                         url);
        // Dispose the frame after the user has entered the authorization code.
        f.dispose();

        HttpTransport httpTransport = null;

        Credential credential;// bigQuery m_bqClient, data service get.
        GoogleTokenResponse tokenResponse=null;

        JacksonFactory jacksonFactory = null;
        // Offline access with a forced approval prompt asks the service to return a refresh token,
        // which the storage credential below reuses.
        try
        {
            httpTransport = createHttpTransport(trustStoreSettings,proxySettings);

            jacksonFactory = new JacksonFactory();
            // set up authorization code flow

            GoogleAuthorizationCodeFlow flow = new GoogleAuthorizationCodeFlow.Builder(httpTransport,
                                                                                       jacksonFactory,
                                                                                       clientSecrets,
                                                                                       scopes)
                                                                              .setAccessType(OAUTH_ACCESS_TYPE)
                                                                              .setApprovalPrompt(OAUTH_APPROVAL_PROMPT)
                                                                              .build();

            // exchange authorization code for access token
            GoogleAuthorizationCodeTokenRequest tokenRequest = flow.newTokenRequest(authorizationCode);
            // The redirect URI must match the one used to build the authorization URL.
            tokenResponse = tokenRequest.setRedirectUri(OAUTH_REDIRECT_URI).execute();

            credential = flow.createAndStoreCredential(tokenResponse, null);
        }
        catch (Exception e)
        {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_GOOGLE_AUTH_ERR.name(), e);
        }

        // The credential from the flow serves directly as the HttpRequestInitializer.
        createAndTestClient(credential, jacksonFactory, httpTransport);

        // if using the connection high-throughput API, then initialize the token as part of
        // connection setup.
        if(m_connectionOptions.m_forceHTAPI || m_connectionOptions.m_enableHighThroughPutAPI) {
            try{
                Date expiryDate = getAccessTokenExpirationDate(tokenResponse);
                BQJTransportFactory tmpTransportFactory=new BQJTransportFactory(trustStoreSettings,proxySettings);
                m_bqStorageCredential = UserCredentials.newBuilder().setClientId(m_connectionOptions.m_OAuthClientId)
                        .setClientSecret(m_connectionOptions.m_OAuthClientSecret)
                        .setTokenServerUri(URI.create(OAUTH_TOKEN_URI))
                        .setAccessToken(new AccessToken(tokenResponse.getAccessToken(), expiryDate))
                        .setRefreshToken(tokenResponse.getRefreshToken()).setHttpTransportFactory(tmpTransportFactory).build();
            }catch (Exception e){
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_BIGQUERYSTORAGECLIENT_OAUTH_TOKEN_ERR.name(),
                        BQConnectionOptions.OAuthMechanism.USER_ACCOUNT.name(), e);
            }
            createBigQueryStorageClient();
        }
    }

    /** Create a BigQueryStorageClient to support the high-throughput API */
    public void createBigQueryStorageClient() throws ErrorException
    {
        try
        {

            // Requires m_bqStorageCredential to be set first; every auth method assigns it before
            // calling here.
            BigQueryJDBCCredentialsProvider credentialsProvider=new BigQueryJDBCCredentialsProvider();
            GBQHeaderProvider headerProvider=new GBQHeaderProvider();
            m_bqSClient = BigQueryStorageClient.create(BigQueryStorageSettings.newBuilder().
                    setCredentialsProvider(credentialsProvider).setHeaderProvider(headerProvider).build());
        }catch (Exception e){
            // The error names the configured OAuth type, whichever step failed.
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_BIGQUERYSTORAGECLIENT_OBJ_ERR.name(),m_connectionOptions.m_OAuthType.toString(),e);
        }
    }

    /** Creates a High-Throughput API connection
     * @param jobId: The ID of the job for which the session parameters are needed.
     * @param location: The location of the job requested. Required for jobs in locations other than US or EU.
     */
    public Storage.ReadSession createSession(String jobId, String location) throws ErrorException
    {
        // A reference saved by createTempTableForLargeResults is reused as is. Otherwise the
        // destination table is read from the job. resetHTAPIVariables clears the reference so the
        // next query looks it up again.
        if(null==m_tempTableReference){

            try
            {
             m_tempTableReference=getTableReference(jobId, location);
            }
            catch (ErrorException | GoogleJsonResponseException e)
            {
              throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.RESULT_HTAPI_COPY_DATA_TO_TEMP_ERR.name(),e);
            }
        }
        // The session's parent is always the connection's project, e.g. "projects/my-proj",
        // whichever project holds the table.
        Storage.CreateReadSessionRequest request = Storage.CreateReadSessionRequest.newBuilder()
                .setTableReference(m_tempTableReference)
                .setParent(String.format("projects/%s",m_connectionOptions.m_projectId))
                .setRequestedStreams(1)
                .setFormat(Storage.DataFormat.AVRO)
                .build();

        //The initial request creates a session with one stream
        // We only fetch the read rows from the first stream to fetch all the records
        // in the result set.
        m_session = m_bqSClient.createReadSession(request);
        // m_session keeps only the latest session for getReadSession; each call replaces it.
        return m_session;
    }

    /**
     * Get the BigQueryStorageClient object in the connection
     * @return: The BigQueryStorageClient of the connection.
     */
    public BigQueryStorageClient getBigQueryStorageClient(){
        return m_bqSClient;
    }

    /** Get the read session which has been created.*/
    public Storage.ReadSession getReadSession(){
        return m_session;
    }

    /**
     * Clears only the cached table reference. The storage client and the last read session are
     * kept.
     */
    public void resetHTAPIVariables(){
        m_tempTableReference=null;
    }

    /** Create the service account credential for the BigQueryStorageClient. */
    private void serviceAccountOAuthBQStorageClient(final String in_serviceAccountEmail,
                                    final String in_pvtKeyFilePath,
                                    BQConnectionOptions.TrustStoreSettings trustStoreSettings,
                                    BQConnectionOptions.ProxySettings proxySettings) throws ErrorException
    {
        BQJTransportFactory httpTransportFactory = new BQJTransportFactory(trustStoreSettings,proxySettings);

        if(m_connectionOptions.m_OAuthPvtKeyFilePath.endsWith(P12_SUFFIX)) {
            try
            {
                PrivateKey pvtKey = SecurityUtils.loadPrivateKeyFromKeyStore(SecurityUtils.getPkcs12KeyStore(),
                        new FileInputStream(in_pvtKeyFilePath),
                        "notasecret",
                        "privatekey",
                        "notasecret");
                m_bqStorageCredential = ServiceAccountCredentials.newBuilder().setClientEmail(in_serviceAccountEmail)
                        .setPrivateKey(pvtKey).setHttpTransportFactory(httpTransportFactory).build();
            }
            catch (IOException | GeneralSecurityException e)
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_BIGQUERYSTORAGECLIENT_OAUTH_TOKEN_ERR.name(),
                        BQConnectionOptions.OAuthMechanism.SERVICE_ACCOUNT.name(), e.getCause());
            }
        }
        else if (m_connectionOptions.m_OAuthPvtKeyFilePath.endsWith(JSON_SUFFIX))
        {
            // JSON Key file
            try {
                m_bqStorageCredential = GoogleCredentials.fromStream(new FileInputStream(m_connectionOptions.m_OAuthPvtKeyFilePath),httpTransportFactory);
            } catch (IOException e) {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_BIGQUERYSTORAGECLIENT_OAUTH_TOKEN_ERR.name(),
                        BQConnectionOptions.OAuthMechanism.SERVICE_ACCOUNT.name(), e);
            }
        }
    }

    /** Get the copy of the temporary table from the job which executed the query on the BigQuery backend.
     * @param in_jobId: The job id from which the table has to be accessed.
     * @param in_location: The location of the job to be used.
     * @throws ErrorException,GoogleJsonResponseException
     * @return: The protocol buffer implementation for the TableReference message.*/
    private TableReferenceProto.TableReference getTableReference(String in_jobId, String in_location) throws ErrorException, GoogleJsonResponseException
    {
        // The backoff is built here only to measure elapsed time, which is near 0 right after
        // construction. getJob therefore gets about the full connection timeout, e.g. 120 s gives
        // about 120000 ms.
        ExponentialBackOff backOff = new ExponentialBackOff.Builder().setMaxElapsedTimeMillis(
                (int) m_connectionOptions.m_timeout * 1000).build();
        Job job = getJob(m_connectionOptions.m_projectId, in_jobId, in_location,
                m_connectionOptions.m_timeout * 1000L - backOff.getElapsedTimeMillis());
        // A query job's destination table is either the large-results table set before insertion
        // or the one the service assigned to the query.
        TableReference tmpTRef = job.getConfiguration().getQuery().getDestinationTable();
        return TableReferenceProto.TableReference.newBuilder().setProjectId(tmpTRef.getProjectId()).
                setDatasetId(tmpTRef.getDatasetId()).setTableId(tmpTRef.getTableId()).build();

    }

     /**
      * Returns true only when every error that has a reason matches the given one, ignoring case.
      * Errors without a reason are skipped, so a list whose entries all lack reasons counts as a
      * match. Null details or a null error list give false.
      */
     private boolean containsErrorReasonOnly(GoogleJsonResponseException gjre, String reason){
         LogUtilities.logFunctionEntrance(m_connLogger,gjre,reason);
         if(null == gjre.getDetails() || null == gjre.getDetails().getErrors()){
             return false;
         } else {
             List<GoogleJsonError.ErrorInfo> errorInfos = gjre.getDetails().getErrors();
             for(GoogleJsonError.ErrorInfo errorInfo : errorInfos){
                 if( null == errorInfo.getReason() ){
                     continue;
                 } else if(!errorInfo.getReason().equalsIgnoreCase(reason)){
                     return false;
                 }
             }
             return true;
         }
     }

    /**
     * Creates a BQ m_bqClient for web-based and token oauth mechanisms and tests it.
     * 
     * @throws ErrorException
     */

    private void createAndTestClient(HttpRequestInitializer in_httpRequestInitializer,
                                     JsonFactory in_jFactory,
                                     HttpTransport in_httpTransport) throws ErrorException
    {
        // Create a m_bqClient
        m_bqClient = new Bigquery.Builder(in_httpTransport, in_jFactory, in_httpRequestInitializer).
                setApplicationName(m_userAgent).build();

        // Test the connection, a result is not needed, a successful
        // prepare, no errors, is enough verification.
        try
        {
            // A dry-run "select 1" checks credentials, transport and project without running a
            // query. Any failure is reported as CONN_HTTP_IO_ERR, keeping the original message
            // parameters when present.
            prepare("select 1", m_connectionOptions.m_projectId, m_connectionOptions.m_defaultDataSet);
        }
        catch (ErrorException e)
        {
            if (e.hasMessageParams())
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_IO_ERR.name(),
                                                                   e.getMessageParams(),
                                                                   e);
            }
            else
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_IO_ERR.name());
            }
        }
    }

    /**
     * Creates a new dataset.
     * 
     * @param in_projectId
     *            The project id corresponding to dataset.
     */
    private void createDataset(String in_projectId,
                               String in_datasetId) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, in_projectId);
        // These asserts run only with -ea; without it, empty ids are passed on to the service.
        assert (null != in_projectId && in_projectId.isEmpty() == false);
        assert (null != in_datasetId && in_datasetId.isEmpty() == false);

        DatasetReference dataSetR = new DatasetReference();
        dataSetR.setProjectId(in_projectId).setDatasetId(in_datasetId);

        final Dataset dataSet = new Dataset();
        dataSet.setDatasetReference(dataSetR);

        // EXPIRE_TIME is 86400000 ms, i.e. 24 hours, and applies to tables in HIDDEN_DATASET.
        if (in_datasetId.equals(HIDDEN_DATASET))
        {
            // This is the case where the user does not give a dataset name,
            // so we set the expiration time to 1 day.
            dataSet.setDefaultTableExpirationMs(EXPIRE_TIME);
        }
        else
        {
            // In this case the user provided a name for the dataset, so the
            // configured expiration time is used.
            dataSet.setDefaultTableExpirationMs(m_connectionOptions.m_largeResultsDatasetExpirationTime);
        }

        // The location is set only when configured, the same rule createJobAndPopulateJobId uses,
        // so the dataset and the query jobs share a location. m_location must not be null.
        if (!m_connectionOptions.m_location.isEmpty()){
            dataSet.setLocation(m_connectionOptions.m_location);
        }
        // Create the new dataset.
        insertDataset(in_projectId, dataSet);

    }

    private NetHttpTransport.Builder initializeHttpTransport(BQConnectionOptions.TrustStoreSettings trustStoreSettings,
                                            BQConnectionOptions.ProxySettings proxySettings) throws ErrorException {
        try
        {
            Proxy proxy = null;
            if (null != proxySettings)
            {
                if (null != proxySettings.m_uid)
                {
                    // Authenticator.setDefault is JVM-wide. Each call replaces the default
                    // authenticator for the whole process, not just for this connection.
                    Authenticator.setDefault(new Authenticator()
                    {     @Override
                    protected PasswordAuthentication getPasswordAuthentication()
                    {
                        PasswordAuthentication pa = null;
                        // Credentials are returned only for proxy challenges from the configured
                        // host and port; every other request gets null. m_pwd must be non-null
                        // whenever m_uid is set.
                        if (this.getRequestorType() == RequestorType.PROXY
                                && this.getRequestingHost().equalsIgnoreCase(proxySettings.m_host)
                                && this.getRequestingPort() == proxySettings.m_port)
                        {
                            // Seems to be OK.
                            pa = new PasswordAuthentication(proxySettings.m_uid, proxySettings.m_pwd.toCharArray());
                        }
                        return pa;
                    }
                    });
                }
                //Squash warning, authentication is set before the proxy object is initiated if required.
                proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxySettings.m_host, proxySettings.m_port));
            }

            // With no proxySettings the proxy is null and connections go direct.
            NetHttpTransport.Builder netTransBuilder = new NetHttpTransport.Builder().setProxy(proxy);
            if (null != trustStoreSettings)
            {
                FileInputStream fIn=null;
                try
                {
                   fIn=new FileInputStream(trustStoreSettings.m_trustStore);
                }
                catch (FileNotFoundException e)
                {
                    throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_IO_ERR.name(),e.getMessage(), e);
                }
                // Certificates from the configured Java key store are trusted instead of the
                // default set.
                netTransBuilder.trustCertificatesFromJavaKeyStore(fIn, trustStoreSettings.m_trustStorePwd);
            } else {
                // Without trust store settings, only the certificate store bundled with the Google
                // client library is trusted, not the JVM default.
                netTransBuilder.trustCertificates(GoogleUtils.getCertificateTrustStore());
            }
            return netTransBuilder;
        }
        catch (GeneralSecurityException e)
        {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_SECURITY_ERR.name(), e.getMessage(), e);
        }
        catch (IOException e)
        {
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.CONN_HTTP_IO_ERR.name(), e.getMessage(), e);
        }
    }

    private HttpTransport createHttpTransport(BQConnectionOptions.TrustStoreSettings trustStoreSettings,
                                              BQConnectionOptions.ProxySettings proxySettings) throws ErrorException
    {
      return initializeHttpTransport(trustStoreSettings,proxySettings).build();
    }

    /**
     * Create a new Job object for inserting into BigQuery with a newly generated job id.
     * 
     * @param in_billingProjectId
     *            The billing project.
     */
    private Job createJobAndPopulateJobId(String in_billingProjectId)
    {
        LogUtilities.logFunctionEntrance(m_connLogger, in_billingProjectId);
        Job job = new Job();
        JobReference jobReference = new JobReference();
        // Client-chosen ids are the SIMBA_PREFIX constant followed by a random 36-character UUID.
        // Choosing the id here is what lets insertJob detect, through a 409, that an earlier
        // attempt already created the job.
        jobReference.setJobId(generateJobId());
        if (!m_connectionOptions.m_location.isEmpty())
        {
            jobReference.setLocation(m_connectionOptions.m_location);
        }
        job.setJobReference(jobReference);

        return job;
    }

    /**
     * Generate a random Job id.
     */
    private String generateJobId()
    {
        LogUtilities.logFunctionEntrance(m_connLogger);

        return SIMBA_PREFIX + UUID.randomUUID().toString();
    }

    /**
     * Creates the temporary table the will be used hold the results of the custom queries.
     * 
     * @param in_queryConfig
     *            The query request object to set the destination table.
     */
    private void createTempTableForLargeResults(JobConfigurationQuery in_queryConfig,
                                                String in_projectId) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, in_queryConfig, in_projectId);

        String datasetName = m_connectionOptions.m_largeResultDataset;
        String tableName = m_connectionOptions.m_largeResultTable;

        // If the dataset name is null, use the hidden dataset. If the table name is null,
        // create a table name with a timestamp.
        if (null == datasetName)
        {
            datasetName = BQClient.HIDDEN_DATASET;
        }

        if (null == tableName)
        {
            // Table names have millisecond resolution. WRITE_TRUNCATE below replaces any existing
            // table with the same name instead of failing.
            DateFormat dateFormat = new SimpleDateFormat("EEE_dd_MM_yyyy_HH_mm_ss_SSS");
            tableName = PREFIX_TABLE_NAME + dateFormat.format(new Date());
        }

        // Check to see if dataset exists, if not create it.
        try
        {
            // Any failure from getDataset, after its own retries, is taken to mean the dataset
            // does not exist, and a create is attempted.
            getDataset(in_projectId, datasetName);
        }
        catch (Exception e)
        {
            createDataset(in_projectId, datasetName);
        }

        TableReference destinationTable = new TableReference();
        destinationTable.setProjectId(in_projectId).setDatasetId(datasetName).setTableId(tableName);

        in_queryConfig.setDestinationTable(destinationTable).setAllowLargeResults(true)
                      .setWriteDisposition(WRITE_TRUNCATE);

        // Save the TableReference for the temporary table while setting up if high-throughput option is enabled.
        if(m_connectionOptions.m_enableHighThroughPutAPI){
            m_tempTableReference=TableReferenceProto.TableReference.newBuilder()
                    .setProjectId(in_projectId).setDatasetId(datasetName)
                    .setTableId(tableName).build();
        }
    }

    /**
     * Access the BigQuery service to get a dataset.
     * 
     * @param projectId
     *            The project id.
     * @param datasetId
     *            The dataset id.
     * @return Return the dataset if it exists in the project.
     */
    // Note: this has a built in retry mechanism.

    private Dataset getDataset(final String projectId, final String datasetId) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, datasetId);
        return (Dataset) new RequestWithRetry(m_connLogger)
        {
            @Override
            public Object execute() throws Exception
            {
                return m_bqClient.datasets().get(projectId, datasetId).execute();
            }

            public void throwException(Exception e) throws ErrorException
            {
                throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.BIGQUERY_DATASET_ERR.name(),
                                                                   e.getMessage());
            }
        }.executeWithRetry();

    }

    /**
     * Access the BigQuery service to get the Job descriptor for the Job provided . A timeout is given in
     * the BigQueryJDBC connection settings.
     * 
     * @param in_projectId
     *            The project id.
     * @param in_jobId
     *            The job id.
     * @throws GoogleJsonResponseException,ErrorException
     */

    public Job getJob(final String in_projectId, final String in_jobId, final String in_location, final long in_timeoutMs)
            throws GoogleJsonResponseException, ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, in_projectId, in_jobId, in_timeoutMs);

        // Check for timeout before continuing
        if (0 > in_timeoutMs)
        {
            // A negative budget means the caller's time is already spent, so the job is cancelled
            // before any request is made.
            cancelQuery(in_projectId, in_jobId, in_location);
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_JOB_TIMEOUT_ERR.name());
        }

        // in_timeoutMs must fit in an int, since it is cast for the backoff budget.
        ExponentialBackOff backOff = new ExponentialBackOff.Builder().setMaxElapsedTimeMillis((int)in_timeoutMs).build();

        boolean doRetry = false;
        int numTries = 1;
        Job jobResult = null;
        do
        {

            try
            {
                if (1 != numTries)
                {
                  // Unlike the other retry loops, running out of backoff here also cancels the job
                  // before the timeout error is thrown.
                  waitToRetryOrStop(backOff, true, in_projectId, in_jobId, in_location);
                }

                Bigquery.Jobs.Get request = m_bqClient.jobs().get(in_projectId, in_jobId);
                request.setLocation(in_location);
                jobResult = request.execute();
                doRetry = false;
            }
            catch (ErrorException ee)
            {
                // If we encounter an error while waiting, throw the error exception.
                throw ee;

            }
            catch (Exception e)
            {
                // In case of GJRE with details, throw immediately if the error code is 404.
                if (e instanceof GoogleJsonResponseException && null != ((GoogleJsonResponseException)e).getDetails())
                {
                    GoogleJsonResponseException gjre = (GoogleJsonResponseException)e;
                    if (HttpStatusCodes.STATUS_CODE_NOT_FOUND == gjre.getDetails().getCode())
                    {
                        // A 404 is rethrown untouched so insertJob can tell that no job exists
                        // under the id.
                        throw gjre;
                    }
                }
                // Retry, keeping track of the number of times we've tried.
                if (MAX_RETRIES < numTries)
                {
                    // Every other error, a GoogleJsonResponseException with details such as
                    // a 500 among them, is retried, up to six tries in total.
                    throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_JOB_GET_ERR.name(), e);
                }
                LogUtilities.logTrace(e, m_connLogger);
                doRetry = true;
            }

            // Update number of tries so that we have can retry a total of MAX_RETRIES times.
            numTries += 1;
        }while (doRetry);

        return jobResult;
    }

    /**
     * Get the OAuth scopes for the Service
     */
    private Collection<String> getScopes()
    {
        // The drive scope is added only when m_requestGoogleDriveScope is set.
        Collection<String> scopes = new ArrayList<String>();
        scopes.add("https://www.googleapis.com/auth/bigquery");

        if (m_connectionOptions.m_requestGoogleDriveScope)
        {
            scopes.add("https://www.googleapis.com/auth/drive");
        }
        return scopes;
    }

    /**
     * Access the BigQuery service to insert a newly created dataset.
     * 
     * @param projectId
     *            The project id corresponding to the dataset.
     * @param dataSet
     *            The dataset object.
     */
    private void insertDataset(String projectId, Dataset dataSet) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, projectId, dataSet);

        try
        {
            // There is no retry here. A single failure becomes BIGQUERY_DATASET_ERR carrying only
            // the message.
            m_bqClient.datasets().insert(projectId, dataSet).execute();
        }
        catch (Exception e)
        {
            // The insertion failed, throw a dataset error with the exception's message.
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.BIGQUERY_DATASET_ERR.name(), e.getMessage());
        }
    }

    /**
     * Access the BigQuery service to insert a Job
     * 
     * @param toInsert
     *            The inserted Job.
     * @param projectId
     *            The projectId.
     * @return Return the Job returned from this operation.
     * @throws ErrorException
     *             when any exception was encountered during job execution/retrieval, main bulk of exception
     *             information has been logged before we throw, hence minimal message goes across.
     */
    // Note: this has a built in retry mechanism.
    private Job insertJob(final Job in_toInsert, final String in_projectId) throws ErrorException
    {
        LogUtilities.logFunctionEntrance(m_connLogger, in_toInsert, in_projectId);

        Job insertedJob = null;

        // loop over the execute with a max of MAX_RETRIES times and in between sleep the thread using exp backoff.

        int numTries = 1;
        boolean doRetry = true;

        // The backoff budget is the connection timeout in ms, e.g. 60 s gives 60000 ms. Once it is
        // spent, waitToRetryOrStop throws a timeout error even if fewer than MAX_RETRIES tries
        // were made.
        ExponentialBackOff backOff = new ExponentialBackOff.Builder().setMaxElapsedTimeMillis((int) m_connectionOptions.m_timeout * 1000).build();
        do
        {

            try
            {
                // Sleep if this is not the first iteration.
                if (1 != numTries)
                {
                    // Logs the try number against MAX_RETRIES, e.g. "Try 2/5" on the first retry.
                    LogUtilities.logTrace("Try " + numTries + "/" + MAX_RETRIES, m_connLogger);
                    waitToRetryOrStop(backOff, false, null, null, null);
                }

                // If execution is reached here, all the retries that needed to be made (if any)
                // have been made. Attempt to insert the job.

                final Bigquery.Jobs.Insert insert = m_bqClient.jobs().insert(in_projectId, in_toInsert);
                insert.setProjectId(in_projectId);
                insertedJob = insert.execute();

                // If we didn't receive an exception, check the ErrorResult object. If non-null, throw exception.
                ErrorProto resultError = insertedJob.getStatus().getErrorResult();

                // An ErrorResult in a successful insert response means the job was created but
                // failed.
                if (null != resultError)
                {
                    // In this case re-try if we okay with re-trying, and the exception we drew is a
                    // transient exception.
                    if (MAX_RETRIES < numTries || !shouldBeRetried(resultError))
                    {
                        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_JOB_EXECUTION_ERR.name(),
                                                                           resultError.getMessage());
                    }
                    else
                    {
                        // Update Job Id if retrying.
                        in_toInsert.getJobReference().setJobId(generateJobId());
                        doRetry = true;
                    }
                }
                else
                {
                    // No errors or exceptions were received. The while loop should break.
                    doRetry = false;
                }
            }
            catch (GoogleJsonResponseException e)
            {
                // Need to throw an error since we need to guarantee that insert has finished execution.
                if (null == e.getDetails())
                {
                    // throwExecException always throws. This guard keeps the getDetails() calls
                    // below from running on an error that carries no JSON details.
                    throwExecException(e);
                }

                if (MAX_RETRIES < numTries)
                {
                    throwExecException(e);
                }
                else if (HttpStatusCodes.STATUS_CODE_CONFLICT == e.getDetails().getCode())
                {
                    // This means we need to check if the job with this job id was created.
                    try
                    {
                        // A 409 means a job with this id already exists, usually one created by an
                        // earlier attempt whose response never arrived. That job is fetched
                        // instead of inserting a second one. The budget is the connection timeout
                        // in ms minus the time the backoff has already spent, e.g. a 300 s timeout
                        // with 12000 ms elapsed gives 288000 ms.
                        insertedJob = getJob(in_projectId,
                                             in_toInsert.getJobReference().getJobId(),
                                             in_toInsert.getJobReference().getLocation(),
                                             (m_connectionOptions.m_timeout * 1000L - backOff.getElapsedTimeMillis()));
                    }
                    catch (GoogleJsonResponseException error)
                    {
                        if (null == error.getDetails())
                        {// getDetails is null, throw general exception
                            throwExecException(error);
                        }
                        else if (HttpStatusCodes.STATUS_CODE_NOT_FOUND == error.getDetails().getCode())
                        {
                            // Otherwise, we have a problem. This was not the Job we sent.
                            throwExecException(e);
                        }
                    }
                    // After a conflict the job returned by getJob becomes the result of this
                    // insert, and no further insert is attempted.
                    doRetry = false;
                }
                else if (shouldBeRetried(e))
                {
                    LogUtilities.logTrace(e, m_connLogger);
                    doRetry = true;
                }
                else
                {
                    throwExecException(e);
                }
            }
            catch (ErrorException exception)
            {
                // This catch must stay ahead of the generic one. A timeout from waitToRetryOrStop
                // is an ErrorException and has to end the loop rather than be retried.
                throw exception;
            }
            catch (Exception e)
            {
                // Here any unchecked exceptions are caught and retried, or re logged as an
                // Unrecoverable error message containing the exception msg.
                if (MAX_RETRIES >= numTries)
                {
                    // Other failures reuse the same job id on the next try. If the earlier request
                    // did reach the server, the retry shows up as a 409 and is resolved by the job
                    // lookup above.
                    LogUtilities.logTrace(e, m_connLogger);
                    doRetry = true;
                }
                else
                {
                    throwExecException(e);
                }
            }

            // Increment. In MOST cases, this should only run once.
            numTries += 1;
        }while (doRetry);

        return insertedJob;
    }

    /**
     * Sets the cmek key name to the query config
     */
    private void setEncryptionKey(JobConfigurationQuery in_queryConfig, String kmsKeyName)
    {
        if (null != kmsKeyName)
        {
            EncryptionConfiguration encryptionConfiguration = new EncryptionConfiguration();
            encryptionConfiguration.setKmsKeyName(kmsKeyName);
            in_queryConfig.setDestinationEncryptionConfiguration(encryptionConfiguration);
        }
    }

    /**
     * Sets the default dataset in the Jobs query config
     */
    private void setDefaultDataSet(JobConfigurationQuery in_queryConfig, String defaultDataSet)
    {
        // A null value leaves the query without a default dataset. Only the dataset id is set; the
        // project id stays unset.
        if (null != defaultDataSet)
        {
            // We do not check for project being null because if a project is required, a default one
            // will be set by the BQConnection and BQStatement and passed along here
            DatasetReference defaultDataSetRef = new DatasetReference();
            defaultDataSetRef.setDatasetId(defaultDataSet);
            in_queryConfig.setDefaultDataset(defaultDataSetRef);
        }
    }

    /**
     * Returns false if the exception results from one of our BigQuery-related operations (i.e. createTable, insertJob)
     * and that exception is a permanent error (where further retring is useless). Returns true only if the exception is
     * a transient error, where retrying makes sense.
     */
    private boolean shouldBeRetried(GoogleJsonResponseException gjre)
    {
        // Make sure that re-try only happens when the error is transient in
        // nature.

        // 500-599 - Something went wrong during some operation, backOff.
        // 417 - Expectation failed, retry has a high chance of avoiding errors of this type.
        // 400 - Retried only when every reason is tableUnavailable.
        // 403 - Retried only when every reason is rateLimitExceeded.
        // We handle 400s separately because we don't want to retry other 400 problems like
        // Invalid Argument, which indicate that our query is bad.

        int gjreErrorCode = gjre.getDetails().getCode();
        // gjre.getDetails() must be non-null here; insertJob checks this before calling.
        if (417 == gjreErrorCode
                || (500 <= gjreErrorCode
                        && 599 >= gjreErrorCode))
        {
            return true;
        }
        else if (HttpStatusCodes.STATUS_CODE_BAD_REQUEST == gjreErrorCode)
        {
            return containsErrorReasonOnly(gjre, ERROR_REASON_TABLE_UNAVAILABLE);
        }
        else if (HttpStatusCodes.STATUS_CODE_FORBIDDEN == gjreErrorCode)
        {
          return containsErrorReasonOnly(gjre, ERROR_REASON_RATE_LIMIT_EXCEEDED);
        }

        return false;
    }

    /*
     * Return true if the error reason associated with the ErrorProto is one of the errors that the Driver will re-try.
     */
    private boolean shouldBeRetried(ErrorProto toCheck)
    {
        // Check to see if the reason associated with this ErrorProto indicates that
        // a re-try might possibly change the result.
        String reason = toCheck.getReason();
        // The reason is matched ignoring case, and a null reason is never retried.
        return (null != reason && (reason.equalsIgnoreCase(ERROR_REASON_RATE_LIMIT_EXCEEDED) || reason.equalsIgnoreCase(ERROR_REASON_TABLE_UNAVAILABLE)));

    }

    private void throwExecException(Exception ex) throws ErrorException
    {
        // Log the function entrance and then create and throw a new general ErrorException object carrying the
        // message of the exception sent from BQ.
        LogUtilities.logFunctionEntrance(m_connLogger, ex);
        throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_JOB_EXECUTION_ERR.name(), ex.getMessage());
    }

    /**
     * This method attempts to sleep the current thread for a set exp-backoff amount of time. If all iterations are used
     * up and we still need to retry, the method will throw an error message indicating it timed out.
     * 
     * @throws ErrorException
     *             if backOff timed out.
     * @throws IOException
     *             if the cancel, if necessary, fails
     * @throws InterruptedException
     */
    private void waitToRetryOrStop(ExponentialBackOff backOff, boolean in_cancelJob, String in_projectId, String in_jobId,String in_location)
                                                                                                                            throws IOException,
                                                                                                                            ErrorException,
                                                                                                                            InterruptedException
    {
        // Try to sleep, if next back off is BackOff.STOP then we should stop immediately.
        long potentialSleep = backOff.nextBackOffMillis();
        // BackOff.STOP is returned once the backoff's maximum elapsed time has passed since the
        // backoff was built.
        if (BackOff.STOP == potentialSleep)
        {
            // If the number of retries has been exceeded and the error persists, throw exception. Send cancel request if
            // needed.
            if (in_cancelJob)
            {
                cancelQuery(in_projectId, in_jobId, in_location);
            }
            throw BQDriver.s_BQMessages.createGeneralException(BQMessageKey.EXEC_JOB_TIMEOUT_ERR.name());
        }
        else
        {
            // An InterruptedException from the sleep is caught by the callers' generic catch
            // blocks and counted as a failed attempt.
            Thread.sleep(potentialSleep);
        }
    }

    /* Runs a request, retrying with exponential backoff on failures. */
    private abstract class RequestWithRetry
    {
        private final ILogger m_connLogger;

        public RequestWithRetry(ILogger in_connLogger)
        {
            m_connLogger = in_connLogger;
        }

        public abstract Object execute() throws Exception;

        public abstract void throwException(Exception e) throws ErrorException;

        /**
         * Calls execute() up to six times: the first try plus MAX_RETRIES retries, with a backoff
         * sleep between them. Every exception is retried the same way. After the sixth failure
         * throwException must throw; if it returned, the loop would end and null would be
         * returned.
         */
        public Object executeWithRetry() throws ErrorException
        {
            // Uses the library's default backoff settings with no connection timeout applied. The
            // loop stops at MAX_RETRIES or at the default maximum elapsed time, whichever comes
            // first.
            ExponentialBackOff backOff = new ExponentialBackOff.Builder().build();

            boolean doRetry = false;
            int numTries = 1;

            Object results = null;
            do
            {
                try
                {
                    if (1 != numTries)
                    {
                        waitToRetryOrStop(backOff, false, null, null, null);
                    }
                    results = execute();
                    doRetry = false;
                }
                catch (Exception e)
                {
                    if (MAX_RETRIES >= numTries)
                    {
                        LogUtilities.logTrace(e, m_connLogger);
                        doRetry = true;
                    }
                    else
                    {
                        throwException(e);
                    }
                }
                // Increment. Unless something goes horribly wrong, this should only need to run for 1 iteration
                // ordinarily.
                numTries += 1;
            }while (doRetry);

            return results;
        }
    }

    private Date getAccessTokenExpirationDate(TokenResponse tokenResponse) {
        Long expiresInMilliseconds = tokenResponse.getExpiresInSeconds();
        if (null != expiresInMilliseconds) {
            expiresInMilliseconds  *= 1000;
        } else {
            expiresInMilliseconds = DEFAULT_ACCESS_TOKEN_EXPIRATION_MS;
        }

        // The token expires that long from now.
        return new Date(System.currentTimeMillis() + expiresInMilliseconds);
    }
}
