/*
 * Reports how each page's response times and failures change across the user levels of the active
 * load test. execute reads the filter, limit and sort arguments, builds a LoadtestAnalysisFacade
 * and lets PageDegradationService select and order the pages. A null service result is turned into
 * an insufficient-data error object. Otherwise the service's levels and per-page trends are copied
 * into JSON, with ratios rounded to two decimals and failure rates converted to percentages.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.webperformance.metrics.analysis.PageDegradationService;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool: Get Load Test Page Trend
 * <p>
 * Returns per-page performance trends across user levels.
 * Works with live tests using existing LoadtestAnalysisFacade logic.
 */
public class GetLoadTestPageTrendTool implements McpTool {

    /**
     * May be null. execute then treats the situation as having no test available.
     */
    private final ActiveLoadTestResultProvider resultProvider;

    public GetLoadTestPageTrendTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    @Override
    public String getName() {
        return "get_load_test_page_trend";
    }

    @Override
    public String getDescription() {
        return "Get per-page performance trends across user levels to identify which pages degrade the most under load. "
                + "Returns pages sorted by degradation factor, showing at each user level: avgDurationMs, "
                + "minDurationMs, maxDurationMs, successes, failures, failureRate, and hitsPerSec. "
                + "Use this to identify pages with response time degradation or increasing error rates under load.";
    }

    /**
     * Declares three optional arguments. execute passes their values to the service without
     * checking them against the enum or the 1 to 50 range.
     */
    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            // pageFilter parameter
            JSONObject pageFilterProp = new JSONObject();
            pageFilterProp.put("type", "string");
            pageFilterProp.put("description", "Optional filter to only show pages matching this pattern (case-insensitive substring match)");
            properties.put("pageFilter", pageFilterProp);

            // limit parameter
            JSONObject limitProp = new JSONObject();
            limitProp.put("type", "integer");
            limitProp.put("description", "Maximum number of pages to return");
            limitProp.put("default", 10);
            limitProp.put("minimum", 1);
            limitProp.put("maximum", 50);
            properties.put("limit", limitProp);

            // sortBy parameter
            JSONObject sortByProp = new JSONObject();
            sortByProp.put("type", "string");
            sortByProp.put("description", "Sort pages by: degradationFactor (worst degrading first), avgDuration (slowest first), name (alphabetical)");
            JSONArray sortByEnum = new JSONArray();
            sortByEnum.put("degradationFactor");
            sortByEnum.put("avgDuration");
            sortByEnum.put("name");
            sortByProp.put("enum", sortByEnum);
            sortByProp.put("default", "degradationFactor");
            properties.put("sortBy", sortByProp);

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
            // The defaults mirror the schema. An absent pageFilter becomes null and is passed on
            // as is.
            String pageFilter = args.optString("pageFilter", null);
            int limit = args.optInt("limit", 10);
            String sortBy = args.optString("sortBy", "degradationFactor");

            ActiveLoadTestResultProvider.LoadTestContext context = (resultProvider != null) ? resultProvider.getActiveLoadTestContext()
                : null;
            LoadtestResult testResult = (context != null) ? context.getResult() : null;
            boolean isRunning = (context != null) && context.isRunning();

            // Same error payload and keys as the other load test tools, returned rather than
            // thrown.
            if (testResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
                return error;
            }

            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(testResult);
            PageDegradationService service = new PageDegradationService();
            // The argument order here is filter, limit, sort. It differs from the order
            // PageMetricsService uses, so keep it in mind when editing either call.
            PageDegradationService.PageDegradationResult degradationResult = service.analyze(analysis, pageFilter, limit, sortBy);
            // A null result is the only sign of too little level data that this tool checks. It is
            // reported with its own error object instead of empty trends.
            if (degradationResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "Insufficient user levels for trend analysis");
                error.put("message", "At least 2 user levels are needed. Test may be too short or have insufficient data.");
                return error;
            }

            // Build result
            JSONObject result = new JSONObject();
            result.put("testName", testResult.getName());
            result.put("isRunning", isRunning);
            result.put("userLevelsAnalyzed", degradationResult.userLevelsAnalyzed);
            result.put("sortedBy", degradationResult.sortedBy);
            result.put("totalPagesAnalyzed", degradationResult.totalPagesAnalyzed);

            // Add user levels
            JSONArray levelsArray = new JSONArray();
            // Levels are written as plain ints, in the order the service returns them.
            for (Integer level : degradationResult.userLevels) {
                levelsArray.put(level.intValue());
            }
            result.put("userLevels", levelsArray);
            JSONArray trendsArray = new JSONArray();
            if (degradationResult.pageTrends != null) {
                for (PageDegradationService.PageTrendData trend : degradationResult.pageTrends) {
                    JSONObject trendJson = new JSONObject();
                    trendJson.put("pageName", trend.pageName);
                    trendJson.put("testcaseName", trend.testcaseName);
                    // For example, a factor of 2.345 becomes 234.5, then 235, then 2.35.
                    trendJson.put("degradationFactor", Math.round(trend.degradationFactor * 100.0) / 100.0); // 2 decimal places
                    trendJson.put("degradationLevel", trend.degradationLevel);
                    trendJson.put("overallAvgDurationMs", trend.overallAvgDurationMs);

                    // User level metrics
                    JSONArray userLevelArray = new JSONArray();
                    if (trend.userLevelMetrics != null) {
                        for (PageDegradationService.UserLevelMetrics ulm : trend.userLevelMetrics) {
                            JSONObject ulmJson = new JSONObject();
                            ulmJson.put("users", ulm.users);
                            ulmJson.put("avgDurationMs", ulm.avgDurationMs);
                            ulmJson.put("minDurationMs", ulm.minDurationMs);
                            ulmJson.put("maxDurationMs", ulm.maxDurationMs);
                            ulmJson.put("successes", ulm.successes);
                            ulmJson.put("failures", ulm.failures);
                            // The fraction is turned into a percentage with two decimals. For
                            // example, 0.0537 becomes 537, then 5.37.
                            ulmJson.put("failureRate", Math.round(ulm.failureRate * 10000.0) / 100.0); // percentage
                            ulmJson.put("hitsPerSec", Math.round(ulm.hitsPerSec * 100.0) / 100.0); // 2 decimal places
                            userLevelArray.put(ulmJson);
                        }
                    }
                    // The key is always present and holds an empty array when the trend has no
                    // per-level metrics.
                    trendJson.put("userLevelMetrics", userLevelArray);

                    trendsArray.put(trendJson);
                }
            }
            // Also always present; it is an empty array when the service returned no page trends.
            result.put("pageTrends", trendsArray);

            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }
}
