/*
 * Answers the get_load_test_slowest_transactions call by ranking the pages of the active load test
 * result. execute reads sortBy and limit, gets the result from the provider and runs
 * PageMetricsService over the whole test duration. It then resolves the analysis window, and
 * computePageStats turns each page's per-user-level durations into a PageStat using that window's
 * baseline level and capacity ceiling. Pages and stats are paired by list position into PageRow
 * objects, sorted in descending order by the comparator getComparator picks, cut to limit, and
 * written out by toJson next to the window JSON. The only state kept between calls is the provider
 * reference.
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
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool that returns slowest transactions from the load test.
 * 
 * Method Signatures:
 * - public GetLoadTestSlowestTransactionsTool(ActiveLoadTestResultProvider resultProvider)
 * - public String getName(), getDescription(), JSONObject getInputSchema(), JSONObject execute(args)
 */
public class GetLoadTestSlowestTransactionsTool implements McpTool {

    /**
     * May be null; execute then answers the same way as when no test is available.
     */
    private final ActiveLoadTestResultProvider resultProvider;
    public GetLoadTestSlowestTransactionsTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    public String getName() {
        return "get_load_test_slowest_transactions";
    }

    /**
     * Read by the client when it chooses a tool; the sortBy values it names are the ones
     * getComparator matches.
     */
    public String getDescription() {
        return "Get SLOWEST PAGES with baseline vs capacity duration comparison. "
             + "Each page represents a user-visible workflow step containing multiple HTTP transactions. "
             + "Use this for Page Performance Analysis (Section 9). "
             + "For individual HTTP endpoint analysis (Section 8), use get_load_test_http_transactions instead. "
             + "Compares baseline duration (analysis-window baseline level) against "
             + "capacity-level duration (the resolved capacity ceiling). "
             + "Use sortBy to sort by loadDuration, degradation, or completions.";
    }

    /**
     * Advertises the same defaults and bounds that execute applies (sortBy loadDuration, limit 20
     * within 1..100), with no required property; a JSONException is rethrown unchecked.
     */
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject sortByProp = new JSONObject();
            sortByProp.put("type", "string");
            sortByProp.put("description", "Sort transactions by this metric. Options: loadDuration (slowest under load), degradation (most degraded vs baseline), completions (most active)");
            JSONArray sortByEnum = new JSONArray();
            sortByEnum.put("loadDuration");
            sortByEnum.put("degradation");
            sortByEnum.put("completions");
            sortByProp.put("enum", sortByEnum);
            sortByProp.put("default", "loadDuration");
            properties.put("sortBy", sortByProp);

            JSONObject limitProp = new JSONObject();
            limitProp.put("type", "integer");
            limitProp.put("description", "Maximum number of transactions to return");
            limitProp.put("default", 20);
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

    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // Missing arguments take the defaults, and limit is clamped rather than rejected, so 0
            // becomes 1 and 500 becomes 100; an unrecognised sortBy is not rejected either and
            // falls through to the loadDuration ordering.
            String sortBy = args.optString("sortBy", "loadDuration");
            int limit = args.optInt("limit", 20);
            if (limit < 1) limit = 1;
            if (limit > 100) limit = 100;
            
            // Get test result
            ActiveLoadTestResultProvider.LoadTestContext context = 
                resultProvider != null ? resultProvider.getActiveLoadTestContext() : null;
            LoadtestResult testResult = (context != null) ? context.getResult() : null;
            
            // The error is returned as a normal result rather than thrown, and it carries no
            // analysisWindow.
            if (testResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
                return error;
            }
            
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(testResult);
            PageMetricsService service = new PageMetricsService();
            PageMetricsService.PageMetricsResult metricsResult = service.analyze(
                analysis, testResult.getDuration(), "avgDuration", null, Integer.MAX_VALUE);
            
            // The window's baseline level and capacity ceiling feed computePageStats, and the same
            // window is echoed back in the response.
            AnalysisWindowResolver.AnalysisWindow window =
                    AnalysisWindowResolver.compute(analysis, testResult);
            List<PageDegradationStatistics.PageStat> stats = computePageStats(metricsResult, window);
            
            // Build combined list (preserve index correspondence between pages and stats)
            List<PageRow> rows = new ArrayList<>();
            // A null page list yields an empty transactions array, while analysisWindow is still
            // included.
            List<PageMetricsService.PageMetricData> pages =
                    metricsResult.pages != null ? metricsResult.pages : new ArrayList<PageMetricsService.PageMetricData>();
            for (int i = 0; i < pages.size(); i++) {
                PageRow row = new PageRow();
                row.data = pages.get(i);
                // Pairing is by position and assumes the stats come back in page order; a page
                // past the end of the stats list gets a null stat, and toJson and the comparators
                // then fall back to the page's avgDurationMs.
                row.stat = (i < stats.size()) ? stats.get(i) : null;
                rows.add(row);
            }
            
            // Sort per request
            Collections.sort(rows, getComparator(sortBy));
            // Truncation happens after sorting, so the kept rows are the top limit rows by the
            // chosen key.
            if (rows.size() > limit) {
                rows = new ArrayList<PageRow>(rows.subList(0, limit));
            }
            
            JSONObject result = new JSONObject();
            JSONArray transactionsArray = new JSONArray();
            
            for (PageRow row : rows) {
                transactionsArray.put(toJson(row));
            }
            
            result.put("transactions", transactionsArray);
            result.put("analysisWindow", AnalysisWindowJson.build(window));
            
            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    // Durations fall back to the page's average duration when no stat value is available.
    private JSONObject toJson(PageRow row) throws JSONException {
        PageMetricsService.PageMetricData data = row.data;
        PageDegradationStatistics.PageStat stat = row.stat;

        // Math.round(ms / 10.0) / 100.0 turns milliseconds into seconds with two decimals, for
        // example 1234 ms gives round(123.4) = 123, which is 1.23 s, and 1235 ms gives
        // round(123.5) = 124, which is 1.24 s.
        double baselineMs = (stat != null && stat.baselineDurationMs != null) ? stat.baselineDurationMs : data.avgDurationMs;
        // This uses the same fallback as the loadDuration comparator, so the displayed
        // loadDurationSec matches the value the rows were sorted by.
        double loadMs = (stat != null && stat.capacityDurationMs != null) ? stat.capacityDurationMs : data.avgDurationMs;

        JSONObject tx = new JSONObject();
        tx.put("endpoint", data.pageName);
        tx.put("baselineDurationSec", Math.round(baselineMs / 10.0) / 100.0);
        tx.put("loadDurationSec", Math.round(loadMs / 10.0) / 100.0);
        tx.put("completions", data.completions);
        // Always 0; no byte count is computed here.
        tx.put("totalBytes", 0);

        // These keys appear only when a stat exists, and null members are written as JSON null so
        // the key is still present; degradation is rounded to two decimals, so 1.2345 becomes
        // round(123.45) = 123, which is 1.23.
        if (stat != null) {
            tx.put("baselineDurationMs", stat.baselineDurationMs == null ? JSONObject.NULL : stat.baselineDurationMs);
            tx.put("capacityDurationMs", stat.capacityDurationMs == null ? JSONObject.NULL : stat.capacityDurationMs);
            tx.put("degradationVsBaseline",
                stat.degradationVsBaseline == null ? JSONObject.NULL
                    : Math.round(stat.degradationVsBaseline * 100.0) / 100.0);
            tx.put("statusLabel", stat.statusLabel == null ? JSONObject.NULL : stat.statusLabel.name());
        }
        return tx;
    }

    /**
     * Computes per-page statistics (baseline vs capacity duration, degradation, status label)
     * via {@link PageDegradationStatistics#computeFromInputs}, using the analysis window's
     * baseline level and resolved capacity ceiling.
     */
    private List<PageDegradationStatistics.PageStat> computePageStats(
            PageMetricsService.PageMetricsResult metricsResult,
            AnalysisWindowResolver.AnalysisWindow window) {
        // With no pages this returns an empty list, and execute builds no rows either.
        if (metricsResult.pages == null) {
            return Collections.emptyList();
        }
        List<PageDegradationStatistics.PageMetric> pageMetrics =
                new ArrayList<PageDegradationStatistics.PageMetric>(metricsResult.pages.size());
        for (PageMetricsService.PageMetricData data : metricsResult.pages) {
            // Keyed by user level; if userLevelData repeats a level, HashMap.put keeps the last
            // point's duration.
            Map<Integer, Double> durationByLevel = new HashMap<Integer, Double>();
            if (data.userLevelData != null) {
                for (PageMetricsService.UserLevelDataPoint pt : data.userLevelData) {
                    durationByLevel.put(pt.userLevel, (double) pt.avgDurationMs);
                }
            }
            // The failure rate is scaled by 100 and rounded to two decimals, for example 0.12345
            // gives round(1234.5) = 1235, which is 12.35.
            double errorPct = Math.round(data.failureRate * 10000.0) / 100.0;
            pageMetrics.add(new PageDegradationStatistics.PageMetric(
                    data.pageName, data.testcaseName, durationByLevel, errorPct));
        }
        // When the resolver reports capacity below the lowest tested level, null is passed in
        // place of the ceiling.
        Integer capacityUsers =
                (window.capacityStatus == AnalysisWindowResolver.CapacityStatus.BELOW_LOWEST_TESTED)
                        ? null : window.capacityCeilingUsers;
        // A fresh classifier with the default bands is built on every call.
        return PageDegradationStatistics.computeFromInputs(
                pageMetrics, window.baselineLevelUsers, capacityUsers,
                new StatusLabelClassifier(StatusLabelClassifier.Bands.defaults()));
    }

    /** Carries a page record from {@link PageMetricsService} alongside its model-derived stat. */
    private static class PageRow {
        /**
         * In rows built by execute, data is always set, while stat can be null.
         */
        PageMetricsService.PageMetricData data;
        PageDegradationStatistics.PageStat stat;
    }
    
    /**
     * Every ordering puts b before a, so each sort is descending; Collections.sort is stable, so
     * rows with equal keys keep their page order.
     */
    private Comparator<PageRow> getComparator(String sortBy) {
        final String key = sortBy;
        switch (key) {
            case "loadDuration":
                return new Comparator<PageRow>() {
                    public int compare(PageRow a, PageRow b) {
                        return Double.compare(loadMs(b), loadMs(a));
                    }
                    private double loadMs(PageRow r) {
                        if (r.stat != null && r.stat.capacityDurationMs != null) return r.stat.capacityDurationMs;
                        // Fallback when no capacity duration is available
                        return r.data.avgDurationMs;
                    }
                };
            case "degradation":
                return new Comparator<PageRow>() {
                    public int compare(PageRow a, PageRow b) {
                        return Double.compare(ratio(b), ratio(a));
                    }
                    private double ratio(PageRow r) {
                        if (r.stat != null && r.stat.degradationVsBaseline != null) {
                            return r.stat.degradationVsBaseline;
                        }
                        // Rows with no degradation figure map to negative infinity, so a
                        // descending sort places them last.
                        return Double.NEGATIVE_INFINITY;
                    }
                };
            case "completions":
                return new Comparator<PageRow>() {
                    public int compare(PageRow a, PageRow b) {
                        // Only completions is compared, so the stat does not matter here.
                        return Long.compare(b.data.completions, a.data.completions);
                    }
                };
            // Repeats the loadDuration comparator, so any unknown key sorts by capacity duration
            // with the average-duration fallback.
            default:
                // Default to loadDuration
                return new Comparator<PageRow>() {
                    public int compare(PageRow a, PageRow b) {
                        return Double.compare(loadMs(b), loadMs(a));
                    }
                    private double loadMs(PageRow r) {
                        if (r.stat != null && r.stat.capacityDurationMs != null) return r.stat.capacityDurationMs;
                        return r.data.avgDurationMs;
                    }
                };
        }
    }
}
