/*
 * Replaces the set of HTTP status codes a transaction accepts. execute resolves the active test
 * case, the 1-based page and the transaction, then checks the code array. It next removes every
 * FreeformStatusValidator from the transaction's validator list and adds a single new one built
 * from the codes. Every problem, including exceptions thrown along the way, comes back as
 * success=false JSON instead of being thrown. The model is changed only after all lookups and code
 * checks have passed.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.net.http.validator.HttpValidatorList;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetExpectedStatusCodesTool implements McpTool {
    
    private final ActiveTestCaseProvider testCaseProvider;
    
    public SetExpectedStatusCodesTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }
    
    @Override
    public String getName() {
        return "set_expected_status_codes";
    }
    
    @Override
    public String getDescription() {
        // This text is the only thing steering callers away from error codes. execute itself
        // accepts any code from 100 to 599, including 404 or 500.
        return "Set the expected HTTP status codes for a transaction. " +
               "ONLY use for legitimate non-200 responses like 302 redirects or 304 cache responses. " +
               "NEVER use this to mask errors! 404/500/403/401 indicate real problems that must be fixed: " +
               "404 means a dynamic URL value needs correlation, 403 means missing CSRF token, " +
               "401 means missing auth cookie, 500 means stale request data. " +
               "Fix the root cause instead of accepting error codes.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        try {
            schema.put("type", "object");
            
            JSONObject properties = new JSONObject();
            
            JSONObject pageIndex = new JSONObject();
            pageIndex.put("type", "integer");
            pageIndex.put("description", "1-based page number (1 = first page)");
            properties.put("pageIndex", pageIndex);
            
            JSONObject transactionIndex = new JSONObject();
            transactionIndex.put("type", "integer");
            transactionIndex.put("description", "1-based transaction number within the page (1 = first transaction)");
            properties.put("transactionIndex", transactionIndex);
            
            JSONObject statusCodes = new JSONObject();
            statusCodes.put("type", "array");
            JSONObject items = new JSONObject();
            items.put("type", "integer");
            statusCodes.put("items", items);
            statusCodes.put("description", "Array of allowed HTTP status codes (e.g., [200, 302] or [200, 304])");
            properties.put("statusCodes", statusCodes);
            
            schema.put("properties", properties);
            
            JSONArray required = new JSONArray();
            required.put("pageIndex");
            required.put("transactionIndex");
            // All three properties are required. A missing one makes the matching get call in
            // execute throw, and the catch block reports that as an error.
            required.put("statusCodes");
            schema.put("required", required);
            
        } catch (JSONException e) {
            throw new RuntimeException("Failed to build input schema", e);
        }
        return schema;
    }
    
    @Override
    public JSONObject execute(JSONObject input) {
        JSONObject result = new JSONObject();
        
        try {
            // Get the active test case
            HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
            if (testCase == null) {
                result.put("success", false);
                result.put("error", "No test case is currently open");
                return result;
            }
            
            // Extract parameters
            int pageIndex = input.getInt("pageIndex");
            int transactionIndex = input.getInt("transactionIndex");
            // getJSONArray throws when the value is absent or not an array. The outer catch turns
            // that into a "Failed to set status codes" reply.
            JSONArray statusCodesArray = input.getJSONArray("statusCodes");
            
            WebPage targetPage = McpToolUtils.findPage(testCase, pageIndex);
            if (targetPage == null) {
                result.put("success", false);
                result.put("error", McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
                return result;
            }
            HttpTransaction validatedTxn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
            if (validatedTxn == null) {
                result.put("success", false);
                result.put("error", McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex, targetPage.getCompositeSize()));
                return result;
            }
            
            // Validate status codes
            if (statusCodesArray.length() == 0) {
                // An empty array is rejected before the validator list is touched, so the
                // transaction keeps whatever validators it had.
                result.put("success", false);
                result.put("error", "Status codes array cannot be empty");
                return result;
            }
            
            // Convert JSONArray to Set<Integer>
            Set<Integer> statusCodes = new HashSet<>();
            // Every element must pass before anything is changed. A failure part way through
            // returns early, and only the local set has been filled.
            for (int i = 0; i < statusCodesArray.length(); i++) {
                int code = statusCodesArray.getInt(i);
                // The accepted range is 100 to 599 inclusive. For example, 99 and 600 are
                // rejected, while 100 and 599 pass. A non-integer element makes getInt throw, and
                // the catch block reports it.
                if (code < 100 || code >= 600) {
                    result.put("success", false);
                    result.put("error", "Invalid HTTP status code: " + code);
                    return result;
                }
                // The HashSet drops duplicates, so [302, 302, 200] yields two codes. The message
                // then lists them in HashSet order.
                statusCodes.add(code);
            }
            
            HttpTransaction txn = validatedTxn;
            
            HttpValidatorList validators = txn.getValidators();
            
            // Remove existing FreeformStatusValidator instances
            int removedCount = 0;
            // The loop walks backwards so that removing index i does not shift the entries still
            // to be visited. Walking forwards would skip the element just after each removal.
            for (int i = validators.size() - 1; i >= 0; i--) {
                HttpValidator v = validators.getValidator(i);
                if (v instanceof FreeformStatusValidator) {
                    validators.removeValidator(i);
                    removedCount++;
                }
            }
            
            // Add new FreeformStatusValidator with specified status codes
            FreeformStatusValidator newValidator = new FreeformStatusValidator(statusCodes);
            // The new validator is added only after the removal loop, so the list ends with
            // exactly one FreeformStatusValidator.
            validators.addValidator(newValidator);
            
            // Success
            result.put("success", true);
            result.put("pageIndex", pageIndex);
            result.put("transactionIndex", transactionIndex);
            // This echoes the caller's original array, duplicates included, rather than the
            // deduplicated set used by the validator.
            result.put("statusCodes", statusCodesArray);
            result.put("message", new StringBuilder("Set expected status codes to ").append(statusCodes).append(" for Page ").append(pageIndex).append(", Transaction ").append(transactionIndex).toString());
            
            if (removedCount > 0) {
                // The count appears only when earlier validators were replaced. A first-time
                // setting leaves the key out.
                result.put("replacedValidators", removedCount);
            }
            
            // Add transaction details for context
            String url = txn.getRequest().getFullURL(txn.isSecure());
            // Long URLs are cut to 80 characters: the first 77 plus "...". For example, a
            // 100-character URL is reported as 80 characters.
            if (url != null && url.length() > 80) {
                url = url.substring(0, 77) + "...";
            }
            result.put("transactionUrl", url);
            
            Debug.log.out("SetExpectedStatusCodesTool: Set status codes " + statusCodes + " for page " + pageIndex + ", txn " + transactionIndex);
            
        } catch (Exception e) {
            // This catch covers JSON errors as well as any exception from the model calls above,
            // and logs it with its stack trace before building the error reply.
            Debug.log.out("SetExpectedStatusCodesTool: Error - " + e.getMessage(), e);
            try {
                result.put("success", false);
                result.put("error", "Failed to set status codes: " + e.getMessage());
            } catch (JSONException e2) {
                // Ignore - we're already in error handling
            }
        }
        
        // The same object is returned on success and failure, and callers tell the two apart by
        // its "success" flag.
        return result;
    }
}
