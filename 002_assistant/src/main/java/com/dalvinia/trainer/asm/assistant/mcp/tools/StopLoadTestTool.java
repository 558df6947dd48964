/*
 * Stops a running load test, taking no arguments, by reaching the controller class through
 * reflection. It gets the instance from the static getInstance method, reads getStatus, and calls
 * endTest only when that status marks a running test. Each outcome, including a missing class or a
 * reflection error, is returned as a JSON object with success and message.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool to stop a running load test by delegating to the LoadtestController.
 */
public class StopLoadTestTool implements McpTool {

    private static final String CONTROLLER_CLASS = "com.aldelix.trainer.controller.LoadtestController";

    @Override
    public String getName() {
        return "stop_load_test";
    }

    @Override
    public String getDescription() {
        return "Gracefully stop a running load test (waits for users to finish current iterations).";
    }

    @Override
    public JSONObject getInputSchema() {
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
            Class<?> controllerClass = Class.forName(CONTROLLER_CLASS);
            // The receiver is null because getInstance is static.
            Object controller = controllerClass.getMethod("getInstance").invoke(null);
            // The returned Integer is cast and unboxed; a null there throws and lands in the
            // general catch below.
            int status = (Integer) controllerClass.getMethod("getStatus").invoke(controller);

            if (status != 1) { // 1 = running
                return message(false, "No load test is currently running.");
            }

            // endTest stops gracefully
            Method endTest = controllerClass.getMethod("endTest");
            // Reply is sent right after endTest returns, so "stopping" means a stop was requested,
            // not that users have finished.
            endTest.invoke(controller);
            return message(true, "Load test stopping gracefully.");
        } catch (ClassNotFoundException e) {
            return message(false, "LoadtestController class not available.");
        } catch (Exception e) {
            return message(false, "Failed to stop load test: " + e.getMessage());
        }
    }

    /**
     * JSONException is declared, so a failed put here propagates out of execute, including from
     * its catch blocks.
     */
    private JSONObject message(boolean success, String text) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("success", success);
        o.put("message", text);
        return o;
    }
}
