package com.dalvinia.trainer.asm.assistant.mcp;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registry for MCP tools.
 * 
 * Provides tool registration, discovery, and execution coordination.
 * Implements MCP protocol methods for tool management.
 */
public class McpToolRegistry {
    
    private final Map<String, McpTool> tools;
    
    public McpToolRegistry() {
        // LinkedHashMap keeps registration order, so listTools and getAllTools both iterate tools
        // in the order they were added.
        this.tools = new LinkedHashMap<>();
    }
    
    /**
     * Register a tool.
     * 
     * @param tool Tool to register
     * @throws IllegalArgumentException if tool name is empty or already registered
     */
    public void registerTool(McpTool tool) {
        // A null tool fails with NullPointerException, not IllegalArgumentException.
        if (tool == null) {
            throw new NullPointerException("Tool cannot be null");
        }
        
        String name = tool.getName();
        // Whitespace-only names are rejected. Other names are stored untrimmed, so a later lookup
        // must match the name exactly.
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Tool name cannot be empty");
        }
        
        // The existing tool is kept. Replacing one requires unregisterTool first.
        if (tools.containsKey(name)) {
            throw new IllegalArgumentException("Tool already registered: " + name);
        }
        
        tools.put(name, tool);
    }
    
    /**
     * Unregister a tool.
     * 
     * @param toolName Name of tool to remove
     * @return true if tool was removed, false if not found
     */
    public boolean unregisterTool(String toolName) {
        // registerTool never stores null, so a non-null removal result always means the name was
        // present.
        return tools.remove(toolName) != null;
    }
    
    /**
     * Get a tool by name.
     * 
     * @param toolName Name of tool
     * @return Tool implementation, or null if not found
     */
    public McpTool getTool(String toolName) {
        return tools.get(toolName);
    }
    
    /**
     * Check if a tool exists.
     * 
     * @param toolName Name of tool
     * @return true if tool is registered
     */
    public boolean hasTool(String toolName) {
        return tools.containsKey(toolName);
    }
    
    /**
     * Get count of registered tools.
     * 
     * @return Number of registered tools
     */
    public int getToolCount() {
        return tools.size();
    }
    
    /**
     * Get all registered tools.
     * 
     * @return Collection of all tools
     */
    public Collection<McpTool> getAllTools() {
        // This is a live view of the map, so later registrations show up in it, and removing
        // through it unregisters the tool.
        return tools.values();
    }
    
    /**
     * Generate tools list for MCP tools/list response.
     * 
     * @return JSON array of tool definitions
     */
    public JSONArray listTools() {
        try {
            JSONArray toolList = new JSONArray();
            
            for (McpTool tool : tools.values()) {
                JSONObject toolDef = new JSONObject();
                toolDef.put("name", tool.getName());
                toolDef.put("description", tool.getDescription());
                toolDef.put("inputSchema", tool.getInputSchema());
                
                toolList.put(toolDef);
            }
            
            return toolList;
            
        } catch (JSONException e) {
            // This unchecked wrapper is not caught by the JSONException handler around the
            // tools/list call. It reaches the catch-all in handleRequest and is reported as
            // "Internal error" with ERROR_INTERNAL_ERROR.
            throw new RuntimeException("Failed to create tool list", e);
        }
    }
    
    /**
     * Execute a tool by name.
     *
     * @param toolName Name of tool to execute
     * @param args Tool arguments
     * @return Tool execution result
     * @throws IllegalArgumentException if tool not found
     */
    public JSONObject executeTool(String toolName, JSONObject args) throws Exception {
        McpTool tool = tools.get(toolName);
        if (tool == null) {
            throw new IllegalArgumentException("Tool not found: " + toolName);
        }

        // Tools never receive null arguments; a missing argument object becomes an empty one.
        return tool.execute(args != null ? args : new JSONObject());
    }

    /**
     * Handle an MCP request.
     *
     * Dispatches to appropriate handler based on method name.
     *
     * @param request Parsed MCP request
     * @return MCP response, or null for notifications
     */
    public McpResponse handleRequest(McpRequest request) {
        try {
            String method = request.getMethod();

            // Notifications don't get a response
            if (request.isNotification()) {
                // This check runs before method dispatch, so even a notification with an unknown
                // method gets no reply.
                return null;
            }

            // Handle different MCP methods
            if ("initialize".equals(method)) {
                try {
                    // MCP initialize response
                    JSONObject result = new JSONObject();
                    result.put("protocolVersion", "2025-03-26");

                    JSONObject capabilities = new JSONObject();
                    JSONObject toolsCapability = new JSONObject();
                    // Advertises that no list-change notifications are sent; clients learn the
                    // tool set only through tools/list.
                    toolsCapability.put("listChanged", false);
                    capabilities.put("tools", toolsCapability);
                    result.put("capabilities", capabilities);

                    JSONObject serverInfo = new JSONObject();
                    serverInfo.put("name", "WPI Load Tester");
                    serverInfo.put("version", "7.0");
                    result.put("serverInfo", serverInfo);

                    return McpResponse.success(request.getId(), result);
                } catch (JSONException e) {
                    return McpResponse.error(request.getId(), McpResponse.ERROR_INTERNAL_ERROR,
                        "Failed to create initialize response", e.toString());
                }
            }

            if ("tools/list".equals(method)) {
                try {
                    // Return tool list
                    JSONObject result = new JSONObject();
                    result.put("tools", listTools());
                    return McpResponse.success(request.getId(), result);
                } catch (JSONException e) {
                    return McpResponse.error(request.getId(), McpResponse.ERROR_INTERNAL_ERROR,
                        "Failed to create tools list", e.toString());
                }
            }

            if ("tools/call".equals(method)) {
                String toolName = request.getToolName();
                JSONObject args = request.getToolArguments();

                // A blank tool name is reported as invalid params before any lookup happens.
                if (toolName == null || toolName.trim().isEmpty()) {
                    return McpResponse.error(request.getId(), McpResponse.ERROR_INVALID_PARAMS,
                        "Missing tool name");
                }

                // Check if tool exists first
                if (!hasTool(toolName)) {
                    return McpResponse.error(request.getId(), McpResponse.ERROR_TOOL_NOT_FOUND,
                        "Tool not found: " + toolName);
                }

                try {
                    // Tool call - execute and return result
                    JSONObject toolResult = executeTool(toolName, args);

                    try {
                        // Format result in MCP content format
                        JSONObject result = new JSONObject();
                        JSONArray content = new JSONArray();

                        JSONObject contentItem = new JSONObject();
                        contentItem.put("type", "text");
                        // The tool result becomes one text item holding its serialized JSON, so
                        // clients must parse the text to get structure back. A null result throws
                        // NullPointerException here, which the outer catch reports as
                        // ERROR_TOOL_EXECUTION_FAILED.
                        contentItem.put("text", toolResult.toString());
                        content.put(contentItem);

                        result.put("content", content);

                        return McpResponse.success(request.getId(), result);
                    } catch (JSONException jsonEx) {
                        return McpResponse.error(request.getId(), McpResponse.ERROR_INTERNAL_ERROR,
                            "Failed to format tool result", jsonEx.toString());
                    }

                } catch (Exception e) {
                    // getMessage() can be null, which gives "Tool execution failed: null"; the
                    // detail from toString() still carries the exception class.
                    return McpResponse.error(request.getId(), McpResponse.ERROR_TOOL_EXECUTION_FAILED,
                        "Tool execution failed: " + e.getMessage(),
                        e.toString());
                }
            }

            // Unknown method
            return McpResponse.error(request.getId(), McpResponse.ERROR_METHOD_NOT_FOUND,
                "Unknown method: " + method);

        } catch (Exception e) {
            // Catch-all for unexpected errors
            return McpResponse.error(request.getId(), McpResponse.ERROR_INTERNAL_ERROR,
                "Internal error: " + e.getMessage(),
                e.toString());
        }
    }
}
