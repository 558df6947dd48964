/*
 * Finds points in a load test where performance changed sharply between user levels, and returns
 * them to an assistant client. execute takes the current load-test context from the provider. It
 * wraps the result in an analysis facade and passes both to a new DegradationPointService. The
 * service's counts and one object per degradation point are then copied into the reply. A missing
 * provider, context or result, and a null analysis result, each produce an error object and no
 * exception. The tool takes no input parameters.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.webperformance.metrics.analysis.DegradationPointService;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool that detects degradation points in load test results.
 *
 * <p>This tool analyzes a load test to find inflection points where
 * performance changed significantly (response time, error rate, throughput).</p>
 */
public class GetDegradationPointsTool implements McpTool {

    /**
     * Can be null. execute checks it before use and treats null as no load test being available.
     */
    private final ActiveLoadTestResultProvider resultProvider;

    /**
     * Creates a new GetDegradationPointsTool.
     *
     * @param resultProvider Provider for accessing the open load test result
     */
    public GetDegradationPointsTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    @Override
    public String getName() {
        return "get_degradation_points";
    }

    @Override
    public String getDescription() {
        // This class computes none of the thresholds or the ordering named in this text, so the
        // wording has to be kept in step with the analysis by hand.
        return "Detect inflection points where performance changed significantly between user levels. " +
               "Identifies: response time jumps (>1.5x), error rate spikes (>5% increase), " +
               "and throughput declines (>10% drop). Results sorted by severity.";
    }

    @Override
    public JSONObject getInputSchema() {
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
    public JSONObject execute(JSONObject arguments) throws Exception {
        try {
            // Null-safe chain: a null provider or context leaves result null and isRunning false.
            // A running test and an opened result take the same path, and only isRunning tells
            // them apart in the reply.
            ActiveLoadTestResultProvider.LoadTestContext context = resultProvider != null ? resultProvider.getActiveLoadTestContext() : null;
            LoadtestResult result = context != null ? context.getResult() : null;
            boolean isRunning = context != null && context.isRunning();

            // Failure replies here carry an "error" key and no success flag, so clients detect
            // failure by that key's presence.
            if (result == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
				return error;
            }

            // Create facade and run analysis
            LoadtestAnalysisFacade facade = new LoadtestAnalysisFacade(result);
            DegradationPointService service = new DegradationPointService();
            DegradationPointService.DegradationPointsResult analysisResult = service.analyze(facade, result);

            // A null analysis is reported as too few user levels. The message names two levels as
            // the minimum.
            if (analysisResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "Insufficient data for degradation analysis");
                error.put("message", "At least 2 user levels are needed. Test may be too short.");
                return error;
            }

            // Build JSON response
            JSONObject json = new JSONObject();
            // The name comes from the load-test result itself, not from the analysis object.
            json.put("testName", result.getName());
            json.put("isRunning", isRunning);
            json.put("userLevelsAnalyzed", analysisResult.userLevelsAnalyzed);
            json.put("criticalCount", analysisResult.criticalCount);
            json.put("warningCount", analysisResult.warningCount);
            json.put("infoCount", analysisResult.infoCount);

            JSONArray pointsArray = new JSONArray();
            // A null point list yields an empty array, so every successful reply has a
            // degradationPoints key.
            if (analysisResult.degradationPoints != null) {
                // Points are copied in list order, so any ordering the service applies, such as by
                // severity, reaches the client unchanged.
                for (DegradationPointService.DegradationPoint point : analysisResult.degradationPoints) {
                    JSONObject pointJson = new JSONObject();
                    pointJson.put("type", point.type);
                    pointJson.put("severity", point.severity);
                    pointJson.put("fromUserLevel", point.fromUserLevel);
                    pointJson.put("toUserLevel", point.toUserLevel);
                    pointJson.put("fromValue", point.fromValue);
                    pointJson.put("toValue", point.toValue);
                    pointJson.put("changeFactor", point.changeFactor);
                    pointJson.put("description", point.description);
                    pointsArray.put(pointJson);
                }
            }
            json.put("degradationPoints", pointsArray);

            return json;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }
}
