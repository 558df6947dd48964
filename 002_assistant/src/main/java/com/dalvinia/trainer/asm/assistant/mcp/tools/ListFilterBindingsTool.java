/*
 * Lists every `HttpFilter` attached to one transaction, whatever its target or message segment.
 * `execute` resolves the test case by name through `ListPagesTool.resolveTestCase`, or else takes
 * the active one, and locates the transaction with `McpToolUtils.findTransaction`. It then walks
 * the filter list. `describeFilter` turns each filter into JSON, using `segmentLabel` for the
 * segment number and the reflective `paramIdOf` for an optional `ParamID`. Lookup failures return
 * a `success` false object with an error code, and JSON failures are rethrown unchecked.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.FormFieldFilter;
import com.dalvinia.net.http.filter.HeaderValueFilter;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.net.http.filter.UrlQueryParameterFilter;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool: list_filter_bindings
 *
 * Enumerates every legacy Filter-API binding ({@link com.dalvinia.net.http.filter.HttpFilter}
 * subclass) on one transaction, regardless of target or segment. ASM-generated
 * variables ({@code # NAME [N]}) frequently live in the filter list rather than
 * the DataSource API, so they're invisible to {@code list_field_datasources} and
 * {@code list_header_datasources}. When a replay fails with "Missing user variable",
 * this is the tool that surfaces the binding (or its absence) so the agent can see
 * the real state of the transaction instead of guessing.
 */
public class ListFilterBindingsTool implements McpTool {

    /**
     * Consulted only when no usable `testCaseName` is passed in.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public ListFilterBindingsTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "list_filter_bindings";
    }

    @Override
    public String getDescription() {
        // The description tells callers when to prefer this tool over the two datasource listing
        // tools.
        return "List every legacy Filter-API binding on a transaction. These are substitutions stored "
            + "in the HttpFilter list (separate from the DataSource API that list_header_datasources / "
            + "list_field_datasources read). ASM-generated variables like '# NAME [N]' commonly live "
            + "here and become orphaned when the capturing page is deleted. Use this when replay reports "
            + "'Missing user variable' and the usual list tools don't show a binding.";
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

            JSONObject testCaseName = new JSONObject();
            testCaseName.put("type", "string");
            // The name is optional. `resolveTestCase` treats a blank or whitespace-only name as
            // absent.
            testCaseName.put("description", "Name of the test case to inspect. Optional; defaults to the active test case.");
            properties.put("testCaseName", testCaseName);

            schema.put("properties", properties);
            JSONArray required = new JSONArray();
            required.put("pageIndex");
            required.put("transactionIndex");
            // Only the indexes are required. A missing one makes `getInt` throw a `JSONException`,
            // which is rethrown unchecked.
            schema.put("required", required);

            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            int pageIndex = args.getInt("pageIndex");
            int transactionIndex = args.getInt("transactionIndex");
            // With a null default, an absent key leaves `testCaseName` null, which selects the
            // active test case.
            String testCaseName = args.optString("testCaseName", null);

            // Resolve the test case: explicit name (cross-repository) or active.
            HTTPTestCase testCase = resolveTestCase(testCaseName);
            if (testCase == null) {
                // The error is chosen by which lookup failed. A non-blank name that resolved
                // nothing gives `test_case_not_found`, while an absent or blank name means the
                // active-case lookup failed.
                if (testCaseName != null && !testCaseName.trim().isEmpty()) {
                    return errorResult("test_case_not_found",
                        "Test case '" + testCaseName + "' not found in any loaded repository.");
                }
                return errorResult("no_test_case",
                    "No test case is currently open. Open one or pass testCaseName.");
            }

            // Returns null for an out-of-range page or transaction. Both cases are reported under
            // the one `invalid_transaction_index` code.
            HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
            if (txn == null) {
                // The transaction count in the message is the page's composite size only when
                // `pageIndex` names a real page, and 0 otherwise. For example, page 5 in a 3-page
                // test case reports 0 transactions.
                return errorResult("invalid_transaction_index",
                    McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex,
                        pageIndex >= 1 && testCase.getNumberPages() >= pageIndex
                            ? testCase.getPage(pageIndex - 1).getCompositeSize()
                            : 0));
            }

            HttpFilterList filters = txn.getFilters();
            JSONArray filtersArray = new JSONArray();
            // A transaction without a filter list is not an error. It yields `count` 0 and an
            // empty `filters` array.
            if (filters != null) {
                for (int i = 0; i < filters.size(); i++) {
                    HttpFilter f = filters.getFilter(i);
                    // Null slots are skipped, but `i + 1` still records the real list position.
                    // Indexes can therefore have gaps, and `count` counts described filters, not
                    // the list size.
                    if (f == null) continue;
                    filtersArray.put(describeFilter(i + 1, f));
                }
            }

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("testCaseName", testCase.getName());
            result.put("pageIndex", pageIndex);
            result.put("transactionIndex", transactionIndex);
            result.put("count", filtersArray.length());
            result.put("filters", filtersArray);
            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Describe a single filter. Optional properties (variable name, paramID, tag,
     * prerequisite transaction, description) are only included when present.
     */
    static JSONObject describeFilter(int oneBasedIndex, HttpFilter f) throws JSONException {
        // Index, runtime class name, priority and segment label are always present. Every other
        // key is added only when the filter supplies a value.
        JSONObject info = new JSONObject();
        info.put("index", oneBasedIndex);
        // Uses the runtime subclass name, so the caller sees the concrete filter type rather than
        // `HttpFilter`.
        info.put("className", f.getClass().getSimpleName());
        info.put("priority", f.getPriority());
        info.put("messageSegment", segmentLabel(f.getMessageSegment()));

        String varName = f.getVariableName();
        if (varName != null) {
            info.put("variableName", varName);
        }

        // ParamID is not part of the base HttpFilter, so it is queried
        // reflectively and filters without it need no special code path.
        ParamID pid = paramIdOf(f);
        if (pid != null) {
            JSONObject pidJson = new JSONObject();
            pidJson.put("dataset", pid.getDataset());
            pidJson.put("field", pid.getField());
            info.put("paramID", pidJson);
        }

        if (f.getTag() != null) {
            info.put("tag", f.getTag());
        }
        // A prerequisite id of 0 is treated as "none" and left out of the output.
        if (f.getPrerequisiteTransactionID() != 0) {
            info.put("prerequisiteTransactionID", f.getPrerequisiteTransactionID());
        }

        // The `instanceof` checks run in this order and the first match decides `targetKind`. Only
        // header filters add an extra locator, `headerIndex`.
        if (f instanceof HeaderValueFilter) {
            info.put("targetKind", "header");
            info.put("headerIndex", ((HeaderValueFilter) f).getHeaderIndex());
        } else if (f instanceof UrlQueryParameterFilter) {
            info.put("targetKind", "query_parameter");
        } else if (f instanceof FormFieldFilter) {
            info.put("targetKind", "form_field");
        } else {
            info.put("targetKind", "other");
        }

        // The `CharSequence` is converted with `toString()` so the JSON holds a plain string.
        CharSequence desc = f.getDescription();
        if (desc != null) {
            info.put("description", desc.toString());
        }

        return info;
    }

    /**
     * Reflectively read {@code getParamID()} from the filter's runtime class.
     * Quietly returns {@code null} when the method is absent or doesn't yield a ParamID.
     */
    private static ParamID paramIdOf(HttpFilter f) {
        try {
            // `getMethod` finds only public methods, including inherited ones. Any failure (no
            // such method, access denied, or the getter throwing) falls into the catch and yields
            // null.
            Method m = f.getClass().getMethod("getParamID");
            Object result = m.invoke(f);
            // A getter that returns null or some other type is treated the same as having no
            // `ParamID`.
            return (result instanceof ParamID)
                ? (ParamID) result
                : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Maps segment numbers to the labels used in output. An unmapped value keeps its number, so 7
     * becomes `unknown(7)`.
     */
    static String segmentLabel(int segment) {
        switch (segment) {
            case 0:
                return "start_line";
            case 1:
                return "header";
            case 2:
                return "body";
            default:
                return "unknown(" + segment + ")";
        }
    }

    /**
     * Defers to {@link ListPagesTool#resolveTestCase} when a name is supplied;
     * otherwise returns the active test case.
     */
    private HTTPTestCase resolveTestCase(String testCaseName) {
        // A whitespace-only name falls through to the active test case, matching the blank check
        // in `execute`.
        if (testCaseName != null && !testCaseName.trim().isEmpty()) {
            return ListPagesTool.resolveTestCase(testCaseName);
        }
        return testCaseProvider.getActiveTestCase();
    }

    /**
     * JSON errors are swallowed so the error path never throws, though the returned object may
     * then be incomplete.
     */
    private JSONObject errorResult(String error, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error", error);
            result.put("message", message);
        } catch (JSONException ex) {
            // Ignore
        }
        return result;
    }
}
