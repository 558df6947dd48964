/*
 * Stops a running load test by reaching the controller through reflection, so it needs no
 * compile-time link to the controller class. It reads the controller's status first and calls halt
 * only when a test is running. Every outcome, including reflection failures, comes back as a
 * {success, message} object rather than a thrown exception.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immediately halts a running load test.
 *
 * Calls LoadtestController.halt() via reflection. If no load test is running,
 * it reports failure without calling halt().
 */
public class HaltLoadTestTool implements McpTool {

    private static final String CONTROLLER_CLASS =
            "com.aldelix.trainer.controller.LoadtestController";

    @Override
    public String getName() {
        return "halt_load_test";
    }

    @Override
    public String getDescription() {
        return "Force-stop the running load test immediately (may produce incomplete results).";
    }

    @Override
    public JSONObject getInputSchema() {
        // Empty properties and required lists declare that the tool takes no arguments, so execute
        // ignores args.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            schema.put("properties", new JSONObject());
            schema.put("required", new JSONArray());
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to build input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            Class<?> c = Class.forName(CONTROLLER_CLASS);
            Method getInstance = c.getMethod("getInstance");
            // getInstance is static, so it is invoked with a null receiver.
            Object controller = getInstance.invoke(null);

            // Status 1 means a load test is running; otherwise report that
            // nothing is active.
            Method getStatus = c.getMethod("getStatus");
            // The cast unboxes the reflective result and assumes getStatus returns an int, which
            // arrives boxed as Integer.
            int status = (Integer) getStatus.invoke(controller);
            if (status != 1) {
                return message(false, "No load test is currently running.");
            }

            Method halt = c.getMethod("halt");
            halt.invoke(controller);
            return message(true, "Load test halted immediately. Results may be incomplete.");
        } catch (ClassNotFoundException e) {
            return message(false, "LoadtestController class not available.");
        } catch (Exception e) {
            return message(false, "Failed to halt load test: " + e.getMessage());
        }
    }

    /**
     * Builds the result shape shared by every return path in execute.
     */
    private JSONObject message(boolean success, String msg) throws JSONException {
        JSONObject r = new JSONObject();
        r.put("success", success);
        r.put("message", msg);
        return r;
    }
}
