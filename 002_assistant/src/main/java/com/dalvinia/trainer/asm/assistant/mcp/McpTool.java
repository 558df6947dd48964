package com.dalvinia.trainer.asm.assistant.mcp;

import org.json.JSONObject;

/**
 * Defines the contract for MCP (Model Context Protocol) tools that can be exposed to AI assistants.
 *
 * <p>Implementers must provide all methods to define tool metadata and behavior.
 * Tools are executed when AI requests arrive with a {@code tools/call} method.</p>
 */
public interface McpTool {

    /**
     * Returns the unique name of this tool.
     *
     * @return the tool name
     */
    String getName();

    /**
     * Returns the human-readable description of what this tool does.
     *
     * @return the tool description
     */
    String getDescription();

    /**
     * Returns the JSON Schema definition of this tool's input parameters.
     *
     * <p>The schema may declare properties with types and a list of required fields.</p>
     *
     * @return the input schema as a JSONObject
     */
    JSONObject getInputSchema();

    /**
     * Executes this tool with the given parameters.
     *
     * @param params the parameters as a JSON object
     * @return the result as a JSON object
     * @throws Exception if tool execution fails
     */
    JSONObject execute(JSONObject params) throws Exception;
}
