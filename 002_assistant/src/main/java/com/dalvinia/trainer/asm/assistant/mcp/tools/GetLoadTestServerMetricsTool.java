/*
 * Answers the MCP tool call "get_load_test_server_metrics" by reading the active load test result
 * and returning per-server infrastructure metrics as JSON. A single LoadtestAnalysisFacade is
 * built per call. It feeds several per-user-level statistics lists, each computed once for all
 * servers and then filtered by server name as each server's entry is assembled. Each entry
 * combines overall peaks, per-level breakdowns and sample-weighted averages, plus extra RDS series
 * when the server's metric set contains the database connections metric. A CPU bottleneck
 * diagnosis for the first server is attached last, and any failure there leaves the server list
 * intact.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.report.CpuBottleneckAnalyzer;
import com.dalvinia.trainer.asm.assistant.report.PerUserLevelCpuStatistics;
import com.dalvinia.trainer.asm.assistant.report.PerUserLevelServerMetricStatistics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool that exposes per-server/CloudWatch metrics for each monitored server
 * in the active load test, broken down by user level.
 *
 * <p>Each server entry includes a {@code role} field indicating its type:
 * <ul>
 *   <li>{@code "database"} — an Amazon RDS instance (detected by the presence of
 *       the RDS database connections metric). Database servers additionally include
 *       database-specific metric series: connections, freeable memory, free storage
 *       space, replica lag, and read/write IOPS.</li>
 *   <li>{@code "host"} — any other server without RDS metrics.</li>
 * </ul>
 */
public class GetLoadTestServerMetricsTool implements McpTool {

    /**
     * May be null; execute treats a null provider the same as having no active load test.
     */
    private final ActiveLoadTestResultProvider resultProvider;

    public GetLoadTestServerMetricsTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    @Override
    public String getName() {
        // Identifier clients use to invoke this tool; it must stay stable, because callers and the
        // description refer to tools by this name.
        return "get_load_test_server_metrics";
    }

    @Override
    public String getDescription() {
        // Tool help text; keep it in step with the JSON keys and roles that execute actually
        // emits.
        return "Get server/CloudWatch metrics for each monitored server in the load test. " +
               "Returns per-server CPU, memory, and network bandwidth by user level. " +
               "Each server has a \"role\" of \"database\" (an Amazon RDS instance) or \"host\". " +
               "Database servers additionally include connections, freeable memory, free storage, " +
               "replica lag, and read/write IOPS by user level. " +
               "Useful for identifying infrastructure and database bottlenecks.";
    }

    @Override
    public JSONObject getInputSchema() {
        // An object schema with no properties and an empty required list means the tool takes no
        // arguments, and execute never reads args.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            schema.put("properties", new JSONObject());
            schema.put("required", new JSONArray());
            return schema;
        } catch (JSONException e) {
            // JSONException is checked, so it is wrapped to satisfy the interface method, which
            // declares no exceptions.
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        // Only JSONException is caught here and rethrown unchecked; other exceptions from the
        // analysis classes propagate through the declared throws Exception.
        try {
            // Get the active load test result from the provider
            ActiveLoadTestResultProvider.LoadTestContext context =
                    resultProvider != null ? resultProvider.getActiveLoadTestContext() : null;
            // A missing provider, a missing context or a context without a result all collapse
            // into a null testResult.
            LoadtestResult testResult = (context != null) ? context.getResult() : null;

            // Returns a normal JSON object carrying an error key rather than throwing, so the
            // caller receives a readable explanation.
            if (testResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
                return error;
            }

            // Built once and shared by every statistics call below and by buildCpuAnalysis, so all
            // figures come from the same analysis.
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(testResult);
            List<ServerAnalysisFacade> servers = analysis.getServers();

            // With no servers the response has an empty servers array and a message, and no
            // cpuAnalysis key, because this return comes before that step.
            if (servers == null || servers.isEmpty()) {
                JSONObject result = new JSONObject();
                result.put("servers", new JSONArray());
                result.put("message", "No server metrics are available for this load test. " +
                           "Server monitoring may not have been configured.");
                return result;
            }

            // Compute per-user-level statistics
            List<PerUserLevelCpuStatistics.ServerLevelStats> cpuStats =
                    PerUserLevelCpuStatistics.compute(analysis);
            // Every list covers all servers; the build helpers and weightedAvg select one server's
            // rows by exact name match.
            List<PerUserLevelServerMetricStatistics.Stat> memStats =
                    PerUserLevelServerMetricStatistics.compute(analysis, PredefinedMetricDefinition.MEMORY_PCT);
            List<PerUserLevelServerMetricStatistics.Stat> bwStats =
                    PerUserLevelServerMetricStatistics.computeBandwidth(analysis);

            // Database-specific metrics
            List<PerUserLevelServerMetricStatistics.Stat> dbConnStats =
                    PerUserLevelServerMetricStatistics.compute(analysis, PredefinedMetricDefinition.RDS_DATABASE_CONNECTIONS);
            // These database series are computed for every test, but they are only read inside the
            // isDatabase branch, so host-only tests never emit them.
            List<PerUserLevelServerMetricStatistics.Stat> freeableMemStats =
                    PerUserLevelServerMetricStatistics.compute(analysis, PredefinedMetricDefinition.RDS_FREEABLE_MEMORY);
            List<PerUserLevelServerMetricStatistics.Stat> freeStorageStats =
                    PerUserLevelServerMetricStatistics.compute(analysis, PredefinedMetricDefinition.RDS_FREE_STORAGE_SPACE);
            List<PerUserLevelServerMetricStatistics.Stat> replicaLagStats =
                    PerUserLevelServerMetricStatistics.compute(analysis, PredefinedMetricDefinition.RDS_REPLICA_LAG);
            List<PerUserLevelServerMetricStatistics.Stat> readIopsStats =
                    PerUserLevelServerMetricStatistics.compute(analysis, PredefinedMetricDefinition.DISK_READS_PERSEC);
            List<PerUserLevelServerMetricStatistics.Stat> writeIopsStats =
                    PerUserLevelServerMetricStatistics.compute(analysis, PredefinedMetricDefinition.DISK_WRITES_PERSEC);

            JSONObject result = new JSONObject();
            JSONArray serversArray = new JSONArray();

            // Entries are appended in the order getServers returns them; that same order decides
            // which server buildCpuAnalysis treats as first.
            for (ServerAnalysisFacade server : servers) {
                JSONObject serverJson = new JSONObject();
                String serverName = server.getName();
                serverJson.put("serverName", serverName);

                // Overall peaks; CPU and memory are percentages,
                // network is in bytes and converted to MB/s.
                double overallPeakCpu = parseFormattedValue(server.getPeakCPU());
                double overallPeakMemory = parseFormattedValue(server.getPeakMemory());
                // Peaks arrive as formatted strings; parseFormattedValue turns unreadable or "n/a"
                // values into 0.0, so a missing peak shows as zero.
                double overallPeakNetworkBytes = parseFormattedValue(server.getPeakNetwork());

                serverJson.put("peakCpuPercent", roundTwoDecimals(overallPeakCpu));
                serverJson.put("peakMemoryPercent", roundTwoDecimals(overallPeakMemory));
                // Bytes to MB/s by dividing by 1024 squared; for example 5,242,880 bytes gives
                // 5.0, and 3,000,000 bytes gives 2.86 after rounding.
                serverJson.put("peakBandwidthMBps", roundTwoDecimals(overallPeakNetworkBytes / (1024.0 * 1024.0)));

                // Per-user-level breakdowns
                serverJson.put("cpuByUserLevel", buildCpuByLevelJson(cpuStats, serverName));
                // If two servers share a name, each of their entries receives the per-level rows
                // of both, because matching is by name only.
                serverJson.put("memoryByUserLevel", buildMemByLevelJson(memStats, serverName));
                serverJson.put("bandwidthByUserLevel", buildBwByLevelJson(bwStats, serverName));

                // Weighted averages across all user levels
                Double cpuAvg = weightedAvg(cpuStats, serverName, true);
                // CPU rows are a different type from the memory and bandwidth rows, so the boolean
                // flag tells weightedAvg which cast to apply.
                Double memAvg = weightedAvg(memStats, serverName, false);
                Double bwAvg = weightedAvg(bwStats, serverName, false);

                // When weightedAvg returns null (no matching rows, or a total sample count of
                // zero), the avg fields fall back to the overall peak value.
                serverJson.put("avgCpuPercent", cpuAvg != null ? roundTwoDecimals(cpuAvg) : roundTwoDecimals(overallPeakCpu));
                serverJson.put("avgMemoryPercent", memAvg != null ? roundTwoDecimals(memAvg) : roundTwoDecimals(overallPeakMemory));
                serverJson.put("avgBandwidthMBps", bwAvg != null ? roundTwoDecimals(bwAvg) : roundTwoDecimals(overallPeakNetworkBytes / (1024.0 * 1024.0)));

                // Determine server role: database (RDS) vs host.
                // A server is classified as "database" if its metric set includes the
                // RDS database connections metric.
                MetricSetDefinition serverSetDef = server.getSetDefinition();
                // Role detection relies only on the connections metric being defined in the
                // server's set; a null set definition makes the server a host.
                boolean isDatabase = (serverSetDef != null &&
                        serverSetDef.findDefinitionIndex(PredefinedMetricDefinition.RDS_DATABASE_CONNECTIONS) >= 0);

                // Only two roles exist; anything not detected as RDS is reported as "host".
                serverJson.put("role", isDatabase ? "database" : "host");

                // Host entries omit these six keys entirely rather than carrying empty arrays.
                if (isDatabase) {
                    // Database-specific metrics by user level
                    serverJson.put("dbConnectionsByUserLevel",
                            buildStatByLevelJson(dbConnStats, serverName, "connections", "peakConnections"));
                    serverJson.put("replicaLagByUserLevel",
                            buildStatByLevelJson(replicaLagStats, serverName, "replicaLag", "peakReplicaLag"));
                    serverJson.put("freeableMemoryByUserLevel",
                            buildStatByLevelJson(freeableMemStats, serverName, "freeableMemoryBytes", "peakFreeableMemoryBytes"));
                    serverJson.put("freeStorageByUserLevel",
                            buildStatByLevelJson(freeStorageStats, serverName, "freeStorageBytes", "peakFreeStorageBytes"));
                    serverJson.put("readIopsByUserLevel",
                            buildStatByLevelJson(readIopsStats, serverName, "readIops", "peakReadIops"));
                    serverJson.put("writeIopsByUserLevel",
                            buildStatByLevelJson(writeIopsStats, serverName, "writeIops", "peakWriteIops"));
                }

                serversArray.put(serverJson);
            }

            // Servers are set before the CPU analysis runs, so the list is always present even if
            // that analysis fails.
            result.put("servers", serversArray);

            // Run CPU bottleneck analysis on the first server (primary target).
            try {
                // Returns null when data is insufficient; in that case, or when an exception
                // occurs, the cpuAnalysis key is simply absent.
                JSONObject cpuAnalysis = buildCpuAnalysis(analysis, servers);
                if (cpuAnalysis != null) {
                    result.put("cpuAnalysis", cpuAnalysis);
                }
            } catch (Exception e) {
                // Non-fatal: server metrics are still available without CPU analysis
            }

            // On success the object holds servers and optionally cpuAnalysis; there is no message
            // key in this path.
            return result;

        } catch (JSONException e) {
            // Reached only for JSON construction failures; analysis failures before this point are
            // not converted here.
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Parses a formatted metric value string into a raw double.
     * Handles formats like "68.20", "43.98%", "n/a" and empty strings.
     * Returns 0.0 for unparseable values.
     */
    private double parseFormattedValue(String formatted) {
        // Null, blank and "n/a" all map to 0.0, the same value a real zero reading gives, so
        // callers cannot tell them apart.
        if (formatted == null || formatted.trim().isEmpty() || "n/a".equalsIgnoreCase(formatted.trim())) {
            return 0.0;
        }
        try {
            // Strip % suffix and any comma separators
            String cleaned = formatted.trim().replace("%", "").replace(",", "").trim();
            // Example: " 1,234.5% " is trimmed to "1234.5" and parsed as 1234.5; a unit suffix
            // such as "MB" still fails parsing and yields 0.0.
            return Double.parseDouble(cleaned);
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    /**
     * Rounds a double to 2 decimal places.
     */
    private double roundTwoDecimals(double value) {
        // Scales by 100, rounds to the nearest long and scales back; for example 68.2049 becomes
        // 6820.49, then 6820, then 68.2. NaN rounds to 0 and so becomes 0.0.
        return Math.round(value * 100.0) / 100.0;
    }

    /**
     * Emits one JSON point per matching CPU row, in list order. The point repeats the server name
     * and carries the user count, the average and peak CPU, and the sample count.
     */
    private JSONArray buildCpuByLevelJson(List<PerUserLevelCpuStatistics.ServerLevelStats> stats,
                                           String serverName) throws JSONException {
        JSONArray arr = new JSONArray();
        // A null statistics list yields an empty array instead of failing the whole server entry.
        if (stats == null) return arr;
        for (PerUserLevelCpuStatistics.ServerLevelStats s : stats) {
            // equals is called on serverName, so the server name passed in must not be null.
            if (!serverName.equals(s.getServerName())) continue;
            JSONObject pt = new JSONObject();
            pt.put("serverName", s.getServerName());
            pt.put("users", s.getUserLevel());
            pt.put("cpuPercent", roundTwoDecimals(s.getAvgCpuPercent()));
            pt.put("peakCpuPercent", roundTwoDecimals(s.getPeakCpuPercent()));
            pt.put("sampleCount", s.getSampleCount());
            arr.put(pt);
        }
        return arr;
    }

    /**
     * Same shape as the CPU builder, with the keys memoryPercent and peakMemoryPercent taken from
     * the generic Stat avg and peak.
     */
    private JSONArray buildMemByLevelJson(List<PerUserLevelServerMetricStatistics.Stat> stats,
                                           String serverName) throws JSONException {
        JSONArray arr = new JSONArray();
        if (stats == null) return arr;
        for (PerUserLevelServerMetricStatistics.Stat s : stats) {
            if (!serverName.equals(s.getServerName())) continue;
            JSONObject pt = new JSONObject();
            pt.put("serverName", s.getServerName());
            pt.put("users", s.getUserLevel());
            pt.put("memoryPercent", roundTwoDecimals(s.getAvg()));
            pt.put("peakMemoryPercent", roundTwoDecimals(s.getPeak()));
            pt.put("sampleCount", s.getSampleCount());
            arr.put(pt);
        }
        return arr;
    }

    /**
     * Writes the Stat avg and peak under MB/s key names exactly as computeBandwidth returned them;
     * no unit conversion happens here, unlike the overall peak.
     */
    private JSONArray buildBwByLevelJson(List<PerUserLevelServerMetricStatistics.Stat> stats,
                                          String serverName) throws JSONException {
        JSONArray arr = new JSONArray();
        if (stats == null) return arr;
        for (PerUserLevelServerMetricStatistics.Stat s : stats) {
            if (!serverName.equals(s.getServerName())) continue;
            JSONObject pt = new JSONObject();
            pt.put("serverName", s.getServerName());
            pt.put("users", s.getUserLevel());
            pt.put("bandwidthMBps", roundTwoDecimals(s.getAvg()));
            pt.put("peakBandwidthMBps", roundTwoDecimals(s.getPeak()));
            pt.put("sampleCount", s.getSampleCount());
            arr.put(pt);
        }
        return arr;
    }

    /**
     * Generic builder for database metric series (Stat-based lists).
     */
    private JSONArray buildStatByLevelJson(List<PerUserLevelServerMetricStatistics.Stat> stats,
                                            String serverName,
                                            String avgKey, String peakKey) throws JSONException {
        // Shared by all six database series; the caller chooses the avg and peak key names, so
        // each series reads naturally in the output.
        JSONArray arr = new JSONArray();
        if (stats == null) return arr;
        for (PerUserLevelServerMetricStatistics.Stat s : stats) {
            if (!serverName.equals(s.getServerName())) continue;
            JSONObject pt = new JSONObject();
            pt.put("serverName", s.getServerName());
            pt.put("users", s.getUserLevel());
            pt.put(avgKey, roundTwoDecimals(s.getAvg()));
            pt.put(peakKey, roundTwoDecimals(s.getPeak()));
            pt.put("sampleCount", s.getSampleCount());
            arr.put(pt);
        }
        return arr;
    }

    /**
     * Computes a weighted average across all user levels for a server.
     * Returns null if no data is available.
     */
    private Double weightedAvg(Object stats, String serverName, boolean useCpu) {
        // stats is typed as Object so one method can serve both row types; useCpu selects which
        // cast and which average getter apply.
        if (stats == null) return null;
        double sum = 0;
        long count = 0;
        if (useCpu && stats instanceof List) {
            @SuppressWarnings("unchecked")
            List<PerUserLevelCpuStatistics.ServerLevelStats> list =
                    (List<PerUserLevelCpuStatistics.ServerLevelStats>) stats;
            // Example: 10 users averaging 20% over 30 samples and 20 users averaging 50% over 10
            // samples give (600 + 500) / 40 = 27.5.
            for (PerUserLevelCpuStatistics.ServerLevelStats s : list) {
                if (serverName.equals(s.getServerName())) {
                    sum += s.getAvgCpuPercent() * s.getSampleCount();
                    count += s.getSampleCount();
                }
            }
        } else if (stats instanceof List) {
            @SuppressWarnings("unchecked")
            List<PerUserLevelServerMetricStatistics.Stat> list =
                    (List<PerUserLevelServerMetricStatistics.Stat>) stats;
            for (PerUserLevelServerMetricStatistics.Stat s : list) {
                if (serverName.equals(s.getServerName())) {
                    sum += s.getAvg() * s.getSampleCount();
                    count += s.getSampleCount();
                }
            }
        }
        // A zero total count (no rows for this server, or rows with zero samples) returns null, so
        // there is no division by zero.
        return count > 0 ? (sum / count) : null;
    }

    /**
     * Runs CPU bottleneck analysis for the first monitored server: reads CPU percent
     * per user level from the server's user-level metric set, merges the test summary
     * into per-user-level samples for response time, failure rate and hits/sec, and
     * passes the combined data to the analyzer.
     */
    private JSONObject buildCpuAnalysis(LoadtestAnalysisFacade analysis,
                                         List<ServerAnalysisFacade> servers) throws Exception {
        // Only the first server is analysed; any other servers in the list never influence the
        // diagnosis.
        if (servers.isEmpty()) return null;

        // Use the first server (primary target)
        ServerAnalysisFacade primaryServer = servers.get(0);
        // Uses the server's user-level set, whose samples carry one row per load level, not its
        // time-series set.
        MetricSetDefinition serverUlDef = primaryServer.getUserlevelSetDefinition();
        IMetricSet serverUlSet = primaryServer.getUserlevelMetricSet();

        if (serverUlDef == null || serverUlSet == null) return null;

        // Find CPU_PCT and user level definition indices in the server's metric set
        int cpuIdx = serverUlDef.findDefinitionIndex(PredefinedMetricDefinition.CPU_PCT);
        int serverUserLevelIdx = serverUlDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);

        // Both CPU and the user-level column must exist in that set, otherwise there is nothing to
        // correlate and null is returned.
        if (cpuIdx < 0 || serverUserLevelIdx < 0) return null;

        // Build CPU percent by user level for quick lookup
        Map<Integer, Double> cpuByUsers = new LinkedHashMap<>();
        // Keyed by user count; if two samples report the same level, the later one overwrites the
        // earlier.
        for (ISample sample : serverUlSet.getSampleList()) {
            Object ulObj = sample.getMetric(serverUserLevelIdx);
            int users;
            if (ulObj instanceof UserLevel) {
                // A UserLevel is reduced to its integer value, so fractional levels are truncated
                // before matching.
                users = ((UserLevel) ulObj).getValue().intValue();
            } else if (ulObj instanceof Number) {
                users = ((Number) ulObj).intValue();
            } else {
                continue;
            }
            Object cpuObj = sample.getMetric(cpuIdx);
            // A non-numeric CPU cell is recorded as 0 rather than skipped, so that level still
            // takes part in the analysis.
            double cpuPct = (cpuObj instanceof Number) ? ((Number) cpuObj).doubleValue() : 0;
            cpuByUsers.put(users, cpuPct);
        }

        // At least two distinct user levels with CPU are needed, because a single point cannot
        // show a trend.
        if (cpuByUsers.size() < 2) return null;

        // Get response time data from the test result's summary metric set
        MetricSetDefinition summaryDef = analysis.getResult().getDefinition().getTestSummaryDefinition();
        // The summary set is looked up by the set id of the test summary definition, then
        // re-bucketed by the analysis user levels below.
        IMetricSet summarySet = analysis.getResult().getMetricSetMap().getSet(summaryDef.getSetId());
        List<UserLevel> userLevels = analysis.getAnalysisUserLevels();
        if (userLevels == null || userLevels.isEmpty()) return null;

        // A fresh definition with id 0 based on the summary definition; the column indices below
        // are read from this same definition after the merged set is created.
        MetricSetDefinition ulDef = new MetricSetDefinition(0, summaryDef);
        UserLevelMergedMetricSetFactory factory = new UserLevelMergedMetricSetFactory(userLevels);
        IMetricSet ulSet = factory.createMergedMetricSet(ulDef, summarySet, analysis.getResult());

        int avgDurIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR);
        // Prefers page duration and falls back to generic average duration when the page metric is
        // absent.
        if (avgDurIdx < 0) avgDurIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
        int failureRateIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE);
        int hitsPerSecIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.HITS_SEC);
        int rtUserLevelIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);

        // Duration and user level are required; failure rate and hits/sec are optional and default
        // to 0 when their columns are missing.
        if (avgDurIdx < 0 || rtUserLevelIdx < 0) return null;

        // For each user level where we have CPU data, find the matching response time
        // and build a combined data point
        List<CpuBottleneckAnalyzer.UserLevelData> levels = new ArrayList<>();
        for (ISample sample : ulSet.getSampleList()) {
            Object ulObj = sample.getMetric(rtUserLevelIdx);
            int users;
            if (ulObj instanceof UserLevel) {
                users = ((UserLevel) ulObj).getValue().intValue();
            } else if (ulObj instanceof Number) {
                users = ((Number) ulObj).intValue();
            } else {
                continue;
            }

            Double cpuPct = cpuByUsers.get(users);
            // Only user levels that appear in both the CPU map and the merged summary produce a
            // data point.
            if (cpuPct == null) continue;

            // Average duration is in milliseconds; convert to seconds
            Object durObj = sample.getMetric(avgDurIdx);
            // longValue drops the fractional milliseconds first; for example 1234.7 ms becomes
            // 1234 and then 1.234 s. A non-numeric cell gives 0.
            double rtSeconds = (durObj instanceof Number) ? ((Number) durObj).longValue() / 1000.0 : 0;

            // Failure rate is a fraction; convert to percent
            double errorRate = 0;
            if (failureRateIdx >= 0) {
                Object rateObj = sample.getMetric(failureRateIdx);
                if (rateObj instanceof Number) {
                    // Example: a failure rate of 0.025 becomes 2.5 percent.
                    errorRate = ((Number) rateObj).doubleValue() * 100.0;
                }
            }

            double throughput = 0;
            if (hitsPerSecIdx >= 0) {
                Object hpsObj = sample.getMetric(hitsPerSecIdx);
                if (hpsObj instanceof Number) {
                    throughput = ((Number) hpsObj).doubleValue();
                }
            }

            levels.add(new CpuBottleneckAnalyzer.UserLevelData(
                    users, cpuPct, rtSeconds, errorRate, throughput));
        }

        // Rechecked after matching, since shared levels can be fewer than the CPU levels found
        // earlier.
        if (levels.size() < 2) return null;

        // The list is passed in the merged set's sample order, together with the user count, CPU,
        // response time, error rate and throughput for each level.
        CpuBottleneckAnalyzer.CpuAnalysis cpuResult = CpuBottleneckAnalyzer.analyze(levels);

        // Build JSON response
        JSONObject cpuJson = new JSONObject();
        // The diagnosis enum is emitted by its constant name; percentages are rounded, while the
        // user-count fields are passed through as the analyzer returned them.
        cpuJson.put("diagnosis", cpuResult.diagnosis.name());
        cpuJson.put("reason", cpuResult.reason);
        cpuJson.put("cpuCeilingPercent", roundTwoDecimals(cpuResult.cpuCeilingPercent));
        cpuJson.put("cpuPlateauAtUsers", cpuResult.cpuPlateauAtUsers);
        cpuJson.put("rtKneeAtUsers", cpuResult.rtKneeAtUsers);
        cpuJson.put("overloadAtUsers", cpuResult.overloadAtUsers);
        cpuJson.put("cpuHeadroomPercent", roundTwoDecimals(cpuResult.cpuHeadroomPercent));

        return cpuJson;
    }
}
