package com.dalvinia.trainer.asm.assistant.mcp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;

/**
 * The editing tools change the open test case through {@code tools/call}.
 */
class EditingToolsTest {

    private static McpToolRegistry registry(ToolTestFixture fixture) {
        McpToolRegistry registry = new McpToolRegistry();
        BackupTestcaseTool backupTool = new BackupTestcaseTool(fixture.provider);
        registry.registerTool(new SetPageTitleTool(fixture.provider));
        registry.registerTool(new SetPageThinkTimeTool(fixture.provider));
        registry.registerTool(backupTool);
        registry.registerTool(new DeletePagesTool(fixture.provider, backupTool));
        registry.registerTool(new StripStaticResourcesTool(fixture.provider));
        return registry;
    }

    @Test
    void pagesAreRetitledTimedAndDeleted(@TempDir Path folder) throws Exception {
        ToolTestFixture fixture = new ToolTestFixture(folder);
        McpToolRegistry registry = registry(fixture);

        JSONObject title = ToolTestFixture.call(registry, "set_page_title", new JSONObject().put("pageIndex", 2).put("title", "My account"));
        assertTrue(title.getBoolean("success"), title.toString());
        assertEquals("My account", fixture.testcase.getPage(1).getUserDefinedTitle());

        JSONObject think = ToolTestFixture.call(registry, "set_page_think_time", new JSONObject().put("pageIndex", 1).put("thinkTimeMs", 3000));
        assertTrue(think.getBoolean("success"), think.toString());
        assertEquals(3000L, fixture.testcase.getPage(0).getTimeDelay());

        // a dry run only (the removal itself runs on the workbench's display thread): the stylesheet is found
        JSONObject strip = ToolTestFixture.call(registry, "strip_static_resources", new JSONObject().put("dryRun", true));
        assertEquals(1, strip.getInt("staticResourcesFound"), strip.toString());
        assertEquals(1, strip.getInt("wouldRemove"));
        assertEquals(2, fixture.testcase.getPage(0).getCompositeSize());

        JSONObject delete = ToolTestFixture.call(registry, "delete_pages", new JSONObject().put("pageIndexStart", 2).put("backupBefore", false));
        assertTrue(delete.getBoolean("success"), delete.toString());
        assertEquals(1, delete.getInt("deletedCount"));
        assertEquals(1, fixture.testcase.getNumberPages());
        assertEquals("Login", fixture.testcase.getPage(0).getUserDefinedTitle());
    }

    @Test
    void unknownPageIsRefusedAndNothingChanges(@TempDir Path folder) throws Exception {
        ToolTestFixture fixture = new ToolTestFixture(folder);

        JSONObject result = ToolTestFixture.call(registry(fixture), "set_page_title", new JSONObject().put("pageIndex", 5).put("title", "Nowhere"));
        assertFalse(result.getBoolean("success"));
        assertEquals("Invalid page index", result.getString("error"));
        assertEquals("Account", fixture.testcase.getPage(1).getUserDefinedTitle());
    }
}
