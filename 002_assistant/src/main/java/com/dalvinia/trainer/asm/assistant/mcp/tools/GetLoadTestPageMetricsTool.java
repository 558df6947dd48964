/*
 * Returns per-page performance metrics for the active load test, each page enriched with a
 * comparison against baseline and capacity. execute wraps the result in a LoadtestAnalysisFacade
 * and hands the sort, filter and limit arguments to PageMetricsService. It then resolves an
 * analysis window from the same facade. computePageStats turns each returned page into a map of
 * duration per user level plus an error percentage, and has PageDegradationStatistics classify
 * them. toJson merges the pages and the stats by list position, so both lists must stay in the
 * same order, and appends the window description.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.webperformance.metrics.analysis.PageMetricsService;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.report.AnalysisWindowJson;
import com.dalvinia.trainer.asm.assistant.report.AnalysisWindowResolver;
import com.dalvinia.trainer.asm.assistant.report.PageDegradationStatistics;
import com.dalvinia.trainer.asm.assistant.report.StatusLabelClassifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool: Get Load Test Page Metrics
 * <p>
 * Returns per-page performance metrics for running or completed load tests.
 * Works with live tests using existing LoadtestAnalysisFacade logic.
 */
public class GetLoadTestPageMetricsTool implements McpTool {

    /**
     * May be null. execute then answers with the same error payload used when no test is open.
     */
    private final ActiveLoadTestResultProvider resultProvider;

    public GetLoadTestPageMetricsTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    @Override
    public String getName() {
        return "get_load_test_page_metrics";
    }

    @Override
    public String getDescription() {
        return "Get per-page performance metrics for a running or completed load test. Returns metrics for each page "
                + "including average/min/max duration, completions, failures, failure rate, and throughput. Use sortBy to "
                + "find slowest pages (avgDuration, maxDuration), highest failure rates (failureRate), or most active "
                + "pages (completions).";
    }

    /**
     * Describes the three optional arguments to the client. execute does not check incoming values
     * against this enum or the 1 to 100 range; it passes them on as given.
     */
    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            // sortBy parameter
            JSONObject sortByProp = new JSONObject();
            sortByProp.put("type", "string");
            sortByProp.put("description",
                    "Sort pages by this metric. Options: avgDuration (slowest by average), maxDuration (worst peak), failureRate (most failing), completions (most active)");
            JSONArray sortByEnum = new JSONArray();
            sortByEnum.put("avgDuration");
            sortByEnum.put("maxDuration");
            sortByEnum.put("failureRate");
            sortByEnum.put("completions");
            sortByProp.put("enum", sortByEnum);
            sortByProp.put("default", "avgDuration");
            properties.put("sortBy", sortByProp);

            // testcaseFilter parameter
            JSONObject testcaseFilterProp = new JSONObject();
            testcaseFilterProp.put("type", "string");
            testcaseFilterProp.put("description",
                    "Optional filter to only show pages from a specific testcase (case-insensitive substring match)");
            properties.put("testcaseFilter", testcaseFilterProp);

            // limit parameter
            JSONObject limitProp = new JSONObject();
            limitProp.put("type", "integer");
            limitProp.put("description", "Maximum number of pages to return (default 10)");
            limitProp.put("default", 10);
            limitProp.put("minimum", 1);
            limitProp.put("maximum", 100);
            properties.put("limit", limitProp);

            schema.put("properties", properties);
            schema.put("required", new JSONArray());

            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // The fallback values here match the schema defaults. An absent testcaseFilter is
            // passed on as null.
            String sortBy = args.optString("sortBy", "avgDuration");
            String testcaseFilter = args.optString("testcaseFilter", null);
            int limit = args.optInt("limit", 10);

            ActiveLoadTestResultProvider.LoadTestContext context = (resultProvider != null)
                    ? resultProvider.getActiveLoadTestContext()
                    : null;
            LoadtestResult testResult = (context != null) ? context.getResult() : null;
            boolean isRunning = (context != null) && context.isRunning();

            // Returned as a normal JSON result rather than thrown, matching the other load test
            // tools.
            if (testResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message",
                        "No load test is currently running and no load test result (.wpt file) is open in the editor");
                return error;
            }

            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(testResult);
            // The test duration is handed to the service together with the facade, which is built
            // once and shared with the window calculation below.
            long testDurationMs = testResult.getDuration();

            PageMetricsService service = new PageMetricsService();
            PageMetricsService.PageMetricsResult metricsResult = service.analyze(
                    analysis, testDurationMs, sortBy, testcaseFilter, limit);

            // Compute baseline/capacity statistics for each page
            AnalysisWindowResolver.AnalysisWindow window = AnalysisWindowResolver.compute(analysis, testResult);
            List<PageDegradationStatistics.PageStat> stats = computePageStats(metricsResult, window);

            return toJson(testResult.getName(), isRunning, metricsResult, window, stats);
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Enrich per-page metrics with a baseline/capacity comparison.
     * Converts PageMetricsService outputs into PageMetric inputs,
     * delegates to PageDegradationStatistics, and returns the
     * results as a List&lt;PageStat&gt; aligned with metricsResult.pages.
     */
    private List<PageDegradationStatistics.PageStat> computePageStats(
            PageMetricsService.PageMetricsResult metricsResult,
            AnalysisWindowResolver.AnalysisWindow window) {

        // Returns one PageStat per page in metricsResult.pages order. toJson relies on that order
        // to attach each stat to its page. When pages is null, an empty list is returned and no
        // page gets degradation fields.
        if (metricsResult.pages == null) {
            return Collections.emptyList();
        }

        List<PageDegradationStatistics.PageMetric> pageMetrics = new ArrayList<>(metricsResult.pages.size());
        for (PageMetricsService.PageMetricData data : metricsResult.pages) {
            // Keys are user levels. If a level appears twice, the later point overwrites the
            // earlier one.
            Map<Integer, Double> durationByLevel = new HashMap<>();
            if (data.userLevelData != null) {
                for (PageMetricsService.UserLevelDataPoint pt : data.userLevelData) {
                    durationByLevel.put(pt.userLevel, (double) pt.avgDurationMs);
                }
            }
            // Converts the failure fraction to a percentage with two decimals, using the same
            // rounding as toJson. For example, 0.12345 × 10000 = 1234.5, which rounds to 1235 and
            // gives 12.35.
            double errorPct = Math.round(data.failureRate * 10000.0) / 100.0;
            pageMetrics.add(new PageDegradationStatistics.PageMetric(
                    data.pageName, data.testcaseName, durationByLevel, errorPct));
        }

        // When capacity lies below the lowest tested level, no capacity level is passed, so the
        // statistics are computed without a capacity comparison.
        Integer capacityUsers = (window.capacityStatus == AnalysisWindowResolver.CapacityStatus.BELOW_LOWEST_TESTED)
                ? null
                : window.capacityCeilingUsers;

        // The classifier uses the default bands, so status labels do not depend on any input
        // argument.
        StatusLabelClassifier classifier = new StatusLabelClassifier(StatusLabelClassifier.Bands.defaults());
        return PageDegradationStatistics.computeFromInputs(
                pageMetrics, window.baselineLevelUsers, capacityUsers, classifier);
    }

    /**
     * Build the MCP result: top-level fields (testName, isRunning,
     * testDurationMs, sortedBy, totalPagesFound, pages) plus `analysisWindow`.
     * Each page entry holds its metrics and, when available, the page-level
     * keys baselineDurationMs, capacityDurationMs, degradationVsBaseline
     * and statusLabel.
     */
    private JSONObject toJson(String testName,
                              boolean isRunning,
                              PageMetricsService.PageMetricsResult metricsResult,
                              AnalysisWindowResolver.AnalysisWindow window,
                              List<PageDegradationStatistics.PageStat> stats) throws JSONException {
        // The millisecond durations are also written in seconds with two decimals by dividing by
        // 10, rounding and dividing by 100. For example, 1234 ms becomes 123.4, then 123, then
        // 1.23 s; 1235 ms becomes 123.5, then 124, then 1.24 s.
        JSONObject result = new JSONObject();
        result.put("testName", testName);
        result.put("isRunning", isRunning);
        result.put("testDurationMs", metricsResult.testDurationMs);
        result.put("sortedBy", metricsResult.sortedBy);
        result.put("totalPagesFound", metricsResult.totalPagesFound);

        JSONArray pagesArray = new JSONArray();
        if (metricsResult.pages != null) {
            for (int i = 0; i < metricsResult.pages.size(); i++) {
                PageMetricsService.PageMetricData data = metricsResult.pages.get(i);

                JSONObject pageJson = new JSONObject();
                pageJson.put("pageName", data.pageName);
                pageJson.put("testcaseName", data.testcaseName);
                pageJson.put("avgDurationMs", data.avgDurationMs);
                pageJson.put("avgDurationSec", Math.round(data.avgDurationMs / 10.0) / 100.0);
                pageJson.put("minDurationMs", data.minDurationMs);
                pageJson.put("minDurationSec", Math.round(data.minDurationMs / 10.0) / 100.0);
                pageJson.put("maxDurationMs", data.maxDurationMs);
                pageJson.put("maxDurationSec", Math.round(data.maxDurationMs / 10.0) / 100.0);
                pageJson.put("completions", data.completions);
                pageJson.put("failures", data.failures);
                pageJson.put("failureRate", Math.round(data.failureRate * 10000.0) / 100.0); // percentage
                pageJson.put("throughputPerMin", data.throughputPerMin);

                // Include user level data if available (for trend analysis)
                List<PageMetricsService.UserLevelDataPoint> userLevelData = data.userLevelData;
                // The userLevelData key is left out entirely when there are no points, rather than
                // written as an empty array.
                if (userLevelData != null && !userLevelData.isEmpty()) {
                    JSONArray ulArray = new JSONArray();
                    for (PageMetricsService.UserLevelDataPoint pt : userLevelData) {
                        JSONObject ptJson = new JSONObject();
                        ptJson.put("userLevel", pt.userLevel);
                        ptJson.put("avgDurationMs", pt.avgDurationMs);
                        ptJson.put("avgDurationSec", Math.round(pt.avgDurationMs / 10.0) / 100.0);
                        ulArray.put(ptJson);
                    }
                    pageJson.put("userLevelData", ulArray);
                }

                // Append page-level degradation fields
                if (i < stats.size()) {
                    PageDegradationStatistics.PageStat stat = stats.get(i);
                    // JSONObject.NULL keeps each key present with an explicit null. In org.json,
                    // putting a plain null removes the key instead.
                    pageJson.put("baselineDurationMs",
                            (stat.baselineDurationMs == null) ? JSONObject.NULL : stat.baselineDurationMs);
                    pageJson.put("capacityDurationMs",
                            (stat.capacityDurationMs == null) ? JSONObject.NULL : stat.capacityDurationMs);
                    pageJson.put("degradationVsBaseline",
                            (stat.degradationVsBaseline == null) ? JSONObject.NULL
                                    : (Math.round(stat.degradationVsBaseline * 100.0) / 100.0));
                    // The label is written as its enum constant name.
                    pageJson.put("statusLabel", stat.statusLabel.name());
                }

                pagesArray.put(pageJson);
            }
        }
        result.put("pages", pagesArray);
        // The window description is added even when the pages array is empty.
        result.put("analysisWindow", AnalysisWindowJson.build(window));

        return result;
    }
}
