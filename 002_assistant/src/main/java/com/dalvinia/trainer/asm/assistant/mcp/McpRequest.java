package com.dalvinia.trainer.asm.assistant.mcp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an MCP (Model Context Protocol) JSON-RPC 2.0 request.
 *
 * <p>This class parses and encapsulates JSON-RPC 2.0 request messages as defined
 * by the MCP specification. Requests include a method name and optional parameters.</p>
 * <p>Requests without an {@code id} field are notifications and must not receive
 * a response per the JSON-RPC 2.0 specification.</p>
 */
public class McpRequest {

    private final String jsonrpc;
    private final Object id;
    private final String method;
    private final JSONObject params;
    private final boolean hasId;

    /**
     * Creates a Request from a JSON object.
     *
     * @param json the JSON object representing a JSON-RPC 2.0 request
     * @throws IllegalArgumentException if the JSON is invalid or missing required fields
     */
    public McpRequest(JSONObject json) {

        try {
            this.jsonrpc = json.optString("jsonrpc", "2.0");
            this.hasId = json.has("id");
            this.id = json.opt("id");
            this.method = json.getString("method");
            JSONObject p = json.optJSONObject("params");
            this.params = (p != null) ? p : new JSONObject();
        } catch (JSONException e) {
            throw new IllegalArgumentException("Invalid JSON-RPC request", e);
        }
    }

    /**
     * Creates a Request with the specified parameters.
     *
     * @param id the request ID (for correlating responses), or null for notifications
     * @param method the method name to invoke
     * @param params the method parameters
     */
    public McpRequest(String id, String method, JSONObject params) {

        this.jsonrpc = "2.0";
        this.hasId = (id != null);
        this.id = id;
        this.method = method;
        this.params = params;
    }

    /**
     * Gets the JSON-RPC version identifier.
     *
     * @return the JSON-RPC version (typically "2.0")
     */
    public String getJsonrpc() {

        return jsonrpc;
    }

    /**
     * Gets the request ID, a string or a number as the client sent it. Returns null for notifications.
     *
     * @return the request ID, or null if notification
     */
    public Object getId() {

        return id;
    }

    /**
     * Gets the method name being invoked.
     *
     * @return the method name (e.g., "tools/list", "tools/call")
     */
    public String getMethod() {

        return method;
    }

    /**
     * Gets the method parameters.
     *
     * @return the parameters object
     */
    public JSONObject getParams() {

        return params;
    }

    /**
     * Returns true if this request is a notification (no {@code id} field).
     *
     * <p>Per JSON-RPC 2.0, notifications must not receive a response.</p>
     *
     * @return true if this is a notification
     */
    public boolean isNotification() {

        return !hasId;
    }

    /**
     * Gets the tool name from params (convenience method for tools/call).
     *
     * @return the tool name, or empty string if not present
     */
    public String getToolName() {

        return params.optString("name");
    }

    /**
     * Gets the tool arguments from params (convenience method for tools/call).
     *
     * @return the arguments object, or null if not present
     */
    public JSONObject getToolArguments() {

        return params.optJSONObject("arguments");
    }

    /**
     * Converts this request to a JSON object.
     *
     * @return JSON representation including jsonrpc, id, method, and params
     */
    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("jsonrpc", jsonrpc);
            json.put("id", id);
            json.put("method", method);
            json.put("params", params);
            return json;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create JSON", e);
        }
    }

    @Override
    public String toString() {

        return toJSON().toString();
    }
}
