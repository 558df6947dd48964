package com.dalvinia.trainer.asm.assistant.mcp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;

/**
 * The tools that read a load-test result, through {@code tools/call}, on the results of
 * {@link LoadTestResultFixture}.
 */
class LoadTestResultToolsTest {

    static McpToolRegistry registry(ActiveLoadTestResultProvider provider) {
        McpToolRegistry registry = new McpToolRegistry();
        registry.registerTool(new ListLoadTestResultsTool(provider));
        registry.registerTool(new SelectLoadTestResultTool(provider));
        registry.registerTool(new GetTestResultSummaryTool(provider));
        registry.registerTool(new GetTestResultMetricsTool(provider));
        registry.registerTool(new GetLoadTestTimeSeriesDataTool(provider));
        registry.registerTool(new GetTestStructureTool(provider));
        registry.registerTool(new GetLoadTestErrorsTool(provider));
        registry.registerTool(new GetLoadTestErrorTimelineTool(provider));
        registry.registerTool(new GetErrorsByStatusTool(provider));
        registry.registerTool(new GetEstimatedCapacityTool(provider));
        registry.registerTool(new GetLoadTestMetricsByUserLevelTool(provider));
        registry.registerTool(new GetDegradationPointsTool(provider));
        registry.registerTool(new GetLoadTestPageMetricsTool(provider));
        registry.registerTool(new GetLoadTestSlowestTransactionsTool(provider));
        registry.registerTool(new GetLoadTestHttpTransactionsTool(provider));
        registry.registerTool(new GetLoadTestPageTrendTool(provider));
        registry.registerTool(new GetCumulativeImpactTool(provider));
        registry.registerTool(new GetPageAnalysisTool(provider));
        registry.registerTool(new GetLoadTestStatusTool(provider));
        registry.registerTool(new GetLoadTestErrorDetailsTool(provider));
        registry.registerTool(new GetLoadTestMetricsTool(provider));
        return registry;
    }

    static JSONObject call(McpToolRegistry registry, String tool, String... args) {
        JSONObject json = new JSONObject();
        for (int i = 0; i < args.length; i += 2) {
            json.put(args[i], args[i + 1]);
        }
        return ToolTestFixture.call(registry, tool, json);
    }

    @Test
    void resultsAreListedAndSelected(@TempDir Path folder) throws Exception {
        LoadTestResultFixture fixture = new LoadTestResultFixture(new ToolTestFixture(folder));
        McpToolRegistry registry = registry(fixture.provider);

        JSONObject unknown = call(registry, "select_load_test_result", "name", "Nightly");
        assertTrue(unknown.getString("error").contains("Available: [Healthy, Breaking]"), unknown.toString());
        assertEquals("No test result loaded", call(registry, "get_test_result_summary").getString("error"));

        assertEquals("Breaking", call(registry, "select_load_test_result", "name", "Breaking").getJSONObject("active").getString("name"));
        JSONArray results = call(registry, "list_load_test_results").getJSONArray("results");
        assertEquals(2, results.length());
        assertFalse(results.getJSONObject(0).getBoolean("isSelected"));
        assertTrue(results.getJSONObject(1).getBoolean("isSelected"));
        assertEquals(60000L, results.getJSONObject(1).getLong("durationMs"));
    }

    @Test
    void summaryMetricsAndTimeSeriesMatchTheSamples(@TempDir Path folder) throws Exception {
        LoadTestResultFixture fixture = new LoadTestResultFixture(new ToolTestFixture(folder));
        McpToolRegistry registry = registry(fixture.provider);
        call(registry, "select_load_test_result", "name", "Breaking");

        // 3 samples each at 5, 10, 15, 20 users; per user a Login (2 hits) and an Account (1 hit) page
        JSONObject summary = call(registry, "get_test_result_summary");
        assertEquals(20, summary.getInt("maxUsers"));
        assertEquals(3 * (5 + 10 + 12 + 10) * 3 + 3 * (3 + 10) * 2, summary.getLong("totalHits"));
        assertEquals(3 * (3 + 10), summary.getLong("totalFailures"));
        assertEquals(39, summary.getInt("totalErrorCount"));
        assertEquals(1, summary.getInt("uniqueErrorTypes"));
        JSONObject status = call(registry, "get_load_test_status");
        assertEquals("COMPLETE", status.getString("phase"));
        assertEquals(20, status.getInt("peakUsers"));
        assertEquals(12, status.getInt("sampleCount"));

        JSONObject values = call(registry, "get_test_result_metrics", "metricCategory", "summary")
            .getJSONObject("metrics").getJSONObject("values");
        assertEquals(9000.0, values.getDouble("maxResponseTimeMs"));
        assertEquals(280.0, values.getDouble("minResponseTimeMs"));

        JSONArray series = call(registry, "get_load_test_time_series").getJSONArray("timeSeries");
        assertEquals(12, series.length());
        JSONObject first = series.getJSONObject(0);
        assertEquals(5000L, first.getLong("elapsedMs"));
        assertEquals(5, first.getInt("concurrentUsers"));
        assertEquals((280 + 300 + 320 + 280 + 300 + 500 * 5) / 10, first.getLong("avgDurationMs"));
        assertEquals(0, first.getLong("errorCount"));
        assertEquals(3, series.getJSONObject(6).getLong("errorCount"));
        assertEquals(10, series.getJSONObject(11).getLong("errorCount"));

        JSONObject structure = call(registry, "get_test_structure").getJSONArray("testCases").getJSONObject(0);
        JSONArray pages = structure.getJSONArray("pages");
        assertEquals("Login", pages.getJSONObject(0).getString("pageName"));
        assertEquals(2, pages.getJSONObject(0).getJSONArray("transactions").length());
        assertEquals(3 * (5 + 10 + 12 + 10), pages.getJSONObject(1).getLong("completions"));
    }

    @Test
    void errorsAreGroupedByDescriptionAndTransaction(@TempDir Path folder) throws Exception {
        LoadTestResultFixture fixture = new LoadTestResultFixture(new ToolTestFixture(folder));
        McpToolRegistry registry = registry(fixture.provider);
        call(registry, "select_load_test_result", "name", "Breaking");

        JSONObject errors = call(registry, "get_load_test_errors");
        assertEquals(39, errors.getInt("totalErrors"), errors.toString());
        JSONObject error = errors.getJSONArray("errors").getJSONObject(0);
        assertTrue(error.getString("description").contains("500"), error.toString());
        assertEquals(39, error.getInt("count"));

        // 9 errors in the 15-user period (30-45 s), 30 in the 20-user one
        JSONObject timeline = ToolTestFixture.call(registry, "get_load_test_error_timeline", new JSONObject().put("bucketSizeMs", 15000));
        JSONArray buckets = timeline.getJSONArray("timeline");
        assertEquals(0, buckets.getJSONObject(1).getInt("errorCount"));
        assertEquals(9, buckets.getJSONObject(2).getInt("errorCount"));
        assertEquals(15, buckets.getJSONObject(2).getInt("activeUsers"));
        assertEquals(30, buckets.getJSONObject(3).getInt("errorCount"));
        assertEquals(15, timeline.getJSONObject("correlation").getInt("usersAtErrorStart"));
        assertEquals("LOAD_RELATED", timeline.getJSONObject("correlation").getString("pattern"));

        JSONObject details = ToolTestFixture.call(registry, "get_load_test_error_details", new JSONObject().put("errorIndex", 0));
        assertEquals(500, details.getJSONObject("actualResponse").getInt("statusCode"), details.toString());
        assertEquals("POST", details.getJSONObject("actualRequest").getString("method"));
        assertEquals("Account", details.getJSONObject("comparisonToRecorded").getString("pageName"));

        JSONObject byStatus = ToolTestFixture.call(registry, "get_errors_by_status", new JSONObject().put("statusCode", 500).put("limit", 2));
        assertEquals(39, byStatus.getInt("totalMatching"));
        assertEquals(2, byStatus.getJSONArray("errors").length());
        assertEquals(500, byStatus.getJSONArray("statusCodeSummary").getJSONObject(0).getInt("statusCode"));
        assertEquals(0, ToolTestFixture.call(registry, "get_errors_by_status", new JSONObject().put("statusCode", 404)).getInt("totalMatching"));

        call(registry, "select_load_test_result", "name", "Healthy");
        assertEquals(0, call(registry, "get_load_test_errors").getInt("totalErrors"));
        assertEquals("NO_ERRORS", call(registry, "get_load_test_error_timeline").getJSONObject("correlation").getString("pattern"));
    }

    @Test
    void capacityToolsFindTheLevelWhereItBreaks(@TempDir Path folder) throws Exception {
        LoadTestResultFixture fixture = new LoadTestResultFixture(new ToolTestFixture(folder));
        McpToolRegistry registry = registry(fixture.provider);
        call(registry, "select_load_test_result", "name", "Breaking");

        JSONObject capacity = call(registry, "get_estimated_capacity");
        assertEquals(10, capacity.getInt("maxCapacity"), capacity.toString());
        assertEquals(15, capacity.getInt("exceededCapacity"));
        assertEquals(15, capacity.getJSONObject("analysisWindow").getInt("firstFailingLevelUsers"));

        JSONObject levels = call(registry, "get_load_test_metrics_by_user_level");
        JSONArray metrics = levels.getJSONArray("userLevelMetrics");
        assertEquals(4, metrics.length());
        assertEquals("OK", metrics.getJSONObject(1).getString("statusLabel"));
        assertEquals("CRITICAL", metrics.getJSONObject(2).getString("statusLabel"));
        assertEquals(10.0, metrics.getJSONObject(2).getDouble("failureRate"));
        assertEquals("SEVERE_DEGRADATION", levels.getJSONObject("trendAnalysis").getString("scalingPattern"));

        JSONObject first = call(registry, "get_degradation_points").getJSONArray("degradationPoints").getJSONObject(0);
        assertEquals("RESPONSE_TIME_JUMP", first.getString("type"));
        assertEquals("CRITICAL", first.getString("severity"));
        assertEquals(10, first.getInt("fromUserLevel"));
        assertEquals(15, first.getInt("toUserLevel"));

        call(registry, "select_load_test_result", "name", "Healthy");
        assertEquals("EXCEEDED_MAX_TESTED", call(registry, "get_estimated_capacity").getJSONObject("analysisWindow").getString("capacityStatus"));
        assertEquals(0, call(registry, "get_degradation_points").getJSONArray("degradationPoints").length());
    }

    @Test
    void pageAndTransactionToolsRankTheSlowPages(@TempDir Path folder) throws Exception {
        LoadTestResultFixture fixture = new LoadTestResultFixture(new ToolTestFixture(folder));
        McpToolRegistry registry = registry(fixture.provider);
        call(registry, "select_load_test_result", "name", "Breaking");

        JSONObject account = call(registry, "get_load_test_page_metrics").getJSONArray("pages").getJSONObject(0);
        assertEquals("Account", account.getString("pageName"));
        assertEquals(9000, account.getLong("maxDurationMs"));
        assertEquals(3 * (5 + 10 + 12 + 10), account.getLong("completions"));
        assertEquals(39, account.getLong("failures"));
        assertEquals("CRITICAL", account.getString("statusLabel"));
        assertEquals("OK", call(registry, "get_load_test_page_metrics").getJSONArray("pages").getJSONObject(1).getString("statusLabel"));

        assertEquals("Account", call(registry, "get_load_test_slowest_transactions").getJSONArray("transactions").getJSONObject(0).getString("endpoint"));
        assertTrue(call(registry, "get_load_test_http_transactions").getJSONArray("transactions").getJSONObject(0).getString("url").endsWith("/app/account"));
        JSONObject trend = call(registry, "get_load_test_page_trend").getJSONArray("pageTrends").getJSONObject(0);
        assertEquals("Account", trend.getString("pageName"));
        assertEquals(18.0, trend.getDouble("degradationFactor"));
        JSONObject impact = call(registry, "get_cumulative_impact").getJSONArray("pages").getJSONObject(0);
        assertEquals("Account", impact.getString("pageName"));
        assertEquals(1, impact.getInt("rank"));

        JSONObject page = call(registry, "get_page_analysis", "testcase", "login", "pageName", "account");
        assertEquals(4, page.getJSONArray("userLevelMetrics").length());
        assertEquals(4000, page.getJSONArray("userLevelMetrics").getJSONObject(2).getLong("avgDurationMs"));
        assertEquals("Page not found", call(registry, "get_page_analysis", "testcase", "login", "pageName", "Checkout").getString("error"));
    }
}
