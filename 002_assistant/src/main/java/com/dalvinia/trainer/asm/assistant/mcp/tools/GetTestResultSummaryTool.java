/*
 * Builds a flat JSON summary of the load test result given by the provider. The summary holds the
 * name, start and stop times and duration, the completion flag, user and hit metrics, monitored
 * server names, load profile settings and error counts. execute first checks that a result is
 * available and returns an error object, rather than throwing, when there is none. It then fills
 * the fields in order, reading metrics through a LoadtestAnalysisFacade built on that result. If
 * the facade throws IndexOutOfBoundsException, the metrics fall back to zero values, so the
 * response has the same metric keys either way.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool to get high-level summary of a load test result.
 */
public class GetTestResultSummaryTool implements McpTool {

    /**
     * May be null; execute treats a null provider the same as having no active result.
     */
    private final ActiveLoadTestResultProvider resultProvider;

    public GetTestResultSummaryTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    @Override
    public String getName() {
        return "get_test_result_summary";
    }

    @Override
    public String getDescription() {
        return "Get high-level summary of a load test result including max users, total hits, error rate, " +
               "duration, and server monitoring info. Use this first to understand the scope and overall " +
               "performance of the test.";
    }

    @Override
    public JSONObject getInputSchema() {
        // An object schema with no properties and no required fields, so callers send an empty
        // argument object; execute never reads args.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            schema.put("properties", new JSONObject());
            schema.put("required", new JSONArray());
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            LoadtestResult testResult = resultProvider != null ? resultProvider.getActiveLoadTestResult() : null;

            // A missing result is reported as a normal JSON reply with error and message keys, not
            // as an exception, so the caller can show the message.
            if (testResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No test result loaded");
                error.put("message", "Please open a load test result (.wpt file) before using this tool");
                return error;
            }

            JSONObject result = new JSONObject();

            // Basic test info
            result.put("testName", testResult.getName());

            // Duration
            long startTime = testResult.getStartTime();
            long stopTime = testResult.getStopTime();
            long duration = testResult.getDuration();

            // A reported duration of zero is derived from the timestamps when stop is after start;
            // e.g. start 1,000,000 and stop 1,125,000 gives 125,000 ms, formatted as "2:05".
            // Otherwise the reported value is kept as is.
            if (duration == 0 && stopTime > startTime) {
                duration = stopTime - startTime;
            }

            result.put("startTime", startTime);
            result.put("stopTime", stopTime);
            result.put("duration", duration);
            result.put("durationFormatted", formatDuration(duration));

            // Format timestamps as readable strings
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Timestamps of zero or below count as unset, so their formatted keys are left out;
            // formatting uses the JVM's default time zone.
            if (startTime > 0) {
                result.put("startTimeFormatted", dateFormat.format(new Date(startTime)));
            }
            if (stopTime > 0) {
                result.put("stopTimeFormatted", dateFormat.format(new Date(stopTime)));
            }

            result.put("isComplete", testResult.isComplete());

            // Get metrics from LoadtestAnalysisFacade
            try {
                // The facade is built inside this try so that an IndexOutOfBoundsException from
                // its constructor or from any metric call lands in the fallback below.
                LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(testResult);

                // Max users
                int maxUsers = analysis.getMaxUsersValue();
                result.put("maxUsers", maxUsers);

                // Total hits and failures - parse formatted strings with commas
                String totalHitsStr = analysis.getTotalHits();
                String totalFailuresStr = analysis.getTotalFailures();

                // Strips commas before parsing, so "6,059" becomes 6059; null, blank or unparsable
                // text counts as 0.
                long totalHits = parseNumeric(totalHitsStr, 0L);
                long totalFailures = parseNumeric(totalFailuresStr, 0L);

                result.put("totalHits", totalHits);
                result.put("totalFailures", totalFailures);

                // Calculate error rate
                double errorRate = totalHits > 0 ? (double) totalFailures / totalHits : 0.0;
                // The rate is a fraction of hits, e.g. 12 failures in 6,059 hits gives about
                // 0.00198, shown as "0.20%"; with zero hits it is 0.0 instead of dividing by zero.
                result.put("errorRate", errorRate);
                result.put("errorRatePercent", String.format("%.2f%%", errorRate * 100));

                // Server monitoring info
                List<ServerAnalysisFacade> servers = analysis.getServers();
                if (servers != null && !servers.isEmpty()) {
                    JSONArray serversArray = new JSONArray();
                    for (ServerAnalysisFacade server : servers) {
                        serversArray.put(server.getName());
                    }
                    result.put("monitoredServers", serversArray);
                    result.put("serverCount", servers.size());
                } else {
                    result.put("monitoredServers", new JSONArray());
                    result.put("serverCount", 0);
                }
            } catch (IndexOutOfBoundsException e) {
                // Handle case where metric samples are not available yet
                result.put("maxUsers", 0);
                // put replaces existing keys, so any metrics written before the exception are
                // overwritten with zeros, and metricsNote marks that the fallback was used.
                result.put("totalHits", 0L);
                result.put("totalFailures", 0L);
                result.put("errorRate", 0.0);
                result.put("errorRatePercent", "0.00%");
                result.put("monitoredServers", new JSONArray());
                result.put("serverCount", 0);
                result.put("metricsNote", "No metric samples available");
            }

            // Load profile configuration if available
            if (testResult.getLoadProfile() != null) {
                // Added only when the result has a load profile; the key is left out entirely
                // otherwise.
                JSONObject configInfo = new JSONObject();
                configInfo.put("profileName", testResult.getLoadProfile().getName());
                configInfo.put("samplePeriodMs", testResult.getLoadProfile().getSamplePeriod());
                configInfo.put("numberOfTestCases", testResult.getLoadProfile().getNumberEntries());

                result.put("loadConfiguration", configInfo);
            }

            // Error summary
            List<com.aldelix.util.Error> errors = testResult.getErrors();
            // uniqueErrorTypes counts distinct non-null descriptions, while totalErrorCount counts
            // every entry; e.g. descriptions "timeout", "timeout", null give 1 and 3.
            if (errors != null && !errors.isEmpty()) {
                result.put("uniqueErrorTypes", countUniqueErrors(errors));
                result.put("totalErrorCount", errors.size());
            } else {
                result.put("uniqueErrorTypes", 0);
                result.put("totalErrorCount", 0);
            }

            return result;

        } catch (JSONException e) {
            // Only JSON building errors are wrapped here; any other exception from the provider or
            // the result passes through the declared throws clause.
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Format duration in milliseconds as human-readable string.
     */
    private String formatDuration(long durationMs) {
        // Integer division drops leftover milliseconds; e.g. 3,725,000 ms gives 3725 s, 62 min and
        // 1 h, then remainders give "1:02:05". With under an hour the hours part is left out, e.g.
        // 125,000 ms gives "2:05".
        long seconds = durationMs / 1000;
        long minutes = seconds / 60;
        long hours = minutes / 60;

        seconds = seconds % 60;
        minutes = minutes % 60;

        if (hours > 0) {
            return String.format("%d:%02d:%02d", hours, minutes, seconds);
        } else {
            return String.format("%d:%02d", minutes, seconds);
        }
    }

    /**
     * Parse numeric string that may contain comma separators (e.g., "6,059" -> 6059).
     */
    private long parseNumeric(String value, long defaultValue) {
        // Whitespace-only input is treated like null and returns the default without trying to
        // parse.
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }

        try {
            // Remove comma separators and parse
            String cleaned = value.replace(",", "").trim();
            return Long.parseLong(cleaned);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /**
     * Count unique error types.
     */
    private int countUniqueErrors(List<com.aldelix.util.Error> errors) {
        // Descriptions are compared by exact string equality; errors whose description is null are
        // not counted.
        Set<String> uniqueDescriptions = new HashSet<>();

        for (com.aldelix.util.Error error : errors) {
            if (error.getDescription() != null) {
                uniqueDescriptions.add(error.getDescription());
            }
        }

        return uniqueDescriptions.size();
    }
}
