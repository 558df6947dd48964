/*
 * Asks PerformanceCorrelationService to line up page metrics and server metrics around one moment
 * of the active load test, given as an offset from test start, then converts the service's result
 * into JSON. execute first validates the timestamp, then fetches the result and the running flag
 * from the shared provider. It runs the analysis over a LoadtestAnalysisFacade and copies the
 * top-level fields, the page snapshots and the nested per-server metric values into arrays. Bad
 * input or no result yields an error object, while JSON failures become a RuntimeException.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.webperformance.metrics.analysis.PerformanceCorrelationService;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Correlates page response times with server metrics at a specific point in time.
 * Helps identify root causes between application and infrastructure performance.
 */
public class GetPerformanceCorrelationTool implements McpTool {

    /**
     * May be null; execute then reports that no load test is available.
     */
    private final ActiveLoadTestResultProvider resultProvider;

    public GetPerformanceCorrelationTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    @Override
    public String getName() {
        return "get_performance_correlation";
    }

    @Override
    public String getDescription() {
        return "Correlate page response times with server metrics (CPU, memory, network) at a specific timestamp. " +
                "Use to identify root causes: 'response time spiked when server CPU hit 95%'. " +
                "Provide timestamp as offset from test start in ms.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject timestampProp = new JSONObject();
            timestampProp.put("type", "integer");
            timestampProp.put("description", "Time offset from test start in milliseconds");
            properties.put("timestamp", timestampProp);

            JSONObject windowProp = new JSONObject();
            windowProp.put("type", "integer");
            windowProp.put("description", "Time window around the timestamp in milliseconds (default 30000)");
            // The schema only advertises this default; execute applies its own 30000 separately,
            // so both places must change together.
            windowProp.put("default", 30000);
            properties.put("windowMs", windowProp);

            schema.put("properties", properties);

            JSONArray required = new JSONArray();
            // Only timestamp is required; windowMs falls back to its default when absent.
            required.put("timestamp");
            schema.put("required", required);

            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // Parse input
            long timestamp = args.optLong("timestamp", -1);
            if (timestamp < 0) {
                JSONObject error = new JSONObject();
                error.put("error", "Missing required parameter");
                error.put("message", "timestamp parameter is required");
                return error;
            }

            // windowMs is not range-checked here; whatever value arrives is handed to the service
            // unchanged.
            long windowMs = args.optLong("windowMs", 30000);

            // Get load test result from shared infrastructure
            ActiveLoadTestResultProvider.LoadTestContext context = resultProvider != null ? resultProvider.getActiveLoadTestContext() : null;
            LoadtestResult testResult = context != null ? context.getResult() : null;
            // isRunning is false when there is no context, so the flag is always a plain boolean
            // in the output.
            boolean isRunning = context != null && context.isRunning();

            if (testResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
                return error;
            }

            LoadtestAnalysisFacade facade = new LoadtestAnalysisFacade(testResult);

            // Use PerformanceCorrelationService for correlation
            PerformanceCorrelationService service = new PerformanceCorrelationService();
            // A new service is created for every call; the facade, offset and window are its only
            // inputs here.
            PerformanceCorrelationService.CorrelationResult corrResult = service.analyze(
                facade,
                timestamp,
                windowMs
            );

            // Convert result to JSON
            JSONObject result = new JSONObject();
            result.put("testName", testResult.getName());
            result.put("isRunning", isRunning);
            // timestampOffsetMs and windowMs are echoed from the service result, not from the
            // request arguments, so they show what the service actually used.
            result.put("timestampOffsetMs", corrResult.timestampOffsetMs);
            result.put("windowMs", corrResult.windowMs);
            result.put("activeUsersAtTimestamp", corrResult.activeUsersAtTimestamp);

            // Page metrics
            JSONArray pagesArray = new JSONArray();
            // A null page or server list becomes an empty array, so pageMetrics and serverMetrics
            // are always present.
            if (corrResult.pageMetrics != null) {
                for (PerformanceCorrelationService.PageMetricSnapshot page : corrResult.pageMetrics) {
                    JSONObject pageJson = new JSONObject();
                    pageJson.put("pageName", page.pageName);
                    pageJson.put("testcaseName", page.testcaseName);
                    pageJson.put("avgDurationMs", page.avgDurationMs);
                    pageJson.put("completions", page.completions);
                    // Failure rate is scaled by 100 with two decimals. For example, 0.0456 gives
                    // 456.0, which rounds to 456, so the value is 4.56.
                    pageJson.put("failureRate", Math.round(page.failureRate * 10000.0) / 100.0);
                    pagesArray.put(pageJson);
                }
            }
            result.put("pageMetrics", pagesArray);

            // Server metrics
            JSONArray serversArray = new JSONArray();
            if (corrResult.serverMetrics != null) {
                for (PerformanceCorrelationService.ServerMetricSnapshot server : corrResult.serverMetrics) {
                    JSONObject serverJson = new JSONObject();
                    serverJson.put("serverName", server.serverName);

                    JSONArray metricsArray = new JSONArray();
                    // Each server's metrics array is nested under that server, and a null metric
                    // list becomes an empty array.
                    if (server.metrics != null) {
                        for (PerformanceCorrelationService.MetricValue mv : server.metrics) {
                            JSONObject mvJson = new JSONObject();
                            mvJson.put("metricName", mv.metricName);
                            mvJson.put("averageValue", mv.averageValue);
                            mvJson.put("sampleCount", mv.sampleCount);
                            metricsArray.put(mvJson);
                        }
                    }
                    serverJson.put("metrics", metricsArray);
                    serversArray.put(serverJson);
                }
            }
            result.put("serverMetrics", serversArray);

            return result;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

}
