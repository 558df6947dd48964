/*
 * Builds a downsampled performance timeline from the summary metric set of the active load test.
 * execute gets the result and its summary samples, and it returns an empty series when there are
 * none. buildExecutionTimeSeries finds the metric columns by definition, with fallbacks, takes
 * every step-th sample so roughly maxPoints remain, and emits elapsed time, average duration,
 * concurrent users and an error count for each point. The error count is the change in the
 * cumulative failure metric since the previous emitted point.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool: Get load test time series data for timeline analysis.
 * <p>
 * Returns evenly spaced points from the test summary samples, showing performance
 * trends over the test duration: elapsed time, average page duration, concurrent
 * users and the error count per point.
 * <p>
 * Use the maxPoints parameter (default: 50) to balance granularity vs response size.
 * Higher values provide more detail but increase response size.
 */
public class GetLoadTestTimeSeriesDataTool implements McpTool {

    /**
     * Shared by the schema default and execute's fallback when maxPoints is absent.
     */
    private static final int DEFAULT_MAX_POINTS = 50;
    private final ActiveLoadTestResultProvider resultProvider;
    public GetLoadTestTimeSeriesDataTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    public String getName() {
        return "get_load_test_time_series";
    }

    public String getDescription() {
        return "Get the load test timeline as a time series. Returns elapsed time, "
            + "average page duration, concurrent users, and error count at each sample point. "
            + "Downsampled to maxPoints (default 50) for manageability. "
            + "Useful for seeing how performance changed over the course of the test.";
    }

    /**
     * Advertises a range of 5 to 200; execute reads maxPoints as given.
     */
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject maxPointsProp = new JSONObject();
            maxPointsProp.put("type", "integer");
            maxPointsProp.put("description", "Maximum number of time series points to return (default 50)");
            maxPointsProp.put("default", DEFAULT_MAX_POINTS);
            maxPointsProp.put("minimum", 5);
            maxPointsProp.put("maximum", 200);
            properties.put("maxPoints", maxPointsProp);

            schema.put("properties", properties);
            schema.put("required", new JSONArray());

            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    public JSONObject execute(JSONObject args) throws Exception {
        try {
            int maxPoints = args.optInt("maxPoints", DEFAULT_MAX_POINTS);

            // Get test result
            ActiveLoadTestResultProvider.LoadTestContext context =
                resultProvider != null ? resultProvider.getActiveLoadTestContext() : null;
            LoadtestResult testResult = (context != null) ? context.getResult() : null;
            boolean isRunning = (context != null && context.isRunning());

            // Check if we have a result
            if (testResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
                return error;
            }

            // Get the summary metric set which contains the timeline data
            MetricSetDefinition summaryDef = testResult.getDefinition().getTestSummaryDefinition();
            // The set is looked up by the summary definition's id, and the same definition later
            // resolves the metric column indices.
            IMetricSet summarySet = testResult.getMetricSetMap().getSet(summaryDef.getSetId());
            List<ISample> samples = summarySet.getSampleList();

            // A null or empty sample list gets the placeholder below, which has sampleCount 0 and
            // no testName or isRunning.
            if (samples != null && !samples.isEmpty()) {
                // Build the downsampled series from the summary samples
                return buildExecutionTimeSeries(samples, maxPoints, summaryDef, testResult, isRunning);
            }

            // No samples found
            {
                JSONObject result = new JSONObject();
                result.put("timeSeries", new JSONArray());
                result.put("sampleCount", 0);
                result.put("message", "No time series data available");
                return result;
            }

        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Build time series from the test summary samples.
     */
    private JSONObject buildExecutionTimeSeries(List<ISample> samples, int maxPoints,
                                         MetricSetDefinition setDef,
                                         LoadtestResult testResult, boolean isRunning)
            throws JSONException {

        // Get metric indices for key metrics
        int elapsedIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
        // Try page-specific first, fall back to base metric if not found
        int avgDurIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR);
        int usersIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
        // For failures, try page-specific first, fall back to error base metric
        int failuresIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED);

        // findDefinitionIndex returns a negative value when a metric is absent, and only then is
        // the fallback tried; if both are absent the index stays negative and every point carries
        // 0 for that metric.
        if (avgDurIdx < 0) {
            avgDurIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
        }
        if (failuresIdx < 0) {
            failuresIdx = setDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_ERRORS);
        }

        // Calculate sampling interval
        int step = 1;
        // With 120 samples and maxPoints 50, step is ceil(2.4) = 3, which picks indices 0, 3, ...,
        // 117 for 40 points, so the series can hold fewer than maxPoints; at or below maxPoints
        // every sample is kept.
        if (samples.size() > maxPoints) {
            step = (int) Math.ceil((double) samples.size() / maxPoints);
        }

        JSONArray tsArray = new JSONArray();
        // Starts at 0, so the first point's errorCount is the whole failure count at sample 0.
        long prevFailures = 0;
        int pointCount = 0;

        for (int i = 0; i < samples.size(); i += step) {
            ISample sample = samples.get(i);

            JSONObject pt = new JSONObject();

            // Elapsed time
            long elapsed = 0;
            if (elapsedIdx >= 0) {
                elapsed = getMetricLong(sample, elapsedIdx);
            }
            pt.put("elapsedMs", elapsed);

            // Average page duration
            long avgDur = 0;
            if (avgDurIdx >= 0) {
                avgDur = getMetricLong(sample, avgDurIdx);
            }
            pt.put("avgDurationMs", avgDur);
            // 1234 ms becomes round(123.4) / 100 = 1.23 s.
            pt.put("avgDurationSec", Math.round(avgDur / 10.0) / 100.0);

            // Concurrent users
            int users = 0;
            if (usersIdx >= 0) {
                Object usersObj = sample.getMetric(usersIdx);
                if (usersObj instanceof Number) {
                    // A non-Number value leaves users at 0.
                    users = ((Number) usersObj).intValue();
                }
            }
            pt.put("concurrentUsers", users);

            // Error count (delta from previous)
            long currentFailures = 0;
            if (failuresIdx >= 0) {
                currentFailures = getMetricLong(sample, failuresIdx);
            }
            // The difference is taken between emitted points, so failures in skipped samples roll
            // into the next point; with step 3 and cumulative failures of 5 at index 0 and 12 at
            // index 3, the points show 5 and then 7.
            long errorDelta = currentFailures - prevFailures;
            // A falling counter would give a negative delta, so it is reported as 0, and
            // prevFailures still moves to the lower value.
            if (errorDelta < 0) {
                errorDelta = 0;
            }
            pt.put("errorCount", errorDelta);
            prevFailures = currentFailures;

            tsArray.put(pt);
            pointCount++;
        }

        JSONObject result = new JSONObject();
        result.put("testName", testResult.getName());
        result.put("isRunning", isRunning);
        result.put("timeSeries", tsArray);
        // sampleCount counts the emitted points, while totalRawSamples gives the size before
        // downsampling.
        result.put("sampleCount", pointCount);
        result.put("totalRawSamples", samples.size());
        result.put("testDurationMs", testResult.getDuration());
        return result;
    }

    /**
     * A null or non-Number metric reads as 0, so a missing value looks the same as a real zero.
     */
    private static long getMetricLong(ISample sample, int index) {
        Object obj = sample.getMetric(index);
        if (obj instanceof Number) {
            return ((Number) obj).longValue();
        }
        return 0L;
    }

}
