package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.datamodel.goals.FailureRateGoal;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool for setting page failure rate goals.
 * 
 * Failure rate goals define the maximum acceptable percentage of failed samples
 * during load testing. Pages exceeding this failure rate are flagged as problems.
 * 
 * This is a model manipulation tool - it interacts directly with the application model
 * (WebPage.setFailureRateGoal()) and then asks the test case provider to refresh the
 * affected viewer elements.
 * 
 * Failure rate is expressed as a percentage (0.0% to 100.0%).
 * Internally converted to decimal for storage: FailureRateGoal(maxRate) where maxRate = percentage/100
 */
public class SetPageFailureGoalTool implements McpTool {
    
    private final ActiveTestCaseProvider testCaseProvider;
    
    public SetPageFailureGoalTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }
    
    @Override
    public String getName() {
        return "set_page_failure_goal";
    }
    
    @Override
    public String getDescription() {
        return "Set page failure rate goal (maximum acceptable failure percentage). " +
               "During load testing, pages exceeding this failure rate are flagged as " +
               "reliability failures. Value is percentage (0.0-100.0). " +
               "Typical values: 0.0% for critical flows, 1.0-5.0% for less critical pages.";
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
            
            JSONObject failureRateProp = new JSONObject();
            failureRateProp.put("type", "number");
            failureRateProp.put("description", "Maximum acceptable failure rate as percentage (0.0-100.0). " +
                                 "Typical: 0.0% for critical, 1.0-5.0% for less critical.");
            failureRateProp.put("minimum", 0.0);
            failureRateProp.put("maximum", 100.0);
            properties.put("failureRatePercent", failureRateProp);
            
            schema.put("properties", properties);
            
            JSONArray required = new JSONArray();
            required.put("pageIndex");
            required.put("failureRatePercent");
            schema.put("required", required);
            
        } catch (JSONException e) {
            throw new RuntimeException("Failed to build input schema", e);
        }
        
        return schema;
    }
    
    @Override
    public JSONObject execute(JSONObject arguments) throws Exception {
        int pageIndex = arguments.getInt("pageIndex");
        // getDouble also accepts integer input, so 5 is treated as 5.0 percent.
        double failureRatePercent = arguments.getDouble("failureRatePercent");
        
        // Validate failure rate range
        if (failureRatePercent < 0.0 || failureRatePercent > 100.0) {
            return errorResult("Invalid failure rate",
                String.format("Failure rate must be between 0.0%% and 100.0%% (got: %.1f%%)", failureRatePercent));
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
        FailureRateGoal oldGoal = page.getFailureRateGoal();
        // The stored fraction is turned back into a percentage for reporting, e.g. 0.05 gives 5.0.
        // The result stays null when the page has no goal.
        Double oldFailureRatePercent = (oldGoal != null) ? 
            (oldGoal.getMaxRate() * 100.0) : null;
        
        // Create new failure rate goal - model object
        // Convert percentage to decimal for storage (5.0% -> 0.05)
        float failureRateDecimal = (float) (failureRatePercent / 100.0);
        FailureRateGoal newGoal = new FailureRateGoal(failureRateDecimal);
        
        // Set the goal - pure model manipulation
        page.setFailureRateGoal(newGoal);
        
        // Notify viewer
        testCaseProvider.updateViewerElements(new Object[] {page}, new String[] {"Goal"});
        
        // Build success response
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("pageIndex", pageIndex);
        // Reports the percentage exactly as it was passed in, not the converted float.
        result.put("failureRatePercent", failureRatePercent);
        
        if (oldFailureRatePercent != null) {
            result.put("oldFailureRatePercent", oldFailureRatePercent);
            // Both values are rounded to one decimal place in the message, so 12.34 appears as
            // 12.3%.
            result.put("message", String.format("Page %d failure rate goal changed from %.1f%% to %.1f%%", 
                pageIndex, oldFailureRatePercent, failureRatePercent));
        } else {
            result.put("message", String.format("Page %d failure rate goal set to %.1f%%", 
                pageIndex, failureRatePercent));
        }
        
        return result;
    }
    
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
