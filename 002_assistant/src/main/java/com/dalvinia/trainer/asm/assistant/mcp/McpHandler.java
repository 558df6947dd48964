package com.dalvinia.trainer.asm.assistant.mcp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.json.JSONObject;

/**
 * Jetty Handler that implements the Model Context Protocol (MCP) Streamable HTTP transport.
 *
 * <p>Handles {@code POST} requests with JSON-RPC 2.0 payloads at the {@code /mcp} endpoint.
 * Routes requests to the appropriate handler via {@link McpToolRegistry} and returns
 * JSON-RPC 2.0 responses. {@code DELETE} requests terminate a session.</p>
 *
 * <p>When a {@link McpSessionManager} is present, requests other than {@code initialize}
 * must carry a valid {@code Mcp-Session-Id} header. Missing or invalid sessions receive
 * HTTP 404 so the client can re-initialize. Notifications return 202 Accepted.</p>
 */
public class McpHandler extends AbstractHandler {

    private static final String MCP_SESSION_HEADER = "Mcp-Session-Id";
    private final McpToolRegistry registry;
    private final McpSessionManager sessionManager;

    /**
     * Creates a new MCP handler without session management.
     *
     * @param registry the tool registry for handling MCP requests
     * @throws NullPointerException if registry is null
     */
    public McpHandler(McpToolRegistry registry) {

        // A null session manager turns off both session checks and session creation, so every
        // request is accepted without an Mcp-Session-Id.
        this(registry, null);
    }

    /**
     * Creates a new MCP handler with optional session management.
     *
     * @param registry the tool registry for handling MCP requests
     * @param sessionManager the session manager, or null to disable session enforcement
     * @throws NullPointerException if registry is null
     */
    public McpHandler(McpToolRegistry registry, McpSessionManager sessionManager) {

        if (registry == null) {
            throw new NullPointerException("Tool registry cannot be null");
        }
        this.registry = registry;
        this.sessionManager = sessionManager;
    }

    /**
     * Handles HTTP requests to the MCP endpoint.
     *
     * <p>Only POST and DELETE requests to {@code /mcp} are supported. Other methods return 405.</p>
     *
     * @param target the request target (URI path)
     * @param baseRequest the Jetty request object
     * @param request the HTTP servlet request
     * @param response the HTTP servlet response
     * @throws IOException if an I/O error occurs
     * @throws ServletException if a servlet error occurs
     */
    @Override
    public void handle(String target, Request baseRequest, HttpServletRequest request,
                       HttpServletResponse response) throws IOException, ServletException {

        // Other paths are returned without setHandled, so Jetty treats them as unhandled. "/mcp"
        // and everything under "/mcp/" are accepted, but "/mcpx" is not.
        if (!"/mcp".equals(target) && !"/mcp/".equals(target) && !target.startsWith("/mcp/")) {
            return;
        }

        String method = request.getMethod();

        // DELETE terminates the session
        if ("DELETE".equalsIgnoreCase(method)) {
            // DELETE is handled before the method check and before any body parsing or session
            // check, so it never needs a valid session.
            handleDelete(request, response);
            baseRequest.setHandled(true);
            return;
        }

        if (!"POST".equalsIgnoreCase(method)) {
            // Only POST reaches the JSON-RPC path. sendError commits the response, so the request
            // is still marked handled afterwards.
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                    "Only POST and DELETE requests are supported");
            baseRequest.setHandled(true);
            return;
        }

        handlePost(request, response);
        baseRequest.setHandled(true);
    }

    /**
     * Handles a POST request containing a JSON-RPC request.
     */
    private void handlePost(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        try {
            // Read request body
            String requestJson = readRequestBody(request);

            // An empty or whitespace-only body gets a JSON-RPC parse error inside an HTTP 200, not
            // an HTTP 4xx. The error id is null because no request id could be read.
            if (requestJson == null || requestJson.trim().isEmpty()) {
                sendJsonError(response, HttpServletResponse.SC_OK,
                        McpResponse.ERROR_PARSE_ERROR, "Empty request body");
                return;
            }

            // Parse JSON-RPC request
            McpRequest mcpRequest;
            try {
                JSONObject json = new JSONObject(requestJson);
                mcpRequest = new McpRequest(json);
            } catch (Exception e) {
                // Any parse failure maps to -32700. This includes malformed JSON and the
                // IllegalArgumentException McpRequest throws when "method" is missing.
                sendJsonError(response, HttpServletResponse.SC_OK,
                        McpResponse.ERROR_PARSE_ERROR,
                        "Failed to parse request: " + e.getMessage());
                return;
            }

            // Session enforcement: non-initialize requests must carry a valid session
            String mcpMethod = mcpRequest.getMethod();
            // Computed once because it decides two things: skipping the session check here, and
            // creating a session after the registry replies.
            boolean isInitialize = "initialize".equals(mcpMethod);

            if (sessionManager != null && !isInitialize) {
                String sessionId = request.getHeader(MCP_SESSION_HEADER);
                // Runs before the notification branch, so a notification without a valid session
                // gets 404, not 202. This 404 body is plain JSON, not a JSON-RPC envelope.
                if (sessionId == null || !sessionManager.validateSession(sessionId)) {
                    response.setStatus(HttpServletResponse.SC_NOT_FOUND);
                    response.setContentType("application/json");
                    response.setCharacterEncoding("UTF-8");
                    PrintWriter writer = response.getWriter();
                    writer.print("{\"error\":\"Invalid or expired session." +
                            " Send initialize to create a new session.\"}");
                    writer.flush();
                    return;
                }
            }

            // Notifications return 202 Accepted with no body
            if (mcpRequest.isNotification()) {
                // Notifications never reach the registry or the schema validator.
                response.setStatus(HttpServletResponse.SC_ACCEPTED);
                return;
            }

            // Schema validation for tools/call requests
            if ("tools/call".equals(mcpMethod)) {
                String toolName = mcpRequest.getToolName();
                McpTool tool = registry.getTool(toolName);
                // An unknown tool name skips validation and goes straight to the registry, which
                // then produces its own reply.
                if (tool != null) {
                    String validationError = McpInputValidator.validate(
                            tool.getInputSchema(), mcpRequest.getToolArguments());
                    if (validationError != null) {
                        // A schema violation is rejected with -32602 before the tool is executed.
                        sendJsonError(response, HttpServletResponse.SC_OK,
                                McpResponse.ERROR_INVALID_PARAMS,
                                "Invalid arguments for tool '" + toolName + "': " + validationError);
                        return;
                    }
                }
            }

            // Handle the request
            McpResponse mcpResponse = registry.handleRequest(mcpRequest);

            // null response means no reply is sent, still return 202
            if (mcpResponse == null) {
                // The registry may return null for messages that get no reply. The client still
                // sees 202 with no body.
                response.setStatus(HttpServletResponse.SC_ACCEPTED);
                return;
            }

            // On successful initialize, create a session and include the session ID header
            if (isInitialize && sessionManager != null && !mcpResponse.isError()) {
                // Only an initialize the registry answered without error creates a session. params
                // is never null for a JSON-parsed request, and clientInfo may be null. The header
                // is set before the body is written because headers cannot change once the
                // response is committed.
                JSONObject clientInfo = mcpRequest.getParams().optJSONObject("clientInfo");
                String sessionId = sessionManager.createSession(clientInfo);
                response.setHeader(MCP_SESSION_HEADER, sessionId);
            }

            // Send JSON-RPC response
            response.setContentType("application/json");
            response.setCharacterEncoding("UTF-8");
            response.setStatus(HttpServletResponse.SC_OK);

            PrintWriter writer = response.getWriter();
            writer.print(mcpResponse.toString());
            writer.flush();

        } catch (Exception e) {
            // Any other exception, including one thrown by a tool or the registry, becomes -32603
            // with HTTP 200.
            sendJsonError(response, HttpServletResponse.SC_OK,
                    McpResponse.ERROR_INTERNAL_ERROR,
                    "Handler error: " + e.getMessage());
        }
    }

    /**
     * Handles a DELETE request to terminate a session.
     * Always responds with 200.
     */
    private void handleDelete(HttpServletRequest request, HttpServletResponse response)
            throws IOException {

        if (sessionManager != null) {
            String sessionId = request.getHeader(MCP_SESSION_HEADER);
            if (sessionId != null) {
                sessionManager.removeSession(sessionId);
            }
        }
        // Always 200, whether the session existed, the header was absent, or session management is
        // off.
        response.setStatus(HttpServletResponse.SC_OK);
    }

    /**
     * Reads the request body as a string.
     */
    private String readRequestBody(HttpServletRequest request) throws IOException {

        StringBuilder jsonBuilder = new StringBuilder();
        BufferedReader reader = request.getReader();
        String line;
        while ((line = reader.readLine()) != null) {
            // readLine drops line terminators, so lines are joined with no separator. In valid
            // JSON a raw line break can only be whitespace between tokens.
            jsonBuilder.append(line);
        }
        return jsonBuilder.toString();
    }

    /**
     * Sends a JSON-RPC error response.
     */
    private void sendJsonError(HttpServletResponse response, int httpStatus,
                               int jsonRpcCode, String message) throws IOException {

        // The id is null because the failing request's id is not carried here. Every caller passes
        // HTTP 200, so JSON-RPC errors never change the HTTP status.
        McpResponse errorResponse = McpResponse.error(null, jsonRpcCode, message);
        response.setContentType("application/json");
        response.setCharacterEncoding("UTF-8");
        response.setStatus(httpStatus);

        PrintWriter writer = response.getWriter();
        writer.print(errorResponse.toString());
        writer.flush();
    }

    /**
     * Gets the tool registry backing this handler.
     *
     * @return the tool registry
     */
    public McpToolRegistry getRegistry() {

        return registry;
    }

    /**
     * Gets the session manager.
     *
     * @return the session manager, or null if session management is disabled
     */
    public McpSessionManager getSessionManager() {

        return sessionManager;
    }
}
