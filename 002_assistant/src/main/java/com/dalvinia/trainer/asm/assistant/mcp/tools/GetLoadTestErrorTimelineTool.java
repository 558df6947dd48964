/*
 * Produces a time-bucketed error timeline for the active load test, together with a correlation
 * summary, as JSON. execute reads the bucket size and the since timestamp, gets the result and the
 * running state from the provider's context, and wraps the result in a LoadtestAnalysisFacade. It
 * passes the facade and the raw result to ErrorTimelineService.analyze, then copies the returned
 * buckets and correlation fields into the reply. The running flag decides whether a polling
 * timestamp for the next call is added.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.webperformance.metrics.analysis.ErrorTimelineService;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool: Get error counts bucketed by time with user load correlation.
 *
 * This tool provides time-series error data that shows how errors change over the
 * course of a load test, correlated with the number of concurrent users.
 * Supports incremental polling with the 'since' parameter for live tests.
 */
public class GetLoadTestErrorTimelineTool implements McpTool {

    private final ActiveLoadTestResultProvider resultProvider;
    /**
     * Used both as the schema default and as the value execute applies when bucketSizeMs is
     * absent.
     */
    private static final long DEFAULT_BUCKET_SIZE_MS = 60000; // 1 minute

    /**
     * Creates a new GetLoadTestErrorTimelineTool.
     *
     * @param resultProvider the provider for active load test results
     */
    public GetLoadTestErrorTimelineTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    @Override
    public String getName() {
        return "get_load_test_error_timeline";
    }

    @Override
    public String getDescription() {
        return "Get error counts bucketed by time and correlated with user load. " +
               "Shows when errors started, how error rate changes with load, and " +
               "whether errors correlate with user count (indicating capacity issues). " +
               "Use bucketSizeMs to adjust time granularity (default 60000ms = 1 minute). " +
               "Use 'since' for incremental polling during live tests.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            // bucketSizeMs - time bucket size
            JSONObject bucketSizeProp = new JSONObject();
            bucketSizeProp.put("type", "integer");
            bucketSizeProp.put("description", "Time bucket size in milliseconds (default 60000 = 1 minute)");
            bucketSizeProp.put("default", DEFAULT_BUCKET_SIZE_MS);
            // The minimum is only advertised in the schema; execute passes the supplied bucket
            // size to analyze as given.
            bucketSizeProp.put("minimum", 10000);  // 10 seconds minimum
            properties.put("bucketSizeMs", bucketSizeProp);

            // since - incremental polling support
            JSONObject sinceProp = new JSONObject();
            sinceProp.put("type", "integer");
            sinceProp.put("description", "Only include errors after this timestamp (for incremental polling)");
            properties.put("since", sinceProp);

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
            // Parse parameters
            long bucketSizeMs = args.optLong("bucketSizeMs", DEFAULT_BUCKET_SIZE_MS);
            // Defaults to 0 when absent; how the timestamp limits errors is left to analyze.
            long since = args.optLong("since", 0);

            // Get active test result from the editor
            ActiveLoadTestResultProvider.LoadTestContext context = resultProvider != null ? resultProvider.getActiveLoadTestContext() : null;
            LoadtestResult testResult = context != null ? context.getResult() : null;
            // Reported as false when there is no context, even if a result were somehow present.
            boolean isRunning = (context != null) && context.isRunning();

            if (testResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
                return error;
            }

            // Create facade for analysis
            LoadtestAnalysisFacade facade = new LoadtestAnalysisFacade(testResult);

            // Use the ErrorTimelineService for analysis
            ErrorTimelineService service = new ErrorTimelineService();
            // analyze receives both the facade and the raw result, along with the bucket size and
            // since.
            ErrorTimelineService.ErrorTimelineResult analysisResult = service.analyze(facade, testResult, bucketSizeMs, since);

            // Build JSON response
            JSONObject result = new JSONObject();
            result.put("testName", analysisResult.testName);
            result.put("isRunning", isRunning);
            result.put("bucketSizeMs", analysisResult.bucketSizeMs);
            result.put("testDurationMs", analysisResult.testDurationMs);

            // Build timeline array
            JSONArray timelineArray = new JSONArray();
            // A null timeline still produces an empty "timeline" array, so the key is always
            // present in a successful reply.
            if (analysisResult.timeline != null) {
                for (ErrorTimelineService.TimeBucket bucket : analysisResult.timeline) {
                    JSONObject bucketJson = new JSONObject();
                    bucketJson.put("timeOffsetMs", bucket.timeOffsetMs);
                    bucketJson.put("activeUsers", bucket.activeUsers);
                    bucketJson.put("errorCount", bucket.errorCount);
                    bucketJson.put("errorRatePerMin", bucket.errorRatePerMin);
                    timelineArray.put(bucketJson);
                }
            }
            result.put("timeline", timelineArray);

            // Build correlation analysis
            ErrorTimelineService.CorrelationAnalysis correlation = analysisResult.correlation;
            if (correlation != null) {
                JSONObject correlationJson = new JSONObject();
                // A negative start time means analyze found no error start; both start fields are
                // then left out, while pattern and description are still written.
                if (correlation.errorsStartedAtMs >= 0) {
                    correlationJson.put("errorsStartedAtMs", correlation.errorsStartedAtMs);
                    correlationJson.put("usersAtErrorStart", correlation.usersAtErrorStart);
                }
                correlationJson.put("pattern", correlation.pattern);
                correlationJson.put("description", correlation.description);
                result.put("correlation", correlationJson);
            }

            // Add latest timestamp for polling (if running)
            if (isRunning && analysisResult.latestErrorTimestamp > 0) {
                result.put("latestErrorTimestamp", analysisResult.latestErrorTimestamp);
                result.put("note", "Test is running - use 'since': " + analysisResult.latestErrorTimestamp + " to get only newer errors on next call.");
            }

            return result;
        } catch (JSONException e) {
            // JSON construction failures become unchecked exceptions; exceptions from analyze pass
            // through the method's throws clause.
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

}
