package com.dalvinia.trainer.asm.assistant.mcp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.trainer.model.FixedDurationConfiguration;
import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.dalvinia.util.Duration;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;

/**
 * Load profiles are created, given load levels and listed through {@code tools/call}.
 */
class LoadProfileToolsTest {

    private static McpToolRegistry registry(ToolTestFixture fixture) {
        McpToolRegistry registry = new McpToolRegistry();
        registry.registerTool(new CreateLoadProfileTool(fixture.provider));
        registry.registerTool(new ConfigureLoadLevelsTool(fixture.provider));
        registry.registerTool(new ListLoadProfilesTool(fixture.provider));
        return registry;
    }

    /**
     * The tool opens the new profile in the load-test configuration editor on the workbench's
     * display: it needs an X display (e.g. {@code xvfb-run mvn verify}).
     */
    @Test
    void profileIsCreated(@TempDir Path folder) throws Exception {
        Assumptions.assumeTrue(System.getenv("DISPLAY") != null, "no X display");
        ToolTestFixture fixture = new ToolTestFixture(folder);
        McpToolRegistry registry = registry(fixture);

        JSONObject created = ToolTestFixture.call(registry, "create_load_profile", new JSONObject()
            .put("name", "Shop load")
            .put("testcases", new JSONArray().put(new JSONObject().put("testcaseName", ToolTestFixture.TESTCASE_NAME).put("weight", 3)))
            .put("durationMinutes", 1)
            .put("samplePeriodSeconds", 5));
        assertTrue(created.getBoolean("success"), created.toString());
        assertEquals(60000L, created.getLong("estimatedDurationMs"));
        LoadProfile profile = fixture.repository.getLoadtest("Shop load");
        assertEquals(fixture.testcase, profile.getEntries().get(0).getITestcase());
        assertEquals(3, profile.getTotalWeight());
        assertEquals(5000, profile.getSamplePeriod());
    }

    @Test
    void levelsAreConfiguredAndListed(@TempDir Path folder) throws Exception {
        ToolTestFixture fixture = new ToolTestFixture(folder);
        McpToolRegistry registry = registry(fixture);
        LoadProfile profile = new LoadProfile("Shop load");
        profile.add(new LoadProfileEntry(fixture.testcase));
        profile.setTestDurationConfiguration(new FixedDurationConfiguration(new Duration(1, Duration.Unit.MINUTES)));
        profile.setSamplePeriod(10000);
        fixture.repository.addProfile(profile);

        // 2 users, rising to 6 over 30 seconds
        JSONObject levels = ToolTestFixture.call(registry, "configure_load_levels", new JSONObject()
            .put("profileName", "Shop load")
            .put("levels", new JSONArray()
                .put(new JSONObject().put("targetUsers", 2))
                .put(new JSONObject().put("targetUsers", 6).put("rampUpMinutes", 0.5))));
        assertTrue(levels.getBoolean("success"), levels.toString());
        assertEquals(6, levels.getInt("maxUsers"));
        assertEquals(30000L, levels.getLong("totalDurationMs"));

        JSONObject list = ToolTestFixture.call(registry, "list_load_profiles", new JSONObject());
        assertEquals(1, list.getInt("profileCount"), list.toString());
        JSONObject listed = list.getJSONArray("profiles").getJSONObject(0);
        assertEquals("Shop load", listed.getString("name"));
        assertEquals(1, listed.getInt("testcaseCount"));
        assertEquals(6, listed.getLong("estimatedMaxUsers"));
        assertEquals(30000L, listed.getLong("estimatedDurationMs"));
        assertEquals(10, listed.getInt("samplePeriodSeconds"));
    }

    @Test
    void profileNamingNoTestcaseIsRefused(@TempDir Path folder) throws Exception {
        ToolTestFixture fixture = new ToolTestFixture(folder);
        McpToolRegistry registry = registry(fixture);

        JSONObject unknown = ToolTestFixture.call(registry, "create_load_profile", new JSONObject()
            .put("name", "Ghost load")
            .put("testcases", new JSONArray().put(new JSONObject().put("testcaseName", "No such flow"))));
        assertFalse(unknown.getBoolean("success"), unknown.toString());
        assertEquals("No such flow", unknown.getJSONArray("missing").getString(0));

        JSONObject none = ToolTestFixture.call(registry, "create_load_profile", new JSONObject()
            .put("name", "Empty load").put("testcases", new JSONArray()));
        assertFalse(none.getBoolean("success"), none.toString());
        assertEquals("No testcases provided", none.getString("error"));

        JSONObject levels = ToolTestFixture.call(registry, "configure_load_levels", new JSONObject()
            .put("profileName", "Ghost load")
            .put("levels", new JSONArray().put(new JSONObject().put("targetUsers", 2))));
        assertEquals("Profile not found", levels.getString("error"), levels.toString());
        assertTrue(fixture.repository.getProfileList().isEmpty());
    }
}
