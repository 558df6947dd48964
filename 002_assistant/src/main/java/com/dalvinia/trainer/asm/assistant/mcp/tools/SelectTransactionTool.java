/*
 * Resolves a 1-based page and transaction number against the active test case and hands the
 * transaction to a TransactionSelectionView for display. getInputSchema describes the arguments.
 * execute reads them, then checks the test case, the page and the transaction in that order, and
 * answers with a success=false JSON object at the first one that is missing. Once all three are
 * found, it calls selectionView.show. It then builds a reply whose wording depends on whether the
 * view reports itself as interactive. Both collaborators are injected through the constructor and
 * never reassigned.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.TransactionSelectionView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool to select a specific transaction in the editor.
 * 
 * This navigates the UI to show a specific transaction in the editor, shows its
 * fields in the Fields View and optionally activates the Content View.
 * When running headless, the transaction is only validated.
 * 
 * Use this tool to:
 * - Show the user where unconfigured variables are located
 * - Navigate to a specific transaction for review
 * - Display transaction content and field values
 */
public class SelectTransactionTool implements McpTool {
    
    private final ActiveTestCaseProvider testCaseProvider;
    /**
     * Besides doing the display, this view decides through isInteractive() whether the reply
     * describes a selection or only a validation.
     */
    private final TransactionSelectionView selectionView;
    
    public SelectTransactionTool(ActiveTestCaseProvider testCaseProvider, TransactionSelectionView selectionView) {
        this.testCaseProvider = testCaseProvider;
        this.selectionView = selectionView;
    }
    
    @Override
    public String getName() {
        return "select_transaction";
    }
    
    @Override
    public String getDescription() {
        return "Select a specific transaction in the test case editor and show its fields. " +
               "This navigates the UI to display the transaction, activates the Fields View, " +
               "and shows the transaction's fields. Use this to show the user where " +
               "unconfigured variables or errors are located.";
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
            
            JSONObject txnIndexProp = new JSONObject();
            txnIndexProp.put("type", "integer");
            txnIndexProp.put("description", "1-based transaction number within the page (1 = first transaction)");
            properties.put("transactionIndex", txnIndexProp);
            
            JSONObject showContentProp = new JSONObject();
            showContentProp.put("type", "boolean");
            showContentProp.put("description", "If true, activate Content View in text mode to show the response/request content");
            properties.put("showContentView", showContentProp);
            
            JSONObject highlightProp = new JSONObject();
            highlightProp.put("type", "string");
            highlightProp.put("description", "Value to highlight/select in the content. The text will be selected and scrolled into view.");
            properties.put("highlightValue", highlightProp);
            
            JSONObject modeProp = new JSONObject();
            modeProp.put("type", "string");
            modeProp.put("description", "Which content to show: 'response' (default), 'request', or 'both'");
            properties.put("contentMode", modeProp);
            
            schema.put("properties", properties);
            
            // Only the two indexes are required. execute falls back to false for showContentView,
            // null for highlightValue and "response" for contentMode when those keys are absent.
            JSONArray required = new JSONArray();
            required.put("pageIndex");
            required.put("transactionIndex");
            schema.put("required", required);
            
        } catch (JSONException e) {
            throw new RuntimeException("Failed to build input schema", e);
        }
        
        return schema;
    }
    
    @Override
    public JSONObject execute(JSONObject arguments) throws Exception {
        // getInt throws JSONException when the key is missing or not numeric. That exception
        // escapes through the throws clause instead of becoming an errorResult.
        int pageIndex = arguments.getInt("pageIndex");
        int transactionIndex = arguments.getInt("transactionIndex");
        boolean showContentView = arguments.optBoolean("showContentView", false);
        // With a null default, an absent key yields null, which show receives as "no highlight
        // requested".
        String highlightValue = arguments.optString("highlightValue", null);
        // contentMode is not checked against the three documented values here. It goes to show
        // unchanged and is echoed into the success message.
        String contentMode = arguments.optString("contentMode", "response");
        
        // DEBUG: Log what arguments we received
        Debug.log.out("\ud83d\udea8 SELECT_TRANSACTION CALLED:");
        Debug.log.out("  pageIndex=" + pageIndex);
        Debug.log.out("  transactionIndex=" + transactionIndex);
        Debug.log.out("  showContentView=" + showContentView);
        Debug.log.out("  highlightValue=" + (highlightValue == null ? "NULL" : "'" + highlightValue + "'"));
        Debug.log.out("  contentMode=" + contentMode);
        Debug.log.out("  Full arguments JSON: " + arguments.toString());
        
        HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
        if (testCase == null) {
            return errorResult("No test case is open. Please open a test case first.");
        }
        
        // The page is looked up first so that a bad transaction index can be reported together
        // with that page's getCompositeSize count.
        WebPage page = McpToolUtils.findPage(testCase, pageIndex);
        if (page == null) {
            return errorResult(McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
        }
        
        // The lookup takes pageIndex again rather than the page object, so both lookups must agree
        // on the same 1-based numbering.
        HttpTransaction transaction = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
        if (transaction == null) {
            return errorResult(McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex, page.getCompositeSize()));
        }
        
        // Get transaction details for response
        String url = transaction.getRequest() != null ? transaction.getRequest().getFullURL(transaction.isSecure()) : "";
        
        // Perform selection and view activation
        String highlightResult;
        try {
            // show returns an optional note about the highlight outcome or null. Any exception it
            // throws is turned into an error reply carrying its message, or its simple class name
            // such as "IllegalStateException" when the message is null.
            highlightResult = selectionView.show(
                transaction, testCase, page,
                showContentView, highlightValue, contentMode);
        } catch (Exception e) {
            String msg = e.getMessage();
            return errorResult(msg != null ? msg : e.getClass().getSimpleName());
        }
        
        JSONObject result = new JSONObject();
        result.put("success", true);
        
        StringBuilder message = new StringBuilder();
        // In the non-interactive branch the reply says only that the indexes were validated.
        // highlightResult is still added to the JSON below if show returned one.
        if (selectionView.isInteractive()) {
            message.append("Selected Page ").append(pageIndex).append(", Transaction ").append(transactionIndex).append(". ");
            message.append("Fields View is now showing this transaction's fields.");
            if (showContentView) {
                message.append(" Content View is now showing the ").append(contentMode).append(" content.");
                // The highlight note reaches the message only when the Content View was requested,
                // even though it is also reported separately.
                if (highlightResult != null) {
                    message.append(" ").append(highlightResult);
                }
            }
        } else {
            message.append("Validated Page ").append(pageIndex).append(", Transaction ").append(transactionIndex).append(". ");
            message.append("Running headless, so no editor selection or view activation was performed.");
        }
        
        result.put("message", message.toString());
        result.put("pageIndex", pageIndex);
        result.put("transactionIndex", transactionIndex);
        result.put("url", url);
        // The key is omitted rather than written as null when show returned no note.
        if (highlightResult != null) {
            result.put("highlightResult", highlightResult);
        }
        
        return result;
    }
    
    /**
     * A null message becomes "Unknown error". The JSONException catch means the method always
     * returns an object rather than throwing.
     */
    private JSONObject errorResult(String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error", message != null ? message : "Unknown error");
        } catch (JSONException e) {
            // Should not happen
        }
        return result;
    }
}
