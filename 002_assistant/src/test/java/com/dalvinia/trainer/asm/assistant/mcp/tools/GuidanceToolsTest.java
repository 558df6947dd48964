package com.dalvinia.trainer.asm.assistant.mcp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.dalvinia.trainer.asm.assistant.manual.ManualIndex;
import com.dalvinia.trainer.asm.assistant.mcp.McpResponse;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;

import stubs.manual.ManualStandIn;

/**
 * The guidance tools answer from the program's own knowledge and the manual.
 */
class GuidanceToolsTest {

    private static McpToolRegistry registry() {
        McpToolRegistry registry = new McpToolRegistry();
        registry.registerTool(new GetHttpStatusInfoTool());
        registry.registerTool(new ManualSearchTool());
        registry.registerTool(new GetRecipeTool());
        registry.registerTool(new GetTriagePromptTool());
        return registry;
    }

    @Test
    void statusIsExplainedAndTheManualIsSearched() throws Exception {
        McpToolRegistry registry = registry();

        JSONObject status = ToolTestFixture.call(registry, "get_http_status_info", new JSONObject().put("statusCode", 403));
        assertEquals(403, status.getInt("statusCode"));
        assertEquals("Forbidden", status.getString("name"));

        ManualStandIn manual = new ManualStandIn(0);
        manual.start();
        System.setProperty(ManualIndex.KEY_INDEX_URL, manual.getIndexUrl());
        ManualIndex.refresh();
        try {
            JSONObject found = ToolTestFixture.call(registry, "search_manual", new JSONObject().put("query", "boundary extractor token"));
            assertEquals("ok", found.getString("status"), found.toString());
            JSONArray results = found.getJSONArray("results");
            assertEquals("Extractors", results.getJSONObject(0).getString("title"));
            assertEquals(ManualIndex.BASE_DOC_URL + "testcase/extractors/", results.getJSONObject(0).getString("url"));
        } finally {
            manual.stop();
            System.clearProperty(ManualIndex.KEY_INDEX_URL);
            ManualIndex.refresh();
        }
    }

    @Test
    void recipesAndTriagePromptsAreServedFromTheBundledPrompts() {
        JSONObject recipe = ToolTestFixture.call(registry(), "get_recipe", new JSONObject().put("recipeName", "pkce"));
        assertTrue(recipe.getString("content").contains("create_pkce_secrets_extractor"), recipe.toString());

        JSONObject triage = ToolTestFixture.call(registry(), "get_triage_prompt",
                new JSONObject().put("level", "L2").put("symptom", "504_slow"));
        assertEquals("L2_504_slow", triage.getString("promptId"));
        assertTrue(triage.getString("content").startsWith("## "), triage.toString());
    }

    @Test
    void missingStatusCodeFailsTheCall() {
        JSONObject error = ToolTestFixture.call(registry(), "get_http_status_info", new JSONObject());
        assertEquals(McpResponse.ERROR_TOOL_EXECUTION_FAILED, error.getInt("code"));
        assertTrue(error.getString("message").contains("statusCode"), error.toString());
    }
}
