package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.datamodel.goals.PageDurationGoal;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool for setting page duration goals (maximum acceptable page load time).
 * 
 * Duration goals define the maximum acceptable time for a page to load (in milliseconds).
 * During load testing, pages exceeding this duration are flagged as performance failures.
 * 
 * This is a model manipulation tool - it interacts directly with the application model
 * (WebPage.setPerformanceGoal()) and then asks the test case provider to refresh the
 * affected viewer elements.
 * 
 * Duration ranges:
 * - Minimum: 1 millisecond
 * - Typical: 1000-5000ms (1-5 seconds)
 * - Maximum: No enforced limit (values above 5 minutes only produce a warning)
 */
public class SetPageDurationGoalTool implements McpTool {
    
    private final ActiveTestCaseProvider testCaseProvider;
    
    public SetPageDurationGoalTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }
    
    @Override
    public String getName() {
        return "set_page_duration_goal";
    }
    
    @Override
    public String getDescription() {
        return "Set page duration goal (maximum acceptable page load time) in milliseconds. " +
               "During load testing, pages exceeding this duration are flagged as performance failures. " +
               "Typical values: 2000-5000ms for interactive pages, 1000-2000ms for API calls.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        
        try {
            schema.put("type", "object");
            
            JSONObject properties = new JSONObject();
            
            JSONObject pageIndexProp = new JSONObject();
            pageIndexProp.put("type", "integer");
            pageIndexProp.put("description", "1-based page number (1 = first page)");
            properties.put("pageIndex", pageIndexProp);
            
            JSONObject durationProp = new JSONObject();
            durationProp.put("type", "integer");
            durationProp.put("description", "Maximum acceptable page duration in milliseconds (must be > 0). " +
                              "Typical: 2000-5000ms for pages, 1000-2000ms for APIs.");
            durationProp.put("minimum", 1);
            properties.put("durationMs", durationProp);
            
            schema.put("properties", properties);
            
            JSONArray required = new JSONArray();
            required.put("pageIndex");
            required.put("durationMs");
            schema.put("required", required);
            
        } catch (JSONException e) {
            throw new RuntimeException("Failed to build input schema", e);
        }
        
        return schema;
    }
    
    @Override
    public JSONObject execute(JSONObject arguments) throws Exception {
        int pageIndex = arguments.getInt("pageIndex");
        // A missing or non-numeric argument throws out of execute() instead of returning an error
        // result.
        int durationMs = arguments.getInt("durationMs");
        
        // Validate duration (must be positive, no upper bound enforced)
        if (durationMs <= 0) {
            return errorResult("Invalid duration goal", 
                String.format("Page duration goal must be > 0 milliseconds (got: %d)", durationMs));
        }
        
        // Warn for unusually high durations (> 5 minutes)
        boolean highDurationWarning = false;
        // 300000 ms = 5 min × 60 s × 1000 ms. Exceeding it only adds a warning; the goal is still
        // set.
        if (durationMs > 300000) { // 5 minutes
            highDurationWarning = true;
        }
        
        // Get active test case - model manipulation, not GUI interaction
        HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
        if (testCase == null) {
            return errorResult("No test case loaded",
                "Please open a test case (.wpt file) in the editor before using this tool.");
        }
        
        // Validate page index - model API
        WebPage page = McpToolUtils.findPage(testCase, pageIndex);
        if (page == null) {
            return errorResult("Invalid page index",
                McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
        }
        
        // Get existing goal if present (to report old value) - model API
        PageDurationGoal oldGoal = page.getPerformanceGoal();
        // Null when the page has no goal yet. This switches the message from "changed from" to
        // "set to".
        Integer oldDurationMs = (oldGoal != null) ? oldGoal.getMaxDuration() : null;
        
        // Create new duration goal - model object
        PageDurationGoal newGoal = new PageDurationGoal(durationMs);
        
        // Set the goal - pure model manipulation
        page.setPerformanceGoal(newGoal);
        
        // Notify viewer
        testCaseProvider.updateViewerElements(new Object[] {page}, new String[] {"Goal"});
        
        // Build success response
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("pageIndex", pageIndex);
        result.put("durationMs", durationMs);
        
        if (oldDurationMs != null) {
            result.put("oldDurationMs", oldDurationMs);
            result.put("message", String.format("Page %d duration goal changed from %dms to %dms", 
                pageIndex, oldDurationMs, durationMs));
        } else {
            result.put("message", String.format("Page %d duration goal set to %dms", 
                pageIndex, durationMs));
        }
        
        // Add warning for unusually high durations
        if (highDurationWarning) {
            result.put("warning", "Duration goal is very high (>5 minutes). Are you sure this is correct?");
        }
        
        return result;
    }
    
    /**
     * The result carries both a short "error" label and a longer "message", unlike the single-key
     * error of SelectTransactionTool.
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
