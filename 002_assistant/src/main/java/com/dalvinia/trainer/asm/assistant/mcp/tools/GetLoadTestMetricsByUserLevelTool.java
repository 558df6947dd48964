/*
 * Reports per-user-level response times, throughput and failure counts for the active load test.
 * ScalingAnalysisService computes them for the requested levels, or for the test's default levels
 * when none are given. Each level's average duration and error percentage are then passed to
 * CapacityTableStatistics against the resolved analysis window. The resulting degradation and
 * status are joined to the levels by list index. The output also carries the analysis window, the
 * trend from the scaling analysis and whether the test is still running.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.webperformance.metrics.analysis.ScalingAnalysisService;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.report.AnalysisWindowJson;
import com.dalvinia.trainer.asm.assistant.report.AnalysisWindowResolver;
import com.dalvinia.trainer.asm.assistant.report.CapacityTableStatistics;
import com.dalvinia.trainer.asm.assistant.report.StatusLabelClassifier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool to get test summary metrics by user level (load level).
 * 
 * Provides aggregated metrics for each user level including:
 * - Average, min, and max response times
 * - Hits per second (throughput)
 * - Success and failure counts
 * - Failure rate percentage
 * 
 * Includes trend analysis showing how performance changes as user load increases,
 * which is critical for identifying performance degradation patterns.
 */
public class GetLoadTestMetricsByUserLevelTool implements McpTool {
    
    /**
     * May be null; execute then returns the "No load test available" error object.
     */
    private final ActiveLoadTestResultProvider resultProvider;
    
    public GetLoadTestMetricsByUserLevelTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }
    
    @Override
    public String getName() {
        return "get_load_test_metrics_by_user_level";
    }
    
    @Override
    public String getDescription() {
        return "Get test summary metrics aggregated by user level (load level). " +
               "Shows how performance changes as load increases - critical for trend analysis. " +
               "Returns per user level: avgDurationMs, minDurationMs, maxDurationMs, hitsPerSec, " +
               "successes, failures, and failureRate. " +
               "Also provides trend analysis including degradation factor and scaling pattern.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            
            JSONObject properties = new JSONObject();
            
            // Optional: specific user levels to analyze
            JSONObject userLevelsProp = new JSONObject();
            userLevelsProp.put("type", "array");
            // The schema sets a minimum of 1 for each level, but execute passes the parsed
            // integers on as given.
            userLevelsProp.put("description", 
                "Specific user levels to analyze (e.g. [10, 50, 100]). If omitted, uses the test's default analysis levels.");
            JSONObject itemsProp = new JSONObject();
            itemsProp.put("type", "integer");
            itemsProp.put("minimum", 1);
            userLevelsProp.put("items", itemsProp);
            properties.put("userLevels", userLevelsProp);
            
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
            // optJSONArray returns null when userLevels is absent or is not an array.
            JSONArray userLevelsParam = args.optJSONArray("userLevels");
            
            ActiveLoadTestResultProvider.LoadTestContext context = resultProvider != null 
                ? resultProvider.getActiveLoadTestContext() : null;
            LoadtestResult testResult = context != null ? context.getResult() : null;
            // False whenever there is no context, for example when only a saved result is open.
            boolean isRunning = context != null && context.isRunning();
            
            if (testResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
                return error;
            }
            
            // Convert user levels array to List<Integer> if provided
            List<Integer> requestedUserLevels = null;
            // An empty array counts as omitted and leaves the list null, so the service chooses
            // the levels. A non-integer element makes getInt throw JSONException, which is
            // rethrown below as RuntimeException.
            if (userLevelsParam != null && userLevelsParam.length() > 0) {
                requestedUserLevels = new ArrayList<>();
                for (int i = 0; i < userLevelsParam.length(); i++) {
                    requestedUserLevels.add(userLevelsParam.getInt(i));
                }
            }
            
            // Use ScalingAnalysisService to calculate per-user-level metrics
            LoadtestAnalysisFacade facade = new LoadtestAnalysisFacade(testResult);
            ScalingAnalysisService service = new ScalingAnalysisService();
            ScalingAnalysisService.ScalingAnalysisResult analysisResult = 
                service.analyze(facade, testResult, requestedUserLevels);
            
            // A null analysis result means no samples carried user-level data, so an error object
            // is returned.
            if (analysisResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No user level data available");
                error.put("message", "The test has no metric samples with user level data. " +
                         "The test may be too short or have insufficient data for user level analysis.");
                return error;
            }
            
            // Build response
            JSONObject result = new JSONObject();
            result.put("testName", testResult.getName());
            result.put("isRunning", isRunning);
            result.put("userLevelsAnalyzed", analysisResult.userLevelsAnalyzed);
            
            // Resolve the analysis window once for this test, and compute
            // baseline/capacity/degradation/status via the shared helpers.
            AnalysisWindowResolver.AnalysisWindow window =
                AnalysisWindowResolver.compute(facade, testResult);

            List<CapacityTableStatistics.LevelMetric> levelMetrics = new ArrayList<CapacityTableStatistics.LevelMetric>();
            if (analysisResult.userLevelMetrics != null) {
                for (ScalingAnalysisService.UserLevelMetrics data : analysisResult.userLevelMetrics) {
                    // Turns the failure rate fraction into a percentage with two decimals: 0.0123
                    // becomes 123 after scaling and rounding, then 1.23.
                    double errorPct = Math.round(data.failureRate * 10000.0) / 100.0;
                    levelMetrics.add(new CapacityTableStatistics.LevelMetric(data.userLevel, data.avgDurationMs, errorPct));
                }
            }
            // A new classifier with the default bands is built for each call.
            StatusLabelClassifier localClassifier =
                new StatusLabelClassifier(StatusLabelClassifier.Bands.defaults());
            List<CapacityTableStatistics.LevelStat> stats =
                CapacityTableStatistics.computeFromInputs(levelMetrics, window, localClassifier);

            JSONArray metricsArray = new JSONArray();
            if (analysisResult.userLevelMetrics != null) {
                List<ScalingAnalysisService.UserLevelMetrics> source = analysisResult.userLevelMetrics;
                // Iterate in the same order the stats list was built so indices line up.
                for (int i = 0; i < source.size(); i++) {
                    ScalingAnalysisService.UserLevelMetrics data = source.get(i);
                    JSONObject metricJson = new JSONObject();
                    metricJson.put("userLevel", data.userLevel);
                    if (data.userLevelRange != null) {
                        metricJson.put("userLevelRange", data.userLevelRange);
                    }

                    // Durations in milliseconds, plus seconds for readability
                    metricJson.put("avgDurationMs", data.avgDurationMs);
                    // Seconds with two decimals: 1234 ms gives 123.4, rounds to 123 and then 1.23.
                    metricJson.put("avgDurationSec", Math.round(data.avgDurationMs / 10.0) / 100.0);

                    metricJson.put("minDurationMs", data.minDurationMs);
                    metricJson.put("minDurationSec", Math.round(data.minDurationMs / 10.0) / 100.0);

                    metricJson.put("maxDurationMs", data.maxDurationMs);
                    metricJson.put("maxDurationSec", Math.round(data.maxDurationMs / 10.0) / 100.0);

                    // Rounded to two decimals: 12.345 becomes 1234.5, rounds to 1235 and gives
                    // 12.35.
                    metricJson.put("hitsPerSec", Math.round(data.hitsPerSec * 100.0) / 100.0);
                    metricJson.put("successes", data.successes);
                    metricJson.put("failures", data.failures);
                    metricJson.put("failureRate", Math.round(data.failureRate * 10000.0) / 100.0);

                    if (i < stats.size()) {
                        CapacityTableStatistics.LevelStat stat = stats.get(i);
                        // A null degradation is written as JSONObject.NULL so the key is always
                        // present when a stat exists.
                        if (stat.degradationVsBaseline != null) {
                            metricJson.put("degradationVsBaseline",
                                Math.round(stat.degradationVsBaseline * 100.0) / 100.0);
                        } else {
                            metricJson.put("degradationVsBaseline", JSONObject.NULL);
                        }
                        metricJson.put("statusLabel", stat.statusLabel.name());
                    }

                    metricsArray.put(metricJson);
                }
            }
            result.put("userLevelMetrics", metricsArray);
            result.put("analysisWindow", AnalysisWindowJson.build(window));

            // Add trend analysis
            ScalingAnalysisService.TrendAnalysis trend = analysisResult.trendAnalysis;
            // The trend section appears only when the service produced a trend analysis.
            if (trend != null) {
                JSONObject trendJson = new JSONObject();
                trendJson.put("degradationFactor", trend.degradationFactor);
                trendJson.put("minDurationMs", trend.minDurationMs);
                trendJson.put("minDurationAtUsers", trend.minDurationAtUsers);
                trendJson.put("maxDurationMs", trend.maxDurationMs);
                trendJson.put("maxDurationAtUsers", trend.maxDurationAtUsers);
                trendJson.put("scalingPattern", trend.scalingPattern);
                trendJson.put("description", trend.description);
                result.put("trendAnalysis", trendJson);
            }
            
            return result;
            
        } catch (JSONException e) {
            // Only JSONException is wrapped here; other exceptions from the analysis go to the
            // caller through the throws clause.
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }
}
