/*
 * Answers get_load_test_status with a JSON snapshot of the active load test. execute builds a base
 * object with testName, isRunning and startTime, then branches on the context's running flag. A
 * finished result is summarised by TestPhaseService.analyzeCompleted and copied field by field in
 * toJson. A running test is read live from a LoadtestController singleton, found by class name
 * through reflection, and combined with figures from the result and its load profile. Reflection
 * failures come back as error fields on the partly filled object instead of being thrown.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.LoadProfile;
import com.webperformance.metrics.analysis.TestPhaseService;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool that returns real-time status of a running or completed load test.
 * 
 * Method Signatures:
 * - public GetLoadTestStatusTool(ActiveLoadTestResultProvider resultProvider)
 * - public String getName(), getDescription(), JSONObject getInputSchema(), JSONObject execute(args)
 */
public class GetLoadTestStatusTool implements McpTool {

    private final ActiveLoadTestResultProvider resultProvider;
    /**
     * Created once per tool and used by both branches: analyzeCompleted for finished tests and
     * determinePhase for running ones.
     */
    private final TestPhaseService phaseService = new TestPhaseService();
    
    // Class names for reflection-based access to LoadtestController
    private static final String LOADTEST_CONTROLLER_CLASS = "com.aldelix.trainer.controller.LoadtestController";

    public GetLoadTestStatusTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    public String getName() {
        return "get_load_test_status";
    }

    public String getDescription() {
        return "Get real-time status of a running or completed load test. "
             + "Returns execution state including elapsed time, remaining time, "
             + "active users, completion percentage, test phase, and configuration details. "
             + "Use this to monitor test progress and understand current execution state.";
    }

    /**
     * The tool takes no arguments, and execute never reads args.
     */
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            
            // No input parameters required
            schema.put("properties", new JSONObject());
            schema.put("required", new JSONArray());
            
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    public JSONObject execute(JSONObject args) throws Exception {
        try {
            ActiveLoadTestResultProvider.LoadTestContext context = 
                resultProvider != null ? resultProvider.getActiveLoadTestContext() : null;
            LoadtestResult testResult = (context != null) ? context.getResult() : null;
            // This is false when there is no context, so a result from a context that is not
            // running goes down the completed branch.
            boolean isRunning = (context != null && context.isRunning());
            
            // Check if we have a result to analyze
            if (testResult == null) {
                // Uses the same error shape as the other load-test tools, returned rather than
                // thrown.
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
                return error;
            }
            
            // Build based on running state
            JSONObject result = new JSONObject();
            result.put("testName", testResult.getName());
            result.put("isRunning", isRunning);
            // Fields placed here appear in every successful response, whichever branch fills in
            // the rest.
            result.put("startTime", testResult.getStartTime());
            
            if (!isRunning) {
                // Completed test - use TestPhaseService
                TestPhaseService.TestPhaseResult phaseResult = phaseService.analyzeCompleted(testResult);
                // toJson adds its fields to the same base object and returns it.
                return toJson(result, phaseResult);
            }
            
            // Running test - get live status from LoadtestController
            return getRunningTestStatus(result, testResult);
            
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }
    
    /**
     * Status, phase, user counts, percent, elapsed time, remaining time and sampleCount are always
     * written, with both times also formatted as HH:MM:SS; targetUsers, profileName and
     * totalDurationMs are left out when they are zero or null.
     */
    private JSONObject toJson(JSONObject result, TestPhaseService.TestPhaseResult phaseResult) throws JSONException {
        result.put("status", phaseResult.status);
        result.put("phase", phaseResult.phase);
        result.put("activeUsers", phaseResult.activeUsers);
        result.put("peakUsers", phaseResult.peakUsers);
        result.put("percentComplete", phaseResult.percentComplete);
        
        result.put("elapsedTimeMs", phaseResult.elapsedTimeMs);
        result.put("elapsedTimeFormatted", 
            McpToolUtils.formatDurationHHMMSS(phaseResult.elapsedTimeMs));
        
        result.put("remainingTimeMs", phaseResult.remainingTimeMs);
        result.put("remainingTimeFormatted", 
            McpToolUtils.formatDurationHHMMSS(phaseResult.remainingTimeMs));
        
        result.put("sampleCount", phaseResult.sampleCount);
        
        if (phaseResult.targetUsers > 0) {
            result.put("targetUsers", phaseResult.targetUsers);
        }
        
        if (phaseResult.profileName != null) {
            result.put("profileName", phaseResult.profileName);
        }
        
        if (phaseResult.totalDurationMs > 0) {
            result.put("totalDurationMs", phaseResult.totalDurationMs);
        }
        
        return result;
    }
    
    /**
     * Get real-time status for a currently running load test.
     */
    private JSONObject getRunningTestStatus(JSONObject result, LoadtestResult testResult) throws JSONException {
        // Steps run in order and each put is kept, so a failure partway leaves earlier fields such
        // as status in place next to error and errorMessage; only the four reflection exceptions
        // are caught, and anything else, such as a failed unboxing cast, propagates.
        try {
            // Use reflection to access the LoadtestController singleton
            Class<?> controllerClass = Class.forName(LOADTEST_CONTROLLER_CLASS);
            Method getInstanceMethod = controllerClass.getMethod("getInstance");
            // The null receiver invokes getInstance as a static method.
            Object controller = getInstanceMethod.invoke(null);
            
            if (controller == null) {
                result.put("error", "Could not get LoadtestController instance");
                return result;
            }
            
            // Get status
            Method getStatusMethod = controllerClass.getMethod("getStatus");
            // Cast and unboxed directly, then mapped to a name by getStatusString.
            int statusCode = (int) getStatusMethod.invoke(controller);
            result.put("status", getStatusString(statusCode));
            
            // Get active users
            Method getActiveUsersMethod = controllerClass.getMethod("getActiveUsers");
            Object activeUsersObj = getActiveUsersMethod.invoke(controller);
            // A non-Number result becomes 0 instead of failing, unlike status and duration, which
            // are cast.
            long activeUsers = (activeUsersObj instanceof Number) ? ((Number) activeUsersObj).longValue() : 0;
            result.put("activeUsers", activeUsers);
            
            // Get peak users
            result.put("peakUsers", testResult.getMaxUsers());
            
            // Get percentage done
            Method getPercentageDoneMethod = controllerClass.getMethod("getPercentageDone");
            Object pctDoneObj = getPercentageDoneMethod.invoke(controller);
            double percentComplete = (pctDoneObj instanceof Number) ? ((Number) pctDoneObj).doubleValue() : 0.0;
            // A non-Number result becomes 0.0 in the same way.
            result.put("percentComplete", percentComplete);
            
            // Get duration (elapsed time)
            Method getDurationMethod = controllerClass.getMethod("getDuration");
            // Elapsed time comes from the controller rather than the result, and it drives the
            // remaining-time calculation below.
            long elapsedTimeMs = (Long) getDurationMethod.invoke(controller);
            result.put("elapsedTimeMs", elapsedTimeMs);
            result.put("elapsedTimeFormatted", McpToolUtils.formatDurationHHMMSS(elapsedTimeMs));
            
            // Sample count
            result.put("sampleCount", testResult.getNumberSamples());
            
            // Build load profile info
            LoadProfile loadProfile = testResult.getLoadProfile();
            // Without a load profile the response has no profileName, targetUsers, remaining time
            // or phase.
            if (loadProfile != null) {
                result.put("profileName", loadProfile.getName());
                
                // Calculate target users
                long targetUsers = loadProfile.getEstimatedMaxUsers();
                result.put("targetUsers", targetUsers);
                
                // Calculate remaining time
                long totalDuration = loadProfile.getTotalDuration();
                if (totalDuration > 0) {
                    // Clamped at zero, so a test running past its planned length, for example a
                    // total of 600000 ms with 630000 ms elapsed, reports 0 instead of -30000.
                    long remainingTimeMs = Math.max(0, totalDuration - elapsedTimeMs);
                    result.put("remainingTimeMs", remainingTimeMs);
                    result.put("remainingTimeFormatted", McpToolUtils.formatDurationHHMMSS(remainingTimeMs));
                    result.put("totalDurationMs", totalDuration);
                }
                
                // Determine phase
                String phase = phaseService.determinePhase(activeUsers, targetUsers, percentComplete);
                // The phase comes from the live active users, the profile's estimated maximum and
                // the controller's percent, and it is only set when a profile exists.
                result.put("phase", phase);
            }
            
        } catch (ClassNotFoundException e) {
            result.put("error", "LoadtestController class not found");
            result.put("errorMessage", e.getMessage());
        } catch (NoSuchMethodException e) {
            result.put("error", "LoadtestController method not found");
            result.put("errorMessage", e.getMessage());
        } catch (IllegalAccessException e) {
            result.put("error", "Access denied to LoadtestController");
            result.put("errorMessage", e.getMessage());
        } catch (InvocationTargetException e) {
            // The invoked method's own exception is the cause, so its message is preferred over
            // the wrapper's.
            Throwable cause = e.getCause();
            result.put("error", "LoadtestController method threw exception");
            result.put("errorMessage", cause != null ? cause.getMessage() : e.getMessage());
        }
        
        return result;
    }
    
    /**
     * Maps the controller's integer status codes to names; any code other than 0 to 3 gives
     * UNKNOWN.
     */
    private String getStatusString(int statusCode) {
        switch (statusCode) {
            case 0: return "IDLE";
            case 1: return "RUNNING";
            case 2: return "INITIALIZING";
            case 3: return "STOPPING";
            default: return "UNKNOWN";
        }
    }
}
