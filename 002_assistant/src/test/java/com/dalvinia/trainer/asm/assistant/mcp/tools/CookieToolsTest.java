package com.dalvinia.trainer.asm.assistant.mcp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;
import com.dalvinia.trainer.asm.assistant.mcp.tools.detectionrules.DetectionRuleStorage;

class CookieToolsTest {

    @TempDir
    Path folder;

    private ToolTestFixture fixture;
    private McpToolRegistry registry;
    private HttpTransaction orders;

    @BeforeEach
    void setUp() throws Exception {
        // no detection rules of the user's own
        System.setProperty(DetectionRuleStorage.PROPERTY_NAME, folder.resolve("rules").toString());
        fixture = new ToolTestFixture(folder);
        // the account page also fetches the orders, sending a timestamp cookie its script set
        String body = "[]";
        orders = ToolTestFixture.transaction(
            "GET /app/orders HTTP/1.1\r\n"
            + "Host: www.example.com\r\n"
            + "Cookie: SID=" + ToolTestFixture.SESSION_ID + "; _ts=" + System.currentTimeMillis() / 1000 + "\r\n"
            + "\r\n",
            "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length() + "\r\n\r\n" + body);
        fixture.testcase.getPage(1).add(orders);

        registry = new McpToolRegistry();
        registry.registerTool(new DetectOrphanCookiesTool(fixture.provider));
        registry.registerTool(new FixOrphanCookieTool(fixture.provider));
        registry.registerTool(new CreateCookieProcessorTool(fixture.provider));
    }

    @AfterEach
    void tearDown() {
        System.clearProperty(DetectionRuleStorage.PROPERTY_NAME);
    }

    @Test
    void orphanTimestampCookieIsFoundAndFixed() {
        JSONObject found = ToolTestFixture.call(registry, "detect_orphan_cookies", new JSONObject());
        assertEquals("found_orphan", found.getString("status"));
        JSONObject orphan = found.getJSONObject("orphanCookie");
        assertEquals("_ts", orphan.getString("cookieName"));
        assertEquals("timestamp_seconds", orphan.getString("recommendedValueType"));
        JSONObject where = orphan.getJSONArray("transactionsNeedingProcessor").getJSONObject(0);
        assertEquals(2, where.getInt("pageIndex"));
        assertEquals(2, where.getInt("transactionIndex"));

        JSONObject fixed = ToolTestFixture.call(registry, "fix_orphan_cookie",
            new JSONObject().put("cookieName", "_ts").put("valueType", "timestamp_seconds"));
        assertEquals(1, fixed.getInt("processorsCreated"));
        assertEquals(1, orders.getPostProcessors().size());

        JSONObject complete = ToolTestFixture.call(registry, "detect_orphan_cookies", new JSONObject());
        assertEquals("complete", complete.getString("status"));
        assertEquals(1, complete.getInt("cookiesFixed"));

        JSONObject created = ToolTestFixture.call(registry, "create_cookie_processor", new JSONObject()
            .put("pageIndex", 2).put("transactionIndex", 1).put("cookieName", "SID").put("valueType", "uuid"));
        assertEquals("Set cookie name=SID", created.getString("processorDescription"));
        assertEquals(1, fixture.testcase.getPage(1).getTransaction(0).getPostProcessors().size());
    }

    @Test
    void processorIsRefusedWhereTheCookieIsNotSent() {
        JSONObject result = ToolTestFixture.call(registry, "create_cookie_processor", new JSONObject()
            .put("pageIndex", 1).put("transactionIndex", 1).put("cookieName", "SID").put("valueType", "uuid"));

        assertEquals("cookie_not_in_request", result.getString("error"));
        assertEquals(0, fixture.testcase.getPage(0).getTransaction(0).getPostProcessors().size());
    }
}
