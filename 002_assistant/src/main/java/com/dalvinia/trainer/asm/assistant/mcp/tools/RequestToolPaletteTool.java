/*
 * Gives the model a way to ask for tools outside its current palette without running anything
 * itself. The schema's enum of capability values is built from every Capability wire-name. execute
 * checks the requested name with Capability.fromWireName and answers either valid true with the
 * canonical name or valid false with an error. execute itself loads nothing; it only returns this
 * acknowledgement.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.palette.Capability;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the model declare which capability it needs but lacks with its current tools. It does NOT
 * execute anything: {@link #execute} only validates the requested wire-name and returns a trivial
 * acknowledgement echoing the capability (and the optional tuning {@code reason}).
 */
public class RequestToolPaletteTool implements McpTool {

    @Override
    public String getName() {
        return "request_tool_palette";
    }

    @Override
    public String getDescription() {
        // This palette text is written by hand, unlike the enum in the schema, which is read from
        // Capability.
        return "Load a different palette of tools when the tools you currently have cannot do what the user "
                + "asked. You are only shown the tools for the user's current workflow position; other palettes exist "
                + "but their tools are hidden until you request them here. Choose the palette whose tools you need "
                + "and they will be loaded for the rest of this turn, then call the one you need. Palettes: "
                + "configure (debug & configure a test case: create/list/delete extractors, datasources, detection "
                + "rules, ASM auto-correlation, orphan cookies, diagnose variables, run and inspect single-user "
                + "replay, page think-time/status-code/goals); structure_edit (test-case structure ops: list test "
                + "cases/pages, backup, copy pages, delete pages, strip static resources); run (start/stop/configure "
                + "a load test and monitor it live); report_analysis (analyze completed results: page metrics, "
                + "trends, slowest transactions, capacity, degradation, server metrics); report_generation (generate "
                + "and edit a results report).";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject capability = new JSONObject();
            capability.put("type", "string");
            JSONArray enumValues = new JSONArray();
            // Reading the enum from Capability.values() means that adding a Capability constant
            // adds its wire-name here without editing this tool, in the enum's declaration order.
            for (Capability c : Capability.values()) {
                enumValues.put(c.wireName());
            }
            capability.put("enum", enumValues);
            capability.put("description", "The capability you need but cannot perform with your current "
                    + "tools. The controller maps this to the palette that contains those tools.");
            properties.put("capability", capability);

            JSONObject reason = new JSONObject();
            reason.put("type", "string");
            reason.put("description", "Optional. Brief note on what you could not do with the current tools. "
                    + "Used ONLY for tuning palette boundaries (telemetry); it does NOT affect which palette is loaded.");
            properties.put("reason", reason);

            schema.put("properties", properties);

            // Only capability is required. The reason field is optional and affects execute only
            // by being echoed back.
            JSONArray required = new JSONArray();
            required.put("capability");
            schema.put("required", required);

            return schema;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    /**
     * Validates only that the requested capability is a known wire-name and echoes the validated
     * capability so the model can see confirmation.
     */
    @Override
    public JSONObject execute(JSONObject args) throws Exception {

        JSONObject result = new JSONObject();
        // This key appears in both the success and the error replies, so every response names the
        // tool that produced it.
        result.put("action", "request_tool_palette");

        // A null args object or a missing key yields null instead of throwing, and that null is
        // passed to fromWireName like any other name.
        String wire = args != null ? args.optString("capability", null) : null;
        String reason = args != null ? args.optString("reason", null) : null;

        Capability capability = Capability.fromWireName(wire);
        if (capability == null) {
            // Bad/missing capability: report exactly what happened so the model
            // self-corrects instead of assuming a palette loaded.
            result.put("valid", false);
            // String concatenation prints a missing capability as 'null', so the model sees
            // exactly what it sent.
            result.put("error", "Unknown capability '" + wire + "'. No palette was loaded. "
                    + "Choose one of the listed capability values.");
            return result;
        }

        result.put("valid", true);
        // The echoed name comes from the matched Capability, not from the raw input.
        result.put("capability", capability.wireName());
        // An empty reason is dropped, so the key appears only when the model supplied some text.
        if (reason != null && !reason.isEmpty()) {
            result.put("reason", reason);
        }
        return result;
    }
}
