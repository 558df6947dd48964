package com.dalvinia.trainer.asm.assistant.mcp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.Context;

import com.dalvinia.javascript.DatasourceScript;
import com.dalvinia.javascript.Script;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.filter.HeaderValueFilter;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;

class DatasourceToolsTest {

    @TempDir
    Path folder;

    private ToolTestFixture fixture;
    private McpToolRegistry registry;
    private HttpTransaction account;

    @BeforeEach
    void setUp() throws Exception {
        fixture = new ToolTestFixture(folder);
        account = fixture.testcase.getPage(1).getTransaction(0);
        registry = new McpToolRegistry();
        registry.registerTool(new CreateRegexExtractorTool(fixture.provider));
        registry.registerTool(new ListFieldDatasourcesTool(fixture.provider));
        registry.registerTool(new ConfigureFieldDatasourceTool(fixture.provider));
        registry.registerTool(new CreateScriptedDatasourceTool(fixture.provider));
        registry.registerTool(new ListHeaderDatasourcesTool(fixture.provider));
        registry.registerTool(new ConfigureHeaderDatasourceTool(fixture.provider));
        registry.registerTool(new GetUnconfiguredFieldsTool(fixture.provider));
        registry.registerTool(new ListFilterBindingsTool(fixture.provider));
        registry.registerTool(new ClearFilterBindingTool(fixture.provider));
    }

    private JSONObject at(int page, int txn) {
        return new JSONObject().put("pageIndex", page).put("transactionIndex", txn);
    }

    private JSONObject header(JSONObject list, String name) {
        JSONArray headers = list.getJSONArray("headers");
        for (int i = 0; i < headers.length(); i++) {
            if (name.equalsIgnoreCase(headers.getJSONObject(i).getString("name"))) {
                return headers.getJSONObject(i);
            }
        }
        throw new AssertionError("no header " + name + " in " + list);
    }

    private JSONObject unconfiguredToken() {
        JSONObject found = ToolTestFixture.call(registry, "get_unconfigured_fields", new JSONObject().put("fieldName", "csrf_token"));
        assertEquals(1, found.getInt("fieldCount"), found.toString());
        return found.getJSONArray("unconfiguredFields").getJSONObject(0);
    }

    @Test
    void fieldsAndHeadersAreWiredToTheExtractedToken() {
        ToolTestFixture.call(registry, "create_regex_extractor", at(1, 1)
            .put("pattern", "name=\"csrf_token\" value=\"([^\"]+)\"")
            .put("captureGroups", new JSONArray().put("csrf")));

        JSONObject fields = ToolTestFixture.call(registry, "list_field_datasources", at(2, 1));
        assertEquals(2, fields.getInt("count"));
        assertEquals("csrf_token", fields.getJSONArray("fields").getJSONObject(0).getString("name"));
        assertEquals(ToolTestFixture.TOKEN, fields.getJSONArray("fields").getJSONObject(0).getString("recordedValue"));
        assertEquals(2, fields.getInt("recordedCount"));
        JSONObject unconfigured = unconfiguredToken();
        assertEquals("form_field", unconfigured.getString("type"));
        assertFalse(unconfigured.optBoolean("configured"));

        JSONObject configured = ToolTestFixture.call(registry, "configure_field_datasource", at(2, 1)
            .put("fieldType", "form_field").put("fieldIndex", 1)
            .put("sourceType", "variable").put("variableName", "csrf"));
        assertTrue(configured.getBoolean("success"), configured.toString());
        assertEquals("csrf_token", configured.getString("fieldName"));
        JSONObject scripted = ToolTestFixture.call(registry, "create_scripted_datasource", at(2, 1)
            .put("fieldIndex", 2).put("scriptName", "User")
            .put("scriptText", "function getValue(userState) { return 'user' + 7; }"));
        assertEquals("user", scripted.getString("fieldName"));

        fields = ToolTestFixture.call(registry, "list_field_datasources", at(2, 1));
        JSONObject token = fields.getJSONArray("fields").getJSONObject(0);
        assertEquals("variable", token.getString("sourceType"));
        assertEquals("csrf", token.getString("variableName"));
        assertEquals("scripted", fields.getJSONArray("fields").getJSONObject(1).getString("sourceType"));
        assertTrue(unconfiguredToken().getBoolean("configured"));

        JSONObject headers = ToolTestFixture.call(registry, "list_header_datasources", at(2, 1));
        assertEquals("recorded", header(headers, "X-CSRF-Token").getString("sourceType"));
        assertTrue(ToolTestFixture.call(registry, "configure_header_datasource", at(2, 1)
            .put("headerName", "x-csrf-token").put("sourceType", "variable").put("variableName", "csrf"))
            .getBoolean("success"));
        headers = ToolTestFixture.call(registry, "list_header_datasources", at(2, 1));
        assertEquals("csrf", header(headers, "X-CSRF-Token").getString("variableName"));
        assertEquals(1, headers.getInt("variableCount"));
    }

    @Test
    void legacyFilterBindingIsListedAndCleared() {
        account.getFilters().addFilter(new HeaderValueFilter(4, "# SID [1]", 0));

        JSONObject bindings = ToolTestFixture.call(registry, "list_filter_bindings", at(2, 1));
        assertEquals(1, bindings.getInt("count"));
        JSONObject binding = bindings.getJSONArray("filters").getJSONObject(0);
        assertEquals("header", binding.getString("targetKind"));
        assertEquals("# SID [1]", binding.getString("variableName"));

        assertEquals("# SID [1]", header(ToolTestFixture.call(registry, "list_header_datasources", at(2, 1)), "X-CSRF-Token").getString("variableName"));
        ToolTestFixture.call(registry, "configure_field_datasource", at(2, 1)
            .put("fieldType", "form_field").put("fieldIndex", 1).put("sourceType", "variable").put("variableName", "csrf"));
        JSONObject cleared = ToolTestFixture.call(registry, "clear_filter_binding", at(2, 1).put("variableName", "# SID [1]"));
        assertEquals(1, cleared.getInt("removedCount"));
        assertEquals(0, account.getFilters().size());
        assertEquals("recorded", header(ToolTestFixture.call(registry, "list_header_datasources", at(2, 1)), "X-CSRF-Token").getString("sourceType"));
        assertEquals("csrf", ToolTestFixture.call(registry, "list_field_datasources", at(2, 1)).getJSONArray("fields").getJSONObject(0).getString("variableName"));
    }

    @Test
    void scriptsHaveRegularExpressionsWhereTheThreadCannotSeeRhino() throws Exception {
        // as in the workbench: Rhino is the core bundle's own, the thread's context class loader can't see it
        URL[] bundle = { Script.class.getProtectionDomain().getCodeSource().getLocation(),
            Context.class.getProtectionDomain().getCodeSource().getLocation() };
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        try (URLClassLoader core = new URLClassLoader(bundle, ClassLoader.getPlatformClassLoader())) {
            thread.setContextClassLoader(ClassLoader.getPlatformClassLoader());
            Object script = core.loadClass(DatasourceScript.class.getName()).getConstructor(String.class, String.class).newInstance("Id",
                "function getValue(userState) { return new RegExp('rbzid=(\\\\w+)').exec('rbzid=Zx81kQ9')[1] + /;/.source; }");
            assertEquals("Zx81kQ9;", script.getClass().getMethod("getValue", Object.class).invoke(script, (Object) null));
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @Test
    void unknownPageIsRefusedAndTheFieldKeepsItsRecording() {
        JSONObject result = ToolTestFixture.call(registry, "configure_field_datasource", at(9, 1)
            .put("fieldType", "form_field").put("fieldIndex", 1)
            .put("sourceType", "constant").put("constantValue", "x"));

        assertFalse(result.getBoolean("success"));
        assertEquals("invalid_page_index", result.getString("error"));
        assertEquals("recorded", ToolTestFixture.call(registry, "list_field_datasources", at(2, 1))
            .getJSONArray("fields").getJSONObject(0).getString("sourceType"));
    }
}
