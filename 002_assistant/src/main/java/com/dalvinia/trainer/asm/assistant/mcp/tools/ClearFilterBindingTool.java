/*
 * Removes, from one transaction, every legacy filter whose variable name equals the given name
 * exactly. execute validates the arguments, picks the named test case or the active one, and finds
 * the transaction with McpToolUtils.findTransaction. It then gathers matching filters into a
 * separate list before removing them inside a Runnable handed to BackupTestcaseTool.runOnUiThread,
 * and refreshes the UI afterwards. A call that matches nothing still succeeds, with removedCount
 * 0.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Remove legacy Filter-API bindings for a specific variable name from one
 * specific transaction. Companion to configure_header_datasource and
 * configure_field_datasource, which use the DataSource API instead of
 * legacy filters.
 * <p>This tool does the targeted version of the cleanup: no page-wide sweep,
 * no interactive prompt, just "remove all filters whose variable name is
 * exactly this one, on this transaction."</p>
 */
public class ClearFilterBindingTool implements McpTool {

    /**
     * Supplies the active test case when no name is given and is used to refresh the UI after the
     * removal.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public ClearFilterBindingTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "clear_filter_binding";
    }

    @Override
    public String getDescription() {
        return "Remove every legacy Filter-API binding on a transaction whose variable " +
               "name exactly matches the supplied variableName. Use to clean up " +
               "orphaned ASM-generated bindings (e.g. '# DISCLOSURE_ID [1]') that " +
               "refer to variables no longer produced by any extractor. The Filter " +
               "API is legacy — for new substitutions use configure_header_datasource " +
               "or configure_field_datasource instead.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject pageIndex = new JSONObject();
            pageIndex.put("type", "integer");
            pageIndex.put("description", "1-based page number (1 = first page).");
            pageIndex.put("minimum", 1);
            properties.put("pageIndex", pageIndex);

            JSONObject transactionIndex = new JSONObject();
            transactionIndex.put("type", "integer");
            transactionIndex.put("description", "1-based transaction number within the page.");
            transactionIndex.put("minimum", 1);
            properties.put("transactionIndex", transactionIndex);

            JSONObject varName = new JSONObject();
            varName.put("type", "string");
            varName.put("description", "Exact variable name to clear (case-sensitive; match ASM's convention precisely, e.g. '# DISCLOSURE_ID [1]').");
            // minLength is only advisory to the caller; execute checks for an empty name again on
            // its own.
            varName.put("minLength", 1);
            properties.put("variableName", varName);

            JSONObject testCaseName = new JSONObject();
            testCaseName.put("type", "string");
            testCaseName.put("description", "Name of the test case to modify. Optional; defaults to the active test case.");
            // testCaseName is left out of the required list, so callers may omit it.
            properties.put("testCaseName", testCaseName);

            JSONArray required = new JSONArray();
            required.put("pageIndex");
            required.put("transactionIndex");
            required.put("variableName");

            schema.put("required", required);
            schema.put("properties", properties);
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // A missing required key makes getInt/getString throw JSONException, which the catch
            // below wraps in a RuntimeException rather than returning an error result.
            int pageIndex = args.getInt("pageIndex");
            int transactionIndex = args.getInt("transactionIndex");
            String variableName = args.getString("variableName");
            // An absent testCaseName becomes null, which resolveTestCase treats as "use the active
            // test case".
            String testCaseName = args.optString("testCaseName", null);

            if (variableName == null || variableName.isEmpty()) {
                return errorResult("invalid_variable_name", "variableName must not be empty.");
            }

            HTTPTestCase testCase = resolveTestCase(testCaseName);
            if (testCase == null) {
                // A failed named lookup and a missing active test case are reported under
                // different error codes.
                if (testCaseName != null && !testCaseName.trim().isEmpty()) {
                    return errorResult("test_case_not_found",
                            "Test case '" + testCaseName + "' not found in any loaded repository.");
                }
                return errorResult("no_test_case", "No test case is currently open. Open one or pass testCaseName.");
            }

            HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
            if (txn == null) {
                // When pageIndex exceeds the page count, the transaction count passed for the
                // message is 0; for example, pageIndex 5 on a three-page test case reports 0.
                return errorResult("invalid_transaction_index",
                        McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex,
                                testCase.getNumberPages() >= pageIndex ? testCase.getPage(pageIndex - 1).getCompositeSize() : 0));
            }

            // Collect matching filters first so we can report them in the
            // response and remove them from a snapshot list rather than
            // while iterating the filter list.
            List<HttpFilter> toRemove = new ArrayList<>();
            List<String> removedDescriptions = new ArrayList<>();

            HttpFilterList filters = txn.getFilters();
            if (filters != null) {
                for (int i = 0; i < filters.size(); i++) {
                    HttpFilter f = filters.getFilter(i);
                    // Matching is case-sensitive exact equality, so '# DISCLOSURE_ID [1]' does not
                    // match '# DISCLOSURE_ID [2]', and filters with a null variable name never
                    // match.
                    if (f != null && variableName.equals(f.getVariableName())) {
                        toRemove.add(f);
                        CharSequence d = f.getDescription();
                        // A filter without a description is listed by its simple class name
                        // instead.
                        removedDescriptions.add(d == null ? f.getClass().getSimpleName() : d.toString());
                    }
                }
            }

            final HttpFilterList finalFilters = filters;
            // The Runnable only removes the filters already collected; it does no matching of its
            // own.
            Runnable mutate = new Runnable() {
                @Override
                public void run() {
                    if (finalFilters != null) {
                        for (HttpFilter f : toRemove) {
                            finalFilters.removeFilter(f);
                        }
                    }
                }
            };
            // The list mutation goes through runOnUiThread, and the UI refresh is requested after
            // it.
            BackupTestcaseTool.runOnUiThread(mutate);
            testCaseProvider.refreshUI();

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("testCaseName", testCase.getName());
            result.put("pageIndex", pageIndex);
            result.put("transactionIndex", transactionIndex);
            result.put("variableName", variableName);
            // removedCount and removedDescriptions describe the filters collected before the
            // mutation ran.
            result.put("removedCount", toRemove.size());
            JSONArray descs = new JSONArray();
            for (String d : removedDescriptions) descs.put(d);
            result.put("removedDescriptions", descs);
            result.put("message", String.format(
                    "Removed %d Filter-API binding(s) for variable '%s' on page %d transaction %d.",
                    toRemove.size(), variableName, pageIndex, transactionIndex));
            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * A non-blank name is looked up through ListPagesTool; a null or blank one falls back to the
     * active test case.
     */
    private HTTPTestCase resolveTestCase(String testCaseName) {
        if (testCaseName != null && !testCaseName.trim().isEmpty()) {
            return ListPagesTool.resolveTestCase(testCaseName);
        }
        return testCaseProvider.getActiveTestCase();
    }

    /**
     * Any JSONException while filling the object is swallowed, so a partial error object may be
     * returned.
     */
    private JSONObject errorResult(String error, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error", error);
            result.put("message", message);
        } catch (JSONException e) {
            // ignore
        }
        return result;
    }
}
