package com.dalvinia.trainer.asm.assistant.mcp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;
import com.dalvinia.trainer.asm.assistant.mcp.NoOpTransactionSelectionView;

/**
 * The inspection tools read the open test case through {@code tools/call}.
 */
class InspectionToolsTest {

    private static McpToolRegistry registry(ToolTestFixture fixture) {
        McpToolRegistry registry = new McpToolRegistry();
        registry.registerTool(new ListPagesTool(fixture.provider));
        registry.registerTool(new FindValueOriginTool(fixture.provider));
        registry.registerTool(new SelectTransactionTool(fixture.provider, new NoOpTransactionSelectionView()));
        registry.registerTool(new GetWorkflowStateTool(fixture.provider));
        return registry;
    }

    @Test
    void pagesAreListedAndTheTokenIsTracedToTheLoginResponse(@TempDir Path folder) throws Exception {
        ToolTestFixture fixture = new ToolTestFixture(folder);
        McpToolRegistry registry = registry(fixture);
        fixture.testcase.getPage(0).setUserDefinedTitle(null); // as recorded

        JSONObject pages = ToolTestFixture.call(registry, "list_pages", new JSONObject());
        assertEquals(2, pages.getInt("pageCount"));
        assertEquals("Sign in", pages.getJSONArray("pages").getJSONObject(0).getString("title"));
        JSONObject account = pages.getJSONArray("pages").getJSONObject(1);
        assertEquals("Account", account.getString("title"));
        assertEquals("POST", account.getString("firstMethod"));
        assertTrue(account.getString("firstUrl").endsWith("/app/account"));
        assertEquals(2, pages.getJSONArray("pages").getJSONObject(0).getInt("transactionCount"));

        JSONObject origin = ToolTestFixture.call(registry, "find_value_origin",
                new JSONObject().put("searchValue", ToolTestFixture.TOKEN));
        JSONArray matches = origin.getJSONArray("matches");
        assertTrue(origin.getInt("matchCount") >= 3, origin.toString());
        // first seen in the login page's response body, between the hidden field's quotes
        JSONObject first = matches.getJSONObject(0);
        assertEquals(1, first.getInt("pageIndex"));
        assertTrue(first.getString("prefix").endsWith("value=\""), first.toString());
        assertTrue(first.getString("suffix").startsWith("\""), first.toString());

        JSONObject selected = ToolTestFixture.call(registry, "select_transaction",
                new JSONObject().put("pageIndex", 2).put("transactionIndex", 1));
        assertTrue(selected.getBoolean("success"), selected.toString());
        assertEquals("http://www.example.com/app/account", selected.getString("url"));
    }

    @Test
    void workflowStateOfAFreshRecordingRecommendsAsm(@TempDir Path folder) throws Exception {
        JSONObject state = ToolTestFixture.call(registry(new ToolTestFixture(folder)), "get_workflow_state", new JSONObject());
        assertEquals(2, state.getInt("totalPages"));
        assertEquals(1, state.getJSONObject("unconfiguredDynamicCandidates").getInt("totalFields"));
        assertEquals(0, state.getJSONObject("replayState").getInt("replayCount"));
        // ASM runs of other tests in this JVM count as this session's
        if (!state.getBoolean("asmEverRunThisSession")) {
            assertEquals("RUN_ASM", state.getString("recommendedRoute"));
        }
    }

    @Test
    void unknownTestCaseIsReported(@TempDir Path folder) throws Exception {
        ToolTestFixture fixture = new ToolTestFixture(folder);

        JSONObject result = ToolTestFixture.call(registry(fixture), "list_pages", new JSONObject().put("testCaseName", "No such case"));
        assertFalse(result.getBoolean("success"));
        assertEquals("test_case_not_found", result.getString("error"));
    }
}
