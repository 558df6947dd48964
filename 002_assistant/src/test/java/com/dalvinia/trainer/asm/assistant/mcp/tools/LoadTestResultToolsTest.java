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

        call(registry, "select_load_test_result", "name", "Healthy");
        assertEquals(0, call(registry, "get_load_test_errors").getInt("totalErrors"));
    }
}
