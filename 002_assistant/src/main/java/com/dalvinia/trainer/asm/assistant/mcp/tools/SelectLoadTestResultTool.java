/*
 * Records the agent's choice of load test result in the shared ActiveLoadTestResultProvider, so
 * that later tools read from that result. execute trims the given name. A missing, null or blank
 * name clears the selection. Any other name is passed to the provider and the provider's resulting
 * active context is echoed back. When the provider rejects the name with an
 * IllegalArgumentException, the reply carries the error plus the result names it lists for the
 * open repository.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the LLM agent pin a specific load test result from the currently-open
 * repository as the focus for subsequent tool calls. Pass the result name
 * returned by list_load_test_results; pass null or empty string to clear
 * the selection and revert to the default active result.
 */
public class SelectLoadTestResultTool implements McpTool {

    /**
     * May be null; execute checks for this and returns an error object instead of throwing.
     */
    private final ActiveLoadTestResultProvider resultProvider;

    public SelectLoadTestResultTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    @Override
    public String getName() {
        return "select_load_test_result";
    }

    @Override
    public String getDescription() {
        return "Pin a specific load test result from the currently-open repository as the target "
            + "for subsequent tool calls (get_test_result_summary, get_load_test_metrics, "
            + "get_load_test_page_metrics, etc.). Pass the result name as returned by "
            + "list_load_test_results. Pass an empty or missing name to clear the selection "
            + "and revert to the default active result. Selection persists until changed; "
            + "use this to query the same result with multiple tools or to iterate through "
            + "results for a side-by-side comparison.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();
            JSONObject nameProp = new JSONObject();
            nameProp.put("type", "string");
            nameProp.put("description", "Result name from list_load_test_results. Omit or pass empty string to clear the current selection.");
            properties.put("name", nameProp);

            schema.put("properties", properties);
            // Nothing is required, so calling with an empty object clears the selection.
            schema.put("required", new JSONArray());
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        JSONObject out = new JSONObject();
        // These replies carry no success flag; the presence of the error key is what marks a
        // failure.
        if (resultProvider == null) {
            out.put("error", "Result provider unavailable");
            return out;
        }

        // optString with a null fallback returns null when the key is absent, and a null args
        // object is handled the same way. A name of "  " trims to "" and so clears the selection.
        String rawName = args == null ? null : args.optString("name", null);
        String name = rawName == null ? null : rawName.trim();

        if (name == null || name.isEmpty()) {
            resultProvider.clearSelection();
            // JSONObject.NULL keeps the key present with a JSON null value instead of omitting it.
            out.put("selectedResultName", JSONObject.NULL);
            out.put("cleared", true);
            return out;
        }

        try {
            // The catch below handles only IllegalArgumentException from this call; any other
            // exception propagates out of execute.
            resultProvider.setSelectedResultName(name);
            out.put("selectedResultName", name);
            out.put("cleared", false);
            // Echo the active context so the agent knows what tools will target next.
            try {
                // Failures here are swallowed so the selection is still reported; the active
                // object is omitted when the context or its result is null.
                ActiveLoadTestResultProvider.LoadTestContext ctx =
                        resultProvider.getActiveLoadTestContext();
                if (ctx != null && ctx.getResult() != null) {
                    JSONObject active = new JSONObject();
                    active.put("name", ctx.getResult().getName());
                    active.put("running", ctx.isRunning());
                    out.put("active", active);
                }
            } catch (Exception ignored) {}
            return out;
        } catch (IllegalArgumentException e) {
            // The error text comes straight from the provider's exception message.
            out.put("error", e.getMessage());
            // Tell the agent what to pick instead.
            JSONArray availableArr = new JSONArray();
            try {
                // Names that are null are skipped, and if listing fails the reply still contains
                // an empty available array.
                List<ActiveLoadTestResultProvider.LoadtestResultSummary> all = resultProvider.listResultsInOpenRepository();
                for (ActiveLoadTestResultProvider.LoadtestResultSummary s : all) {
                    if (s.getName() != null) availableArr.put(s.getName());
                }
            } catch (Exception ignored) {}
            out.put("available", availableArr);
            return out;
        }
    }
}
