package com.dalvinia.trainer.asm.assistant.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the MCP server over HTTP the way an outside AI client does.
 */
class McpServerTest {

    private final HttpClient client = HttpClient.newHttpClient();
    private McpServer server;

    /** A small tool that adds two numbers. */
    private static final class AddTool implements McpTool {
        public String getName() { return "add"; }
        public String getDescription() { return "Adds a and b"; }
        public JSONObject getInputSchema() {
            return new JSONObject("{\"type\":\"object\",\"properties\":{\"a\":{\"type\":\"number\"},"
                    + "\"b\":{\"type\":\"number\"}},\"required\":[\"a\",\"b\"]}");
        }
        public JSONObject execute(JSONObject params) {
            return new JSONObject().put("sum", params.getDouble("a") + params.getDouble("b"));
        }
    }

    @BeforeEach
    void start() throws Exception {
        McpToolRegistry registry = new McpToolRegistry();
        registry.registerTool(new AddTool());
        server = new McpServer(registry, 0);
        server.start();
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private HttpResponse<String> send(String method, String sessionId, String body) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(server.getServerUrl()));
        if (sessionId != null) {
            b.header("Mcp-Session-Id", sessionId);
        }
        b.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        return client.send(b.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static String call(int id, String method, String params) {
        return "{\"jsonrpc\":\"2.0\",\"id\":" + id + ",\"method\":\"" + method + "\",\"params\":" + params + "}";
    }

    @Test
    void clientSessionListsAndCallsTools() throws Exception {
        HttpResponse<String> init = send("POST", null,
                call(1, "initialize", "{\"clientInfo\":{\"name\":\"test\"}}"));
        assertEquals(200, init.statusCode());
        String session = init.headers().firstValue("Mcp-Session-Id").orElse(null);
        assertNotNull(session);
        assertEquals("2025-03-26", new JSONObject(init.body()).getJSONObject("result").getString("protocolVersion"));

        JSONObject list = new JSONObject(send("POST", session, call(2, "tools/list", "{}")).body());
        assertEquals("add", list.getJSONObject("result").getJSONArray("tools").getJSONObject(0).getString("name"));

        JSONObject result = new JSONObject(send("POST", session,
                call(3, "tools/call", "{\"name\":\"add\",\"arguments\":{\"a\":2,\"b\":3.5}}")).body());
        assertEquals(3, result.get("id"));
        String text = result.getJSONObject("result").getJSONArray("content").getJSONObject(0).getString("text");
        assertEquals(5.5, new JSONObject(text).getDouble("sum"));

        JSONObject invalid = new JSONObject(send("POST", session,
                call(4, "tools/call", "{\"name\":\"add\",\"arguments\":{\"a\":\"two\",\"b\":1}}")).body());
        assertEquals(McpResponse.ERROR_INVALID_PARAMS, invalid.getJSONObject("error").getInt("code"));

        JSONObject unknown = new JSONObject(send("POST", session,
                call(5, "tools/call", "{\"name\":\"nope\",\"arguments\":{}}")).body());
        assertEquals(McpResponse.ERROR_TOOL_NOT_FOUND, unknown.getJSONObject("error").getInt("code"));

        HttpResponse<String> notification = send("POST", session,
                "{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
        assertEquals(202, notification.statusCode());
        assertEquals("", notification.body());

        assertEquals(200, send("DELETE", session, null).statusCode());
        assertEquals(404, send("POST", session, call(6, "tools/list", "{}")).statusCode());
    }

    @Test
    void requestsWithoutValidSessionOrBodyAreRefused() throws Exception {
        assertEquals(404, send("POST", null, call(1, "tools/list", "{}")).statusCode());
        assertEquals(404, send("POST", "no-such-session", call(1, "tools/list", "{}")).statusCode());

        HttpResponse<String> malformed = send("POST", null, "{not json");
        assertEquals(McpResponse.ERROR_PARSE_ERROR, new JSONObject(malformed.body()).getJSONObject("error").getInt("code"));

        assertEquals(405, send("GET", null, null).statusCode());
        assertTrue(server.isRunning());
    }
}
