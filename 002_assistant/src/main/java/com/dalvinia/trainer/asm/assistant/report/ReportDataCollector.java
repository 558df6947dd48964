/*
 * Builds a report data object by running seven named tools from a registry and copying fields from
 * each JSON response into it. collect() creates the object and calls one private collector per
 * report section in a fixed order. Each collector calls executeTool, which looks up the tool, runs
 * it with an empty argument object, logs the outcome and returns the raw response, or null when
 * the tool is absent or returns nothing. Sections share the one data object, so later sections
 * read or overwrite what earlier ones wrote, which makes the call order significant.
 */
package com.dalvinia.trainer.asm.assistant.report;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Populates a {@link ReportData} object by invoking McpTools from the
 * registry via their execute() method.
 *
 * A section whose tool is missing or returns no usable data is skipped, so the
 * report can still be generated with partial data.
 */
public class ReportDataCollector
{
    /**
     * Holds the tool registry; the constructor rejects null, so executeTool can dereference it
     * without a check.
     */
    private final McpToolRegistry _toolRegistry;

    public ReportDataCollector(McpToolRegistry toolRegistry)
    {
        // Rejecting null here makes a bad registry fail at construction rather than on the first
        // collect call.
        if (toolRegistry == null)
            throw new IllegalArgumentException("toolRegistry must not be null");
        _toolRegistry = toolRegistry;
    }

    /**
     * Collects all available data and returns a populated ReportData.
     */
    public ReportData collect() throws Exception
    {
        Debug.log.out("ReportDataCollector: Starting data collection. Registry has "
                + _toolRegistry.getToolCount() + " tools registered");
        ReportData data = new ReportData();

        // The order matters: the summary sets the total error count that the error fallback reads,
        // user-level metrics may overwrite max users and duration, and capacity fills in duration
        // only if it is still zero. Any exception thrown by a tool propagates and aborts the whole
        // collection.
        collectSummary(data);
        collectUserLevelMetrics(data);
        collectSlowestPages(data);
        collectSlowestTransactions(data);
        collectErrorSummary(data);
        collectServerMetrics(data);
        collectCapacity(data);

        // The list getters are null-checked because a skipped section never calls its setter.
        Debug.log.out("ReportDataCollector: Collection complete. "
                + "Summary: testName=" + data.getTestName()
                + " maxUsers=" + data.getMaxUsers()
                + " totalRequests=" + data.getTotalRequests()
                + " totalErrors=" + data.getTotalErrors()
                + " userLevels=" + (data.getUserLevelMetrics() != null ? data.getUserLevelMetrics().size() : 0)
                + " pages=" + (data.getSlowestPages() != null ? data.getSlowestPages().size() : 0)
                + " transactions=" + (data.getSlowestTransactions() != null ? data.getSlowestTransactions().size() : 0)
                + " servers=" + (data.hasServerMetrics() ? data.getServerMetrics().size() : 0));
        return data;
    }

    // =========================================================================
    // 1. get_test_result_summary
    // =========================================================================

    private void collectSummary(ReportData data) throws Exception
    {
        JSONObject result = executeTool("get_test_result_summary", new JSONObject());
        if (result == null) return;

        // Missing keys fall back to these defaults. A response carrying an "error" key is not
        // filtered out, so it ends up written as the default name and zeros.
        data.setTestName(result.optString("testName", "Load Test"));
        data.setMaxUsers(result.optInt("maxUsers", 0));
        data.setTotalRequests(result.optLong("totalHits", 0));
        data.setTotalErrors(result.optLong("totalFailures", 0));
        data.setErrorRate(result.optDouble("errorRate", 0.0));
        data.setTestDurationMs(result.optLong("duration", 0));
    }

    // =========================================================================
    // 2. get_load_test_metrics_by_user_level
    // =========================================================================

    private void collectUserLevelMetrics(ReportData data) throws Exception
    {
        JSONObject result = executeTool("get_load_test_metrics_by_user_level", new JSONObject());
        if (result == null) return;

        JSONArray levels = result.optJSONArray("userLevelMetrics");
        // Without the array the section is skipped, and the summary's max users and duration stay
        // as they are.
        if (levels == null) return;

        List<ReportData.UserLevelPoint> points = new ArrayList<>();
        int maxUsers = 0;

        for (int i = 0; i < levels.length(); i++)
        {
            JSONObject level = levels.getJSONObject(i);
            int users = level.optInt("userLevel", 0);
            // Converts units for the report: an average of 2500 ms becomes 2.5 s, and a failure
            // rate of 5 (a percentage) becomes 0.05.
            double avgDurationSec = level.optDouble("avgDurationMs", 0.0) / 1000.0;
            double errorRate = level.optDouble("failureRate", 0.0) / 100.0;

            // CPU is not in this response; use 0.
            double avgCpuPercent = 0.0;
            // CPU and status are fixed placeholders for every point, because this response has no
            // per-level data for them.
            String status = "UNKNOWN";

            points.add(new ReportData.UserLevelPoint(users, avgDurationSec, errorRate, avgCpuPercent, status));
            // Tracks the largest user level; for levels 10, 50 and 100 the result is 100.
            if (users > maxUsers) maxUsers = users;
        }

        data.setUserLevelMetrics(points);
        // Only a positive maximum replaces the summary's max users, so an empty array keeps the
        // summary value.
        if (maxUsers > 0) data.setMaxUsers(maxUsers);

        // Test duration reported by this tool, if present
        long testDurationMs = result.optLong("testDurationMs", 0);
        // A positive duration here overrides the one set by the summary.
        if (testDurationMs > 0)
            data.setTestDurationMs(testDurationMs);
    }

    // =========================================================================
    // 3. get_load_test_page_metrics
    // =========================================================================

    private void collectSlowestPages(ReportData data) throws Exception
    {
        JSONObject result = executeTool("get_load_test_page_metrics", new JSONObject());
        if (result == null) return;

        JSONArray pages = result.optJSONArray("pages");
        if (pages == null) return;

        List<ReportData.PageMetric> metrics = new ArrayList<>();

        for (int i = 0; i < pages.length(); i++)
        {
            JSONObject page = pages.getJSONObject(i);
            String pageName = page.optString("pageName", "");
            String testCaseName = page.optString("testcaseName", "");

            double avgDurationMs = page.optDouble("avgDurationMs", 0.0);
            double minDurationMs = page.optDouble("minDurationMs", 0.0);

            // The minimum duration serves as the baseline, the average as the duration under load
            double loadDurationSec = avgDurationMs / 1000.0;
            // With avg 3000 ms and min 1000 ms, load is 3.0 s, baseline 1.0 s and ratio 3.0. When
            // min is zero or missing, the baseline equals the load, so the ratio becomes 1.0.
            double baselineDurationSec = minDurationMs > 0 ? minDurationMs / 1000.0 : loadDurationSec;
            // Guards against dividing by zero when both durations are zero; that case reports a
            // ratio of 1.0.
            double degradationRatio = baselineDurationSec > 0 ? loadDurationSec / baselineDurationSec : 1.0;

            metrics.add(new ReportData.PageMetric(pageName, testCaseName,
                    baselineDurationSec, loadDurationSec, degradationRatio));
        }

        data.setSlowestPages(metrics);
    }

    // =========================================================================
    // 4. get_load_test_slowest_transactions
    // =========================================================================

    private void collectSlowestTransactions(ReportData data) throws Exception
    {
        JSONObject result = executeTool("get_load_test_slowest_transactions", new JSONObject());
        if (result == null) return;

        JSONArray txns = result.optJSONArray("transactions");
        if (txns == null) return;

        List<ReportData.TransactionMetric> metrics = new ArrayList<>();

        for (int i = 0; i < txns.length(); i++)
        {
            JSONObject txn = txns.getJSONObject(i);
            // These values are used as given, already in seconds. Any missing key becomes an empty
            // string or zero.
            metrics.add(new ReportData.TransactionMetric(
                    txn.optString("endpoint", ""),
                    txn.optDouble("baselineDurationSec", 0.0),
                    txn.optDouble("loadDurationSec", 0.0),
                    txn.optLong("completions", 0),
                    txn.optLong("totalBytes", 0)
            ));
        }

        data.setSlowestTransactions(metrics);
    }

    // =========================================================================
    // 5. get_load_test_errors, falling back to the total error count
    //    from get_test_result_summary.
    // =========================================================================

    private void collectErrorSummary(ReportData data) throws Exception
    {
        // Try the per-category tool first.
        // An {"error": ...} response is treated as unavailable.
        JSONObject errorDetails = executeTool("get_load_test_errors", new JSONObject());
        // A missing tool, a null result or an error response all skip straight to the fallback
        // below.
        if (errorDetails != null && !errorDetails.has("error"))
        {
            JSONArray errors = errorDetails.optJSONArray("errors");
            // An empty errors array also falls through to the fallback, rather than producing an
            // empty summary.
            if (errors != null && errors.length() > 0)
            {
                List<ReportData.ErrorCategory> categories = new ArrayList<>();
                for (int i = 0; i < errors.length(); i++)
                {
                    JSONObject err = errors.getJSONObject(i);
                    // The message comes from the first key present, in the order description,
                    // message, errorMessage; if none is present it is "Unknown error".
                    String message = err.optString("description",
                            err.optString("message",
                            err.optString("errorMessage", "Unknown error")));
                    // The count comes from "count", then from "occurrences". If neither key is
                    // present, each entry counts as one.
                    long count = err.optLong("count",
                            err.optLong("occurrences", 1));
                    categories.add(new ReportData.ErrorCategory(message, count));
                }
                data.setErrorSummary(categories);
                Debug.log.out("ReportDataCollector: Got " + categories.size()
                        + " error categories from get_load_test_errors");
                return;
            }
        }

        // Fallback: use the total error count from get_test_result_summary.
        long totalErrors = data.getTotalErrors();
        // Depends on collectSummary having run first. With zero errors the error summary is left
        // unset.
        if (totalErrors > 0)
        {
            List<ReportData.ErrorCategory> categories = new ArrayList<>();
            categories.add(new ReportData.ErrorCategory(
                    "Page failures detected during load test (detailed error breakdown requires live test data)",
                    totalErrors));
            data.setErrorSummary(categories);
            Debug.log.out("ReportDataCollector: Using facade-based error count fallback: " + totalErrors);
        }
    }

    // =========================================================================
    // 6. get_load_test_server_metrics
    // =========================================================================

    private void collectServerMetrics(ReportData data) throws Exception
    {
        JSONObject result = executeTool("get_load_test_server_metrics", new JSONObject());
        if (result == null) return;

        JSONArray servers = result.optJSONArray("servers");
        // Without a servers array the section is skipped, and hasServerMetrics reports on the
        // unset list.
        if (servers == null) return;

        List<ReportData.ServerMetric> metrics = new ArrayList<>();

        for (int i = 0; i < servers.length(); i++)
        {
            JSONObject server = servers.getJSONObject(i);
            // Each server entry is copied field by field, with zero or an empty name for any
            // missing key.
            metrics.add(new ReportData.ServerMetric(
                    server.optString("serverName", ""),
                    server.optDouble("avgCpuPercent", 0.0),
                    server.optDouble("peakCpuPercent", 0.0),
                    server.optDouble("avgMemoryPercent", 0.0),
                    server.optDouble("avgBandwidthMBps", 0.0)
            ));
        }

        data.setServerMetrics(metrics);
    }

    // =========================================================================
    // 7. get_estimated_capacity
    // =========================================================================

    private void collectCapacity(ReportData data) throws Exception
    {
        JSONObject result = executeTool("get_estimated_capacity", new JSONObject());
        if (result == null) return;

        // Prefers minCapacity, then maxCapacity, then 0. For example, a response with only
        // maxCapacity 400 yields 400.
        int estimatedCapacity = result.optInt("minCapacity", result.optInt("maxCapacity", 0));
        JSONObject interpretation = result.optJSONObject("interpretation");
        // The methodology text is the interpretation's summary, or an empty string when either the
        // object or the key is absent.
        String methodology = interpretation != null ? interpretation.optString("summary", "") : "";

        data.setCapacityAnalysis(new ReportData.CapacityResult(estimatedCapacity, methodology));

        // Test duration fallback: if no earlier section set it, use the value from this response
        if (data.getTestDurationMs() == 0)
        {
            // Reached only when neither the summary nor the user-level section produced a non-zero
            // duration.
            long testDurationMs = result.optLong("testDurationMs", 0);
            if (testDurationMs > 0)
                data.setTestDurationMs(testDurationMs);
        }
    }

    // =========================================================================
    // Helper
    // =========================================================================

    /**
     * Executes a named tool from the registry.
     *
     * @return the result JSONObject, or null if the tool is missing or returned null
     */
    private JSONObject executeTool(String toolName, JSONObject args) throws Exception
    {
        // The tool name must match the registry key exactly; an unknown name is treated the same
        // as a missing section.
        McpTool tool = _toolRegistry.getTool(toolName);
        if (tool == null)
        {
            Debug.log.out("ReportDataCollector: tool '" + toolName + "' not found in registry");
            return null;
        }
        // Exceptions from the tool are not caught here and reach collect's caller.
        JSONObject result = tool.execute(args);
        if (result == null)
        {
            Debug.log.out("ReportDataCollector: tool '" + toolName + "' returned null");
        }
        else if (result.has("error"))
        {
            // Error responses are only logged and still returned. Only collectErrorSummary checks
            // for the "error" key itself.
            Debug.log.out("ReportDataCollector: tool '" + toolName + "' returned error: " +
                    result.optString("error") + " \u2014 " + result.optString("message"));
        }
        else
        {
            // Log a truncated preview of the result for debugging
            String preview = result.toString();
            // Limits the logged preview to the first 200 characters, so large responses do not
            // flood the log.
            if (preview.length() > 200)
                preview = preview.substring(0, 200) + "...";
            Debug.log.out("ReportDataCollector: tool '" + toolName + "' OK: " + preview);
        }
        // Returns the response unchanged, including error responses, so each caller decides how to
        // treat it.
        return result;
    }
}
