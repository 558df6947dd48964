/*
 * Reads the configuration of one page of the active HTTP test case, chosen by a 1-based index, and
 * returns its title, think time, duration goal, failure-rate goal and transaction count as JSON.
 * McpToolUtils supplies the page lookup and the out-of-range message. When no test case is loaded
 * or the index is invalid, errorResult builds a response with success false instead of throwing.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets properties of a specific page from the test case.
 * 
 * This tool provides the ability to:
 * - Get current page title
 * - Get current think time
 * - Get current SLA threshold
 * - Get failure rate goal
 * - Get transaction count
 */
public class GetPagePropertiesTool implements McpTool {
    
    /**
     * Asked for the active test case on every execute call rather than once at construction.
     */
    private final ActiveTestCaseProvider testCaseProvider;
    
    /**
     * Creates a new GetPagePropertiesTool.
     * 
     * @param testCaseProvider provider for the active test case
     */
    public GetPagePropertiesTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }
    
    @Override
    public String getName() {
        return "get_page_properties";
    }
    
    @Override
    public String getDescription() {
        return "Get properties of a web page including title, think time, performance goals, " +
               "and transaction count. Use this to check current page configuration before making changes.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        try {
            schema.put("type", "object");
            
            JSONObject properties = new JSONObject();
            
            // Page index (required)
            JSONObject pageIndexProp = new JSONObject();
            pageIndexProp.put("type", "integer");
            pageIndexProp.put("description", "1-based page number (1 = first page)");
            properties.put("pageIndex", pageIndexProp);
            
            schema.put("properties", properties);
            
            JSONArray required = new JSONArray();
            required.put("pageIndex");
            schema.put("required", required);
            
        } catch (JSONException e) {
            throw new RuntimeException("Failed to build input schema", e);
        }
        return schema;
    }
    
    @Override
    public JSONObject execute(JSONObject arguments) throws Exception {
        // If pageIndex is missing, getInt throws JSONException; nothing here catches it, so it
        // propagates out of execute.
        int pageIndex = arguments.getInt("pageIndex");
        
        // Get active test case
        HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
        if (testCase == null) {
            return errorResult("No test case loaded", 
                "Please open a test case (.wpt file) in the editor before using this tool.");
        }
        
        // Find the page
        WebPage page = McpToolUtils.findPage(testCase, pageIndex);
        if (page == null) {
            return errorResult("Invalid page index", 
                McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
        }
        
        // Build success response
        JSONObject result = new JSONObject();
        // Success responses carry success true, matching the false flag from errorResult, so
        // clients can branch on one key.
        result.put("success", true);
        result.put("pageIndex", pageIndex);
        
        // Title
        String title = page.getUserDefinedTitle();
        if (title != null) {
            // A null title is written as JSONObject.NULL, because putting a plain null into an
            // org.json object removes the key instead of storing it.
            result.put("title", title);
        } else {
            result.put("title", JSONObject.NULL);
        }
        
        // Think time
        result.put("thinkTimeMs", page.getTimeDelay());
        
        // Duration goal (may be null)
        PageDurationGoal durationGoal = page.getPerformanceGoal();
        if (durationGoal != null) {
            result.put("durationGoalMs", durationGoal.getMaxDuration());
        } else {
            result.put("durationGoalMs", JSONObject.NULL);
        }
        
        // Failure rate goal (may be null)
        FailureRateGoal failureGoal = page.getFailureRateGoal();
        if (failureGoal != null) {
            // Convert from 0.0-1.0 to percentage
            result.put("failureRatePercent", failureGoal.getMaxRate() * 100.0);
        } else {
            result.put("failureRatePercent", JSONObject.NULL);
        }
        
        // Transaction count
        result.put("transactionCount", page.getCompositeSize());
        
        return result;
    }
    
    /**
     * Error responses mirror the success shape: success false, a short error label and a longer
     * message for the user.
     */
    private JSONObject errorResult(String error, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error", error);
            result.put("message", message);
        } catch (JSONException e) {
            // Should not happen
        }
        return result;
    }
}
