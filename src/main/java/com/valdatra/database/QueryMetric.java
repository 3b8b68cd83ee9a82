package com.valdatra.database;

import java.math.BigDecimal;

/**
 *QueryMetrics stores statistics and metrics of a query's run history.
 */
public class QueryMetric
{
    /**
     * Keeps only count, total, min and max per query, in whatever time unit callers pass, so no
     * individual runs are stored.
     */
    protected String m_databaseAlias;
    protected String m_query;
    protected long m_totalQueries;
    protected long m_totalTime;
    protected long m_minTime;
    protected long m_maxTime;

    /**
     * Creates an instance of QueryMetrics
     *
     * @param query
     * @param executionTime
     */
    public QueryMetric(String databaseAlias, String query, long executionTime)
    {
        m_databaseAlias = databaseAlias;
        m_query = query;
        // A metric starts from its first run, so the count is 1 and min, max and total all equal
        // that time.
        m_totalQueries = 1;
        m_totalTime = executionTime;
        m_minTime = executionTime;
        m_maxTime = executionTime;
    }

    /**
     * @return databaseAlias
     */
    public String getDatabaseAlias()
    {
        return m_databaseAlias;
    }

    /**
     * @param databaseAlias
     */
    public void setDatabaseAlias(String databaseAlias)
    {
        m_databaseAlias = databaseAlias;
    }

    /**
     * @return Returns the query.
     */
    public String getQuery()
    {
        return m_query;
    }

    /**
     * @param query
     */
    public void setQuery(String query)
    {
        m_query = query;
    }

    /**
     * @return Returns the total time of queries.
     */
    public long getTotalTime()
    {
        return m_totalTime;
    }

    /**
     * @param totalTime
     */
    public void setTotalTime(long totalTime)
    {
        m_totalTime = totalTime;
    }

    /**
     * @return Returns the number of queries.
     */
    public long getTotalQueries()
    {
        return m_totalQueries;
    }

    /**
     * @param queryCount
     */
    public void setTotalQueries(long queryCount)
    {
        m_totalQueries = queryCount;
    }

    /**
     * @return Returns the average time for the queries.
     */
    public BigDecimal getAverageTime()
    {
        BigDecimal totalTime = new BigDecimal(m_totalTime);
        BigDecimal totalQueries = new BigDecimal(m_totalQueries);
        // Rounded half up to 2 decimals: total 10 over 3 queries gives 3.33. A count of 0,
        // reachable only through setTotalQueries, makes divide throw ArithmeticException.
        return totalTime.divide(totalQueries, 2, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * @return the m_maxTime
     */
    public long getMaxTime()
    {
        return m_maxTime;
    }

    /**
     * @param maxTime the m_maxTime to set
     */
    public void setMaxTime(long maxTime)
    {
        m_maxTime = maxTime;
    }

    /**
     * @return the m_minTime
     */
    public long getMinTime()
    {
        return m_minTime;
    }

    /**
     * @param minTime the m_minTime to set
     */
    public void setMinTime(long minTime)
    {
        m_minTime = minTime;
    }

    /**
     * Add the time for the query.
     *
     * @param queryTime
     */
    public void addQuery(long queryTime)
    {
        // Set the max time
        if (queryTime > m_maxTime)
        {
            m_maxTime = queryTime;
        }

        // Set the min time
        if (queryTime < m_minTime)
        {
            m_minTime = queryTime;
        }

        // Add the query
        m_totalTime += queryTime;
        // Count and total grow together so getAverageTime stays total divided by count.
        m_totalQueries += 1;
    }
}
