package com.dalvinia.trainer.asm.assistant.mcp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.json.JSONObject;

/**
 * HTTP server that implements the Model Context Protocol (MCP) Streamable HTTP transport.
 *
 * <p>McpServer provides a server implementation using Jetty's native handler API,
 * exposing tools via the MCP protocol that AI assistants can discover and invoke.
 * The server finds an available port by trying the preferred port and the following
 * ones, falling back to an ephemeral port.</p>
 *
 * <p><b>Transport:</b> Messages are sent via POST requests to the /mcp endpoint and
 * handled by {@link McpHandler}. Session management uses the Mcp-Session-Id header.</p>
 */
public class McpServer {

    private static final int DEFAULT_PORT = 9100;
    private static final int MAX_PORT_ATTEMPTS = 10;
    /**
     * The server binds to loopback only. The advertised URL uses the name "localhost".
     */
    private static final String LOCALHOST = "127.0.0.1";

    private final McpToolRegistry registry;
    private final int preferredPort;
    /**
     * start and stop synchronize on this lock. The getters read running and port without it.
     */
    private final Object lock = new Object();

    private Server jettyServer;
    private ServerConnector connector;
    private McpSessionManager sessionManager;
    private int port;
    private boolean running;

    /**
     * Creates a new MCP server with the default port (9100).
     *
     * @param registry the tool registry containing available tools
     * @throws NullPointerException if registry is null
     */
    public McpServer(McpToolRegistry registry) {

        this(registry, DEFAULT_PORT);
    }

    /**
     * Creates a new MCP server with the specified preferred port.
     *
     * @param registry the tool registry containing available tools
     * @param preferredPort the preferred port (uses nearest available if occupied)
     * @throws NullPointerException if registry is null
     */
    public McpServer(McpToolRegistry registry, int preferredPort) {

        if (registry == null) {
            throw new NullPointerException("Tool registry cannot be null");
        }
        this.registry = registry;
        this.preferredPort = preferredPort;
        this.port = 0;
        this.running = false;
    }

    /**
     * Starts the MCP HTTP server on the first available port.
     *
     * @throws IOException if the server fails to start
     */
    public void start() throws IOException {

        synchronized (lock) {
            if (running) {
                throw new IllegalStateException("Server is already running");
            }

            // The probe and Jetty's bind are separate steps. If the port is taken in between,
            // jettyServer.start fails and start throws IOException with running still false.
            int portToTry = resolveAvailablePort();

            try {
                jettyServer = new Server();

                HttpConfiguration config = new HttpConfiguration();
                // Output buffer is 1,048,576 bytes (1 MiB). Request and response headers are
                // limited to 32,768 bytes (32 KiB) each.
                config.setOutputBufferSize(1_048_576);
                config.setRequestHeaderSize(32_768);
                config.setResponseHeaderSize(32_768);

                connector = new ServerConnector(jettyServer, new HttpConnectionFactory(config));
                connector.setPort(portToTry);
                connector.setHost(LOCALHOST);
                jettyServer.addConnector(connector);

                // Create session manager and register cleanup timer
                sessionManager = new McpSessionManager();
                // A fresh manager is created on every start, so sessions never survive a
                // stop/start cycle.
                sessionManager.startCleanupTimer();

                jettyServer.setHandler(new McpHandler(registry, sessionManager));

                System.out.println("MCP Server: Jetty " + Server.getVersion()
                        + " starting on " + LOCALHOST + ":" + portToTry);

                jettyServer.start();

                // When port 0 was requested, Jetty assigned an ephemeral port
                port = connector.getLocalPort();
                // The actual port can only be read after start. With port 0 requested, Jetty picks
                // an ephemeral port. running becomes true only once Jetty has started.
                running = true;

                System.out.println("MCP Server: started on port " + port + " - URL: " + getServerUrl());
            } catch (Exception e) {
                // Jetty is stopped on failure so a later start can retry.
                cleanupJetty();
                throw new IOException("Failed to start MCP server: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Stops the MCP server.
     * This method is safe to call if the server is not running.
     */
    public void stop() {

        synchronized (lock) {
            if (!running) {
                return;
            }

            System.out.println("MCP Server: stopping on port " + port);

            if (sessionManager != null) {
                sessionManager.stopCleanupTimer();
                // The manager is dropped so the next start creates a new one with a new timer.
                sessionManager = null;
            }

            cleanupJetty();
            running = false;
            // Reset to 0 to match getPort's contract for a stopped server.
            port = 0;

            System.out.println("MCP Server: stopped");
        }
    }

    /**
     * Gets the URL of the running MCP server.
     *
     * @return the server URL (e.g., "http://localhost:54321/mcp")
     * @throws IllegalStateException if the server is not running
     */
    public String getServerUrl() {

        if (!running) {
            throw new IllegalStateException("Server is not running");
        }
        return "http://localhost:" + port + "/mcp";
    }

    /**
     * Gets the port number the server is listening on.
     *
     * @return the port number (returns 0 if server is not running)
     */
    public int getPort() {

        return port;
    }

    /**
     * Checks if the server is currently running.
     *
     * @return true if the server is running, false otherwise
     */
    public boolean isRunning() {

        return running;
    }

    /**
     * Gets the tool registry backing this server.
     *
     * @return the tool registry
     */
    public McpToolRegistry getRegistry() {

        return registry;
    }

    /**
     * Handles an MCP request programmatically.
     *
     * @param requestJson the JSON-RPC request as a JSON string
     * @return the JSON-RPC response as a JSON string, or null if there is no response
     */
    public String handleRequest(String requestJson) {
        try {
            JSONObject json = new JSONObject(requestJson);
            McpRequest request = new McpRequest(json);
            McpResponse response = registry.handleRequest(request);
            return (response != null) ? response.toString() : null;
        } catch (Exception e) {
            // Any failure reports -32700, including exceptions from the registry or a tool. Unlike
            // McpHandler, this path performs no session check and no schema validation, and it
            // passes notifications to the registry.
            McpResponse errorResponse = McpResponse.error(null, McpResponse.ERROR_PARSE_ERROR,
                    "Failed to parse request: " + e.getMessage());
            return errorResponse.toString();
        }
    }

    /**
     * Finds an available port to bind to.
     *
     * <p>Tries the preferred port, then increments by 1 up to the attempt limit.
     * If all are occupied, returns 0 so Jetty auto-assigns an ephemeral port.</p>
     */
    private int resolveAvailablePort() {

        // Try preferred port and increment by 1
        for (int attempt = 0; attempt < MAX_PORT_ATTEMPTS; attempt++) {
            // With 9100 preferred, ports 9100 through 9109 are tried in order, then 0 is returned.
            int candidate = preferredPort + attempt;
            if (isPortAvailable(candidate)) {
                return candidate;
            }
            System.out.println("MCP Server: port " + candidate + " is occupied, trying next...");
        }

        // Ephemeral port - pass 0 to Jetty so it auto-assigns
        System.out.println("MCP Server: all ports " + preferredPort + "-"
                + (preferredPort + MAX_PORT_ATTEMPTS - 1)
                + " occupied, falling back to ephemeral port");
        return 0;
    }

    /**
     * Checks whether a port is available by attempting to bind a ServerSocket.
     *
     * @param portToCheck the port number to check
     * @return true if the port is available for binding
     */
    private boolean isPortAvailable(int portToCheck) {

        try (ServerSocket socket = new ServerSocket()) {
            // With address reuse off, the probe does not succeed on ports the OS is still holding.
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(LOCALHOST, portToCheck));
            // try-with-resources closes the probe socket before returning, which frees the port
            // for Jetty.
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void cleanupJetty() {

        if (jettyServer != null) {
            try {
                // Stop failures are only logged. The fields are cleared regardless, so start can
                // build a new server.
                jettyServer.stop();
            } catch (Exception e) {
                // Log but don't throw - we're cleaning up
                System.out.println("MCP Server: error stopping Jetty: " + e.getMessage());
            }
            jettyServer = null;
            connector = null;
        }
    }
}
