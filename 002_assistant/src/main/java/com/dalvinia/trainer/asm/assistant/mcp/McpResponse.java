package com.dalvinia.trainer.asm.assistant.mcp;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents an MCP (Model Context Protocol) JSON-RPC 2.0 response.
 *
 * <p>This class creates and encapsulates JSON-RPC 2.0 response messages
 * as defined by the MCP specification. Responses can be success responses
 * with a result, or error responses with error details.</p>
 */
public class McpResponse {

    private final String jsonrpc;
    private final Object id;
    private JSONObject result;
    private JSONObject error;

    public static final int ERROR_PARSE_ERROR = -32700;
    public static final int ERROR_INVALID_REQUEST = -32600;
    public static final int ERROR_METHOD_NOT_FOUND = -32601;
    public static final int ERROR_INVALID_PARAMS = -32602;
    public static final int ERROR_INTERNAL_ERROR = -32603;
    public static final int ERROR_TOOL_NOT_FOUND = -32001;
    public static final int ERROR_TOOL_EXECUTION_FAILED = -32002;

    /**
     * Creates a success response.
     *
     * @param id the request ID this response corresponds to
     * @param result the result data
     * @return a success Response
     */
    public static McpResponse success(Object id, JSONObject result) {

        McpResponse response = new McpResponse(id);
        response.result = result;
        return response;
    }

    /**
     * Creates an error response.
     *
     * @param id the request ID this response corresponds to
     * @param code the error code
     * @param message the error message
     * @param data additional error data (optional)
     * @return an error Response
     */
    public static McpResponse error(Object id, int code, String message, String data) {

        try {
            McpResponse response = new McpResponse(id);
            response.error = new JSONObject();
            response.error.put("code", code);
            response.error.put("message", message);
            if (data != null) {
                response.error.put("data", data);
            }
            return response;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create error response", e);
        }
    }

    /**
     * Creates an error response.
     *
     * @param id the request ID this response corresponds to
     * @param code the error code
     * @param message the error message
     * @return an error Response
     */
    public static McpResponse error(Object id, int code, String message) {

        return error(id, code, message, null);
    }

    private McpResponse(Object id) {

        this.jsonrpc = "2.0";
        this.id = id;
    }

    public String getJsonrpc() {

        return jsonrpc;
    }

    public Object getId() {

        return id;
    }

    public JSONObject getResult() {

        return result;
    }

    public JSONObject getError() {

        return error;
    }

    public boolean isError() {

        if (error != null) {
            return true;
        }
        return false;
    }

    public JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put("jsonrpc", jsonrpc);
            json.put("id", id);

            if (error != null) {
                json.put("error", error);
            } else {
                json.put("result", result);
            }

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
