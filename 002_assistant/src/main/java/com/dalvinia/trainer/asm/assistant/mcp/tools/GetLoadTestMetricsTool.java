/*
 * Reports totals for the load test the provider currently exposes, and adds a live "latestSample"
 * block when that test is still running. The tool takes no arguments. execute first takes one
 * snapshot of the result's error list and uses it for two things: the whole-test error and warning
 * totals, and the count of recent errors passed to getLatestSampleMetrics. That method reads the
 * active user count by looking up a controller class and method by name at runtime. It then counts
 * non-warning errors inside the last sample period and scales that count to a per-minute rate.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool: Get Load Test Metrics
 *
 * Provides high-level metrics for a running or completed load test.
 * For running tests, includes real-time metrics for the latest samples.
 */
public class GetLoadTestMetricsTool implements McpTool {

    /**
     * May be null. execute treats a null provider the same as having no active test.
     */
    private final ActiveLoadTestResultProvider resultProvider;

    public GetLoadTestMetricsTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    @Override
    public String getName() {
        return "get_load_test_metrics";
    }

    @Override
    public String getDescription() {
        return "Get high-level metrics for a running or completed load test. Provides total sample count, "
                + "total errors, and total warnings. For running tests, it also provides metrics for the "
                + "latest sample period, including active users, recent error count, and an estimated "
                + "error rate per minute.";
    }

    /**
     * Declares an empty object schema with no properties, so any arguments passed to execute are
     * ignored.
     */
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
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // A null provider, a null context and a context with no result all lead to the same
            // error payload below.
            ActiveLoadTestResultProvider.LoadTestContext context = (resultProvider != null) ? resultProvider.getActiveLoadTestContext()
                : null;
            LoadtestResult testResult = (context != null) ? context.getResult() : null;
            // Without a context the test is reported as not running, so no latestSample block is
            // built.
            boolean isRunning = (context != null) && context.isRunning();
            // The missing-test case is returned as an ordinary JSON object with error and message
            // keys, not thrown.
            if (testResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
                return error;
            }

            JSONObject result = new JSONObject();
            result.put("testName", testResult.getName());
            result.put("isRunning", isRunning);

            // Get sample period from load profile if available
            long samplePeriodMs = 0;
            // If there is no load profile, samplePeriodMs stays 0 and the samplePeriodMs key is
            // left out. A value of 0 later makes getLatestSampleMetrics skip the recent-error
            // calculation.
            LoadProfile loadProfile = testResult.getLoadProfile();
            if (loadProfile != null) {
                samplePeriodMs = loadProfile.getSamplePeriod();
                result.put("samplePeriodMs", samplePeriodMs);
            }

            // 1. Get basic test metrics
            result.put("totalSamples", testResult.getNumberSamples());

            // Thread-safe iteration over live errors
            List<com.aldelix.util.Error> allErrors;
            // The list is copied while holding its own monitor. All counting below works on this
            // copy, not the live list.
            List<com.aldelix.util.Error> liveErrors = testResult.getErrors();
            if (liveErrors == null) {
                allErrors = new ArrayList<>();
            } else {
                synchronized (liveErrors) {
                    allErrors = new ArrayList<>(liveErrors);
                }
            }
            int totalErrors = 0;
            int totalWarnings = 0;
            // Each entry is counted exactly once. For example, 5 entries of which 2 are
            // warning-only give totalErrors 3 and totalWarnings 2.
            for (com.aldelix.util.Error err : allErrors) {
                if (err.isWarningOnly()) {
                    totalWarnings++;
                } else {
                    totalErrors++;
                }
            }

            JSONObject testTotals = new JSONObject();
            testTotals.put("totalErrors", totalErrors);
            testTotals.put("totalWarnings", totalWarnings);
            result.put("testTotals", testTotals);


            // 2. For running tests, get live metrics
            if (isRunning) {
                // The same snapshot is passed on, so the recent-error count is taken from the same
                // entries as the totals.
                JSONObject latestSample = getLatestSampleMetrics(samplePeriodMs, allErrors);
                result.put("latestSample", latestSample);
            }

            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Get metrics for the latest sample(s) of a running test
     * Uses the exposed LoadtestController.getActiveUsers() method
     */
    private JSONObject getLatestSampleMetrics(long samplePeriodMs, List<com.aldelix.util.Error> allErrors) throws JSONException {
        // Builds the live block in two independent parts. A failed controller lookup only adds
        // error fields and does not stop the recent-error calculation that follows.
        JSONObject latestSample = new JSONObject();

        // Get active users from LoadtestController if available
        try {
            // The controller is resolved by name at runtime. Only the four reflective exceptions
            // caught below are turned into error fields; any other exception leaves the method and
            // execute.
            Class<?> controllerClass = Class.forName("com.aldelix.trainer.controller.LoadtestController");
            Method getInstanceMethod = controllerClass.getMethod("getInstance");
            // getInstance is invoked as a static method, hence the null receiver.
            Object controller = getInstanceMethod.invoke(null);

            if (controller != null) {
                Method getActiveUsersMethod = controllerClass.getMethod("getActiveUsers");
                Object activeUsersObj = getActiveUsersMethod.invoke(controller);
                // Any result that is not a Number, including null, is reported as 0 active users.
                long activeUsers = (activeUsersObj instanceof Number) ? ((Number) activeUsersObj).longValue() : 0L;

                latestSample.put("activeUsers", activeUsers);
                // The timestamp is added only when the active user count was read successfully.
                latestSample.put("timestamp", System.currentTimeMillis());
            } else {
                latestSample.put("error", "Could not get LoadtestController instance");
            }
        } catch (ClassNotFoundException e) {
            latestSample.put("error", "LoadtestController class not found");
            latestSample.put("errorMessage", e.getMessage());
        } catch (NoSuchMethodException e) {
            latestSample.put("error", "LoadtestController method not found");
            latestSample.put("errorMessage", e.getMessage());
        } catch (IllegalAccessException e) {
            latestSample.put("error", "Access denied to LoadtestController");
            latestSample.put("errorMessage", e.getMessage());
        } catch (InvocationTargetException e) {
            // The wrapped exception's message is preferred, because it comes from the controller
            // method itself rather than from the reflection layer.
            Throwable cause = e.getCause();
            latestSample.put("error", "LoadtestController method threw exception");
            latestSample.put("errorMessage", (cause != null) ? cause.getMessage() : e.getMessage());
        }

        // Calculate recent error count based on sample period
        if (samplePeriodMs > 0) {
            // The window covers exactly one sample period ending now. For example, with a period
            // of 5000 ms, only entries whose time is at or after now minus 5000 are counted.
            long cutoffTimestamp = System.currentTimeMillis() - samplePeriodMs;
            int recentErrors = 0;

            for (com.aldelix.util.Error err : allErrors) {
                // Warning-only entries are excluded here, just as they are from totalErrors.
                if (!err.isWarningOnly() && err.getTime() >= cutoffTimestamp) {
                    recentErrors++;
                }
            }

            latestSample.put("recentErrors", recentErrors);

            // Calculate error rate per minute (convert from ms period to per-minute rate)
            double samplePeriodSeconds = samplePeriodMs / 1000.0;
            if (samplePeriodSeconds > 0) {
                double errorRatePerSecond = recentErrors / samplePeriodSeconds;
                double errorRatePerMinute = errorRatePerSecond * 60.0;
                // The count is scaled by 60 over the period in seconds and rounded to two
                // decimals. For example, 1 error in 7000 ms gives 1 / 7 × 60 = 8.5714…, which is
                // stored as 8.57.
                latestSample.put("errorRatePerMinute", Math.round(errorRatePerMinute * 100.0) / 100.0);
            }
        } else {
            // With no sample period there is no window, so only this note is added and
            // recentErrors and errorRatePerMinute are absent.
            latestSample.put("note", "Cannot calculate recent errors because sample period is unavailable");
        }

        return latestSample;
    }
}
