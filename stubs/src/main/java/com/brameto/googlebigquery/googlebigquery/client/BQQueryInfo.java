// Stand-in for the JDBC driver's record of an executed query.
package com.brameto.googlebigquery.googlebigquery.client;

import com.google.api.services.bigquery.model.GetQueryResultsResponse;
import com.google.api.services.bigquery.model.Job;

import java.util.List;

public class BQQueryInfo
{
    private final Job m_insertedJob;
    private final GetQueryResultsResponse m_queryResults;
    private final List<Job> m_childJobs;

    /**
     * @param in_childJobs
     *            The child jobs of a script in execution order, null for other queries.
     */
    public BQQueryInfo(Job in_insertedJob, GetQueryResultsResponse in_queryResults, List<Job> in_childJobs)
    {
        m_insertedJob = in_insertedJob;
        m_queryResults = in_queryResults;
        m_childJobs = in_childJobs;
    }

    public Job getInsertedJob()
    {
        return m_insertedJob;
    }

    public GetQueryResultsResponse getQueryResults()
    {
        return m_queryResults;
    }

    public List<Job> getChildJobs()
    {
        return m_childJobs;
    }
}
