/*
 * Serializable container for the figures a load-test report is built from: scalar totals, several
 * lists of small immutable record types, a capacity result and an analysis window. The nested
 * records hold only public final fields set by their constructors, with no validation or
 * derivation. Each list setter turns null into the immutable empty list, so the list getters and
 * hasServerMetrics never see null, while the capacity result and analysis window may stay null.
 * Values are stored exactly as given; no field is computed from another.
 */
package com.dalvinia.trainer.asm.assistant.report;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

public class ReportData implements Serializable
{
    /**
     * An explicit id keeps Java serialization from deriving one from the class shape, so
     * compatible field changes do not break previously written streams.
     */
    private static final long serialVersionUID = 1L;

    /**
     * One point of the time series; elapsedMs, duration, user count and error rate are stored as
     * given, without range checks.
     */
    public static class TimePoint implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /** Elapsed time since test start in milliseconds. */
        public final long elapsedMs;

        /** Average duration in seconds. */
        public final double avgDurationSec;

        /** Concurrent users at this time. */
        public final int concurrentUsers;

        /** Error rate at this time. */
        public final double errorRate;

        public TimePoint(long elapsedMs, double avgDurationSec, int concurrentUsers, double errorRate)
        {
            this.elapsedMs = elapsedMs;
            this.avgDurationSec = avgDurationSec;
            this.concurrentUsers = concurrentUsers;
            this.errorRate = errorRate;
        }
    }

    /**
     * Aggregate for one user level; status is a free-form string and may be null.
     */
    public static class UserLevelPoint implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /** User load level. */
        public final int users;

        /** Average duration at this load level in seconds. */
        public final double avgDurationSec;

        /** Error rate at this load level. */
        public final double errorRate;

        /** Average CPU percentage at this load level. */
        public final double avgCpuPercent;

        /** User level status. */
        public final String status;

        public UserLevelPoint(int users, double avgDurationSec, double errorRate, double avgCpuPercent,
                String status)
        {
            this.users = users;
            this.avgDurationSec = avgDurationSec;
            this.errorRate = errorRate;
            this.avgCpuPercent = avgCpuPercent;
            this.status = status;
        }
    }

    /**
     * The ratio is passed in, not computed from the two durations, so callers must keep it
     * consistent; a 0.5 baseline and a 1.5 load duration would give 3.0.
     */
    public static class PageMetric implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /** Page name. */
        public final String pageName;

        /** Test case containing the page. */
        public final String testCaseName;

        /** Baseline average duration in seconds. */
        public final double baselineDurationSec;

        /** Under-load average duration in seconds. */
        public final double loadDurationSec;

        /** Degradation ratio (loadDuration / baseline). */
        public final double degradationRatio;

        public PageMetric(String pageName, String testCaseName, double baselineDurationSec,
                double loadDurationSec, double degradationRatio)
        {
            this.pageName = pageName;
            this.testCaseName = testCaseName;
            this.baselineDurationSec = baselineDurationSec;
            this.loadDurationSec = loadDurationSec;
            this.degradationRatio = degradationRatio;
        }
    }

    /**
     * Completions and byte totals are long, so large runs do not overflow an int.
     */
    public static class TransactionMetric implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /** Endpoint. */
        public final String endpoint;

        /** Transaction baseline average duration in seconds. */
        public final double baselineDurationSec;

        /** Under-load average duration in seconds. */
        public final double loadDurationSec;

        /** Number of completions. */
        public final long completions;

        /** Total bytes. */
        public final long totalBytes;

        public TransactionMetric(String endpoint, double baselineDurationSec, double loadDurationSec,
                long completions, long totalBytes)
        {
            this.endpoint = endpoint;
            this.baselineDurationSec = baselineDurationSec;
            this.loadDurationSec = loadDurationSec;
            this.completions = completions;
            this.totalBytes = totalBytes;
        }
    }

    /**
     * Each entry pairs a message with its own count; no check prevents duplicate messages in the
     * list.
     */
    public static class ErrorCategory implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /** Error message text. */
        public final String errorMessage;

        /** Number of occurrences for this error message. */
        public final long count;

        public ErrorCategory(String errorMessage, long count)
        {
            this.errorMessage = errorMessage;
            this.count = count;
        }
    }

    /**
     * Carries average and peak CPU but only averages for memory and bandwidth.
     */
    public static class ServerMetric implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /** Server name. */
        public final String serverName;

        /** Average CPU utilization percentage. */
        public final double avgCpuPercent;

        /** Peak CPU utilization percentage. */
        public final double peakCpuPercent;

        /** Average memory utilization percentage. */
        public final double avgMemoryPercent;

        /** Average network bandwidth in MB/s. */
        public final double avgBandwidthMBps;

        public ServerMetric(String serverName, double avgCpuPercent, double peakCpuPercent,
                double avgMemoryPercent, double avgBandwidthMBps)
        {
            this.serverName = serverName;
            this.avgCpuPercent = avgCpuPercent;
            this.peakCpuPercent = peakCpuPercent;
            this.avgMemoryPercent = avgMemoryPercent;
            this.avgBandwidthMBps = avgBandwidthMBps;
        }
    }

    /**
     * The estimate is paired with text describing how it was reached; neither value is checked.
     */
    public static class CapacityResult implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /** Estimated capacity in simultaneous users. */
        public final int estimatedCapacity;

        /** Methodology description. */
        public final String methodology;

        public CapacityResult(int estimatedCapacity, String methodology)
        {
            this.estimatedCapacity = estimatedCapacity;
            this.methodology = methodology;
        }
    }

    /** Test name. */
    private String _testName;

    /** Maximum users. */
    private int _maxUsers;

    /** Total number of requests. */
    private long _totalRequests;

    /** Total number of errors. */
    private long _totalErrors;

    /** Error rate. */
    private double _errorRate;

    /** Test duration in milliseconds. */
    private long _testDurationMs;

    /** Time-series data. */
    private List<TimePoint> _timeSeries = Collections.emptyList();

    /** Per-user-level metrics. */
    private List<UserLevelPoint> _userLevelMetrics = Collections.emptyList();

    /** Slowest pages. */
    private List<PageMetric> _slowestPages = Collections.emptyList();

    /** Slowest transactions. */
    private List<TransactionMetric> _slowestTransactions = Collections.emptyList();

    /** Error categories. */
    private List<ErrorCategory> _errorSummary = Collections.emptyList();

    /** Server resource metrics (may be empty). */
    private List<ServerMetric> _serverMetrics = Collections.emptyList();

    /** Capacity analysis result. */
    private CapacityResult _capacityAnalysis;

    /** Analysis window. */
    private AnalysisWindow _analysisWindow;

    /**
     * Default constructor.
     */
    public ReportData()
    { }

    // Getters and setters

    public String getTestName()
    {
        // Null until setTestName is called.
        return _testName;
    }

    public void setTestName(String testName)
    {
        _testName = testName;
    }

    public int getMaxUsers()
    {
        return _maxUsers;
    }

    public void setMaxUsers(int maxUsers)
    {
        _maxUsers = maxUsers;
    }

    public long getTotalRequests()
    {
        return _totalRequests;
    }

    public void setTotalRequests(long totalRequests)
    {
        _totalRequests = totalRequests;
    }

    public long getTotalErrors()
    {
        return _totalErrors;
    }

    public void setTotalErrors(long totalErrors)
    {
        _totalErrors = totalErrors;
    }

    public double getErrorRate()
    {
        return _errorRate;
    }

    public void setErrorRate(double errorRate)
    {
        // Stored as given; no ratio is computed here from the request and error counters, so it
        // can disagree with them.
        _errorRate = errorRate;
    }

    public long getTestDurationMs()
    {
        return _testDurationMs;
    }

    public void setTestDurationMs(long testDurationMs)
    {
        _testDurationMs = testDurationMs;
    }

    public List<TimePoint> getTimeSeries()
    {
        return _timeSeries;
    }

    public void setTimeSeries(List<TimePoint> timeSeries)
    {
        // Null becomes the immutable empty list, and a non-null list is stored without copying, so
        // later changes by the caller show through the getter; the other list setters follow the
        // same rule.
        _timeSeries = timeSeries != null ? timeSeries : Collections.emptyList();
    }

    public List<UserLevelPoint> getUserLevelMetrics()
    {
        return _userLevelMetrics;
    }

    public void setUserLevelMetrics(List<UserLevelPoint> userLevelMetrics)
    {
        _userLevelMetrics = userLevelMetrics != null ? userLevelMetrics : Collections.emptyList();
    }

    public List<PageMetric> getSlowestPages()
    {
        return _slowestPages;
    }

    public void setSlowestPages(List<PageMetric> slowestPages)
    {
        _slowestPages = slowestPages != null ? slowestPages : Collections.emptyList();
    }

    public List<TransactionMetric> getSlowestTransactions()
    {
        return _slowestTransactions;
    }

    public void setSlowestTransactions(List<TransactionMetric> slowestTransactions)
    {
        // A list passed here must itself be Serializable for ReportData to serialize; the
        // empty-list default is.
        _slowestTransactions = slowestTransactions != null ? slowestTransactions : Collections.emptyList();
    }

    public List<ErrorCategory> getErrorSummary()
    {
        return _errorSummary;
    }

    public void setErrorSummary(List<ErrorCategory> errorSummary)
    {
        _errorSummary = errorSummary != null ? errorSummary : Collections.emptyList();
    }

    public List<ServerMetric> getServerMetrics()
    {
        return _serverMetrics;
    }

    public void setServerMetrics(List<ServerMetric> serverMetrics)
    {
        _serverMetrics = serverMetrics != null ? serverMetrics : Collections.emptyList();
    }

    public CapacityResult getCapacityAnalysis()
    {
        return _capacityAnalysis;
    }

    public void setCapacityAnalysis(CapacityResult capacityAnalysis)
    {
        // No default is applied, so getCapacityAnalysis returns null until this is set.
        _capacityAnalysis = capacityAnalysis;
    }

    public AnalysisWindow getAnalysisWindow()
    {
        return _analysisWindow;
    }

    public void setAnalysisWindow(AnalysisWindow analysisWindow)
    {
        // May be null; serializing a ReportData with a non-null window requires AnalysisWindow to
        // be Serializable.
        _analysisWindow = analysisWindow;
    }

    /**
     * Returns true if server resource metrics are available.
     */
    public boolean hasServerMetrics()
    {
        // Safe from null because the field starts as the empty list and setServerMetrics never
        // stores null.
        return !_serverMetrics.isEmpty();
    }

    /**
     * Returns true if any errors occurred during the test.
     */
    public boolean hasErrors()
    {
        // Looks only at the error counter; the error summary list and error rate are set
        // separately and are not consulted.
        return _totalErrors > 0L;
    }
}
