/*
 * Computes, for each server, the average and peak of one server metric (or of combined network
 * throughput) over the samples taken while the test ran at each user level. compute and
 * computeBandwidth both start with prepareInputs, which supplies the servers, the analysis user
 * levels and a map from summary elapsed time to total users. They then pull (elapsed time, value)
 * pairs out of each server's metric set and pass them to computeFromInputs. That method places
 * each sample at a user level through the user count in effect at its time, accumulates sum, peak
 * and count, and emits Stat rows ordered by server name and then by level. Missing or unusable
 * inputs produce an empty list rather than an exception.
 */
package com.dalvinia.trainer.asm.assistant.report;

import com.dalvinia.datamodel.analysis.LoadtestAnalysisContext;
import com.dalvinia.datamodel.analysis.LoadtestAnalysisFilter;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * Calculates per-user-level metric statistics from server metric traces.
 */
public final class PerUserLevelServerMetricStatistics
{
    /**
     * Private so the class cannot be instantiated; all of its behaviour sits in static methods.
     */
    private PerUserLevelServerMetricStatistics()
    {
    }

    /**
     * Per-server, per-user-level statistic.
     */
    public static final class Stat
    {
        private final String _serverName;
        private final int _userLevel;
        private final double _avg;
        private final double _peak;
        /**
         * Number of samples that fell into this level; computeFromInputs creates a Stat only for
         * counts of one or more.
         */
        private final int _sampleCount;

        /**
         * Rejects a null server name and a negative count, but avg and peak are not checked, so
         * NaN or infinite values are stored as given.
         */
        public Stat(String serverName, int userLevel, double avg, double peak, int sampleCount)
        {
            if (serverName == null)
            {
                throw new IllegalArgumentException("serverName must not be null");
            }
            if (sampleCount < 0)
            {
                throw new IllegalArgumentException("sampleCount must be >= 0");
            }
            _serverName = serverName;
            _userLevel = userLevel;
            _avg = avg;
            _peak = peak;
            _sampleCount = sampleCount;
        }

        /** Server name. */
        public String getServerName()
        {
            return _serverName;
        }

        /** User level. */
        public int getUserLevel()
        {
            return _userLevel;
        }

        /** Average metric value. */
        public double getAvg()
        {
            return _avg;
        }

        /** Peak metric value. */
        public double getPeak()
        {
            return _peak;
        }

        /** Number of samples. */
        public int getSampleCount()
        {
            return _sampleCount;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public String toString()
        {
            // Produces text such as "Stat[web1, level=50, avg=12.5, peak=20.0, samples=3]".
            return new StringBuilder()
                    .append("Stat[")
                    .append(_serverName)
                    .append(", level=")
                    .append(_userLevel)
                    .append(", avg=")
                    .append(_avg)
                    .append(", peak=")
                    .append(_peak)
                    .append(", samples=")
                    .append(_sampleCount)
                    .append("]")
                    .toString();
        }
    }

    /**
     * Sample used for per-user-level aggregation.
     */
    public static final class Sample
    {
        /** Elapsed time in milliseconds. */
        public final long elapsedMs;

        /** Metric value for the sample. */
        public final double value;

        /**
         * No validation; elapsedMs is looked up against the summary's elapsed-time keys, so it
         * must be on the same time base as the summary ELAPSED_TIME values.
         */
        public Sample(long elapsedMs, double value)
        {
            this.elapsedMs = elapsedMs;
            this.value = value;
        }
    }

    /**
     * Compute per-user-level server metric statistics.
     */
    public static List<Stat> compute(LoadtestAnalysisFacade analysis, MetricDefinition metric)
    {
        // A null argument yields the immutable shared empty list instead of throwing.
        if (analysis == null || metric == null)
        {
            return Collections.emptyList();
        }

        // prepareInputs returns null when any needed piece of the analysis is missing, and that is
        // also reported as an empty result.
        PreparedInputs in = prepareInputs(analysis);
        if (in == null)
        {
            return Collections.emptyList();
        }

        // Keyed by server name, so two servers with the same name keep only the later server's
        // samples.
        Map<String, List<Sample>> serverSamples = new LinkedHashMap<>();
        for (ServerAnalysisFacade server : in.servers)
        {
            MetricSetDefinition serverDef = server.getSetDefinition();
            IMetricSet serverSet = server.getMetricSet();
            if (serverDef == null || serverSet == null)
            {
                continue;
            }

            // Indices are looked up separately for each server because each server's set
            // definition has its own column layout; a server without the metric or elapsed time is
            // skipped.
            int metricIdx = serverDef.findDefinitionIndex(metric);
            int timeIdx = serverDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            if (metricIdx < 0 || timeIdx < 0)
            {
                continue;
            }

            List<Sample> samples = new ArrayList<>();
            for (int j = 0; j < serverSet.getNumberSamples(); ++j)
            {
                ISample serverSample;
                try
                {
                    // A sample whose read throws is skipped so that one bad sample does not abort
                    // the whole server.
                    serverSample = serverSet.getSample(j);
                }
                catch (Exception e)
                {
                    continue;
                }
                Object timeObj = serverSample.getMetric(timeIdx);
                Object valueObj = serverSample.getMetric(metricIdx);
                // instanceof is false for null, so null or non-numeric cells drop the sample; the
                // time is truncated by longValue, for example 1500.7 becomes 1500.
                if (timeObj instanceof Number && valueObj instanceof Number)
                {
                    samples.add(new Sample(((Number) timeObj).longValue(), ((Number) valueObj).doubleValue()));
                }
            }

            // Servers with no usable samples get no map entry and therefore no Stat rows.
            if (!samples.isEmpty())
            {
                serverSamples.put(server.getName(), samples);
            }
        }

        return computeFromInputs(serverSamples, in.usersByTime, in.userLevels);
    }

    /**
     * Compute per-user-level bandwidth statistics using rx + tx bytes/sec.
     */
    public static List<Stat> computeBandwidth(LoadtestAnalysisFacade analysis)
    {
        if (analysis == null)
        {
            return Collections.emptyList();
        }

        PreparedInputs in = prepareInputs(analysis);
        if (in == null)
        {
            return Collections.emptyList();
        }

        Map<String, List<Sample>> serverSamples = new LinkedHashMap<>();
        for (ServerAnalysisFacade server : in.servers)
        {
            MetricSetDefinition serverDef = server.getSetDefinition();
            IMetricSet serverSet = server.getMetricSet();
            if (serverDef == null || serverSet == null)
            {
                continue;
            }

            int rxIdx = serverDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_RX_PERSEC);
            int txIdx = serverDef.findDefinitionIndex(PredefinedMetricDefinition.NETWORK_BYTES_TX_PERSEC);
            int timeIdx = serverDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            // A server needs elapsed time plus at least one of receive and transmit; a direction
            // that is absent counts as zero.
            if (timeIdx < 0 || (rxIdx < 0 && txIdx < 0))
            {
                continue;
            }

            List<Sample> samples = new ArrayList<>();
            for (int j = 0; j < serverSet.getNumberSamples(); ++j)
            {
                ISample serverSample;
                try
                {
                    serverSample = serverSet.getSample(j);
                }
                catch (Exception e)
                {
                    continue;
                }
                Object timeObj = serverSample.getMetric(timeIdx);
                if (!(timeObj instanceof Number))
                {
                    continue;
                }

                // These defaults mean a missing or non-numeric direction adds nothing, and a
                // sample whose two directions are both unusable is still kept with value 0.
                double rxBps = 0.0;
                double txBps = 0.0;
                if (rxIdx >= 0)
                {
                    Object o = serverSample.getMetric(rxIdx);
                    if (o instanceof Number)
                    {
                        rxBps = ((Number) o).doubleValue();
                    }
                }
                if (txIdx >= 0)
                {
                    Object o = serverSample.getMetric(txIdx);
                    if (o instanceof Number)
                    {
                        txBps = ((Number) o).doubleValue();
                    }
                }

                // Combines both directions and divides by 1024 * 1024; for example, 524288
                // received plus 524288 sent gives 1.0.
                double mbps = (rxBps + txBps) / (1024.0 * 1024.0);
                samples.add(new Sample(((Number) timeObj).longValue(), mbps));
            }

            if (!samples.isEmpty())
            {
                serverSamples.put(server.getName(), samples);
            }
        }

        return computeFromInputs(serverSamples, in.usersByTime, in.userLevels);
    }

    /**
     * Compute per-user-level stats from already extracted samples and user counts.
     */
    public static List<Stat> computeFromInputs(Map<String, List<Sample>> serverSamples,
                                               NavigableMap<Long, Integer> usersByTime,
                                               List<UserLevel> userLevels)
    {
        // A new mutable list is returned even when empty, unlike the shared empty list returned by
        // the two callers.
        List<Stat> result = new ArrayList<>();
        if (serverSamples == null || serverSamples.isEmpty())
        {
            return result;
        }
        if (usersByTime == null || usersByTime.isEmpty())
        {
            return result;
        }
        if (userLevels == null || userLevels.isEmpty())
        {
            return result;
        }

        List<String> serverNames = new ArrayList<>(serverSamples.keySet());
        // Sorting by the names' natural String order makes the output order independent of the
        // map's iteration order.
        Collections.sort(serverNames);

        for (String serverName : serverNames)
        {
            List<Sample> samples = serverSamples.get(serverName);
            if (samples == null || samples.isEmpty())
            {
                continue;
            }

            Map<UserLevel, double[]> perLevel = new LinkedHashMap<>();

            for (Sample s : samples)
            {
                // Takes the latest summary time at or before the sample. With keys 0→10 and
                // 60000→20, a sample at 45000 maps to 10 users. A sample earlier than the first
                // key has no floor and is dropped.
                Map.Entry<Long, Integer> floor = usersByTime.floorEntry(s.elapsedMs);
                if (floor == null)
                {
                    continue;
                }

                // Converts the user count into one of the configured levels; a null result means
                // the count fits no level, and the sample is dropped.
                UserLevel level = PerUserLevelCpuStatistics.findLevel(floor.getValue(), userLevels);
                if (level == null)
                {
                    continue;
                }

                double[] acc = perLevel.get(level);
                if (acc == null)
                {
                    // [sum, peak, count]
                    acc = new double[] { 0.0, Double.NEGATIVE_INFINITY, 0.0 };
                    perLevel.put(level, acc);
                }

                acc[0] += s.value;
                if (s.value > acc[1])
                {
                    acc[1] = s.value;
                }
                acc[2] += 1.0;
            }

            List<UserLevel> levelsForServer = new ArrayList<>(perLevel.keySet());
            // Levels are emitted in UserLevel's own compareTo order, not in insertion order.
            Collections.sort(levelsForServer, new Comparator<UserLevel>()
            {
                @Override
                public int compare(UserLevel a, UserLevel b)
                {
                    return a.compareTo(b);
                }
            });

            for (UserLevel level : levelsForServer)
            {
                double[] acc = perLevel.get(level);
                // An accumulator exists only after a sample was added to it, so count is at least
                // 1 here.
                int count = (int) acc[2];
                if (count == 0)
                {
                    continue;
                }
                // For values 10, 20 and 30 the sum is 60, the peak 30 and the count 3, giving avg
                // 20.
                double avg = acc[0] / (double) count;
                double peak = acc[1];
                // The Stat keeps only the level's int value, not the UserLevel object.
                int userLevelValue = level.getValue();
                result.add(new Stat(serverName, userLevelValue, avg, peak, count));
            }
        }

        return result;
    }

    /**
     * Builds the shared inputs for compute and computeBandwidth, returning null at the first
     * missing servers, levels, result, summary definition, summary column or summary set.
     */
    private static PreparedInputs prepareInputs(LoadtestAnalysisFacade analysis)
    {
        List<ServerAnalysisFacade> servers = analysis.getServers();
        if (servers == null || servers.isEmpty())
        {
            return null;
        }

        List<UserLevel> userLevels = analysis.getAnalysisUserLevels();
        if (userLevels == null || userLevels.isEmpty())
        {
            return null;
        }

        LoadtestResult result = analysis.getResult();
        if (result == null)
        {
            return null;
        }

        MetricSetDefinition summaryDef = result.getDefinition().getTestSummaryDefinition();
        if (summaryDef == null)
        {
            return null;
        }
        int summaryUsersIdx = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        int summaryTimeIdx = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        if (summaryUsersIdx < 0 || summaryTimeIdx < 0)
        {
            return null;
        }

        // The summary samples are fetched by the set id of the summary definition.
        IMetricSet summarySet = result.getMetricSetMap().getSet(summaryDef.getSetId());
        if (summarySet == null)
        {
            return null;
        }

        LoadtestAnalysisFilter filter = result.getAnalysisFilter();
        if (filter == null)
        {
            // A default filter stands in when the result has none, so acceptSample is always
            // consulted.
            filter = new LoadtestAnalysisFilter();
        }

        NavigableMap<Long, Integer> usersByTime = new TreeMap<Long, Integer>();
        for (int i = 0; i < summarySet.getNumberSamples(); ++i)
        {
            ISample summarySample;
            try
            {
                summarySample = summarySet.getSample(i);
            }
            catch (Exception e)
            {
                continue;
            }

            // Summary samples that the filter rejects in the user-level context never enter the
            // time-to-users map.
            if (!filter.acceptSample(summaryDef, summarySet, summarySample, LoadtestAnalysisContext.USER_LEVEL))
            {
                continue;
            }

            Object usersObj = summarySample.getMetric(summaryUsersIdx);
            Object timeObj = summarySample.getMetric(summaryTimeIdx);
            if (!(usersObj instanceof Number) || !(timeObj instanceof Number))
            {
                continue;
            }

            // A repeated time key overwrites the earlier count; the user count is truncated by
            // intValue.
            usersByTime.put(((Number) timeObj).longValue(), ((Number) usersObj).intValue());
        }

        // usersByTime may still be empty if every summary sample was rejected, and
        // computeFromInputs then returns an empty list.
        PreparedInputs in = new PreparedInputs();
        in.servers = servers;
        in.userLevels = userLevels;
        in.usersByTime = usersByTime;
        return in;
    }

    /**
     * Mutable holder that carries the three prepared values from prepareInputs back to its
     * callers.
     */
    private static final class PreparedInputs
    {
        List<ServerAnalysisFacade> servers;
        List<UserLevel> userLevels;
        NavigableMap<Long, Integer> usersByTime;
    }
}
