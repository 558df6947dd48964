package com.dalvinia.trainer.asm.assistant.mcp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;

/**
 * ASM and detection rules through the tools: run_asm, get_asm_status, apply_detection_rule,
 * list/enable_detection_rule(s), detect_platforms and enable_platform_rules.
 */
class AsmToolsTest {

    private static final String[] BUNDLED_RULES = {
        "oauth2-access-token", "oauth2-jwt-token", "oauth2-refresh-token",
        "entra-flow-token", "entra-canary", "entra-session-context", "generic-json-session-token" };

    @TempDir
    Path folder;

    private ToolTestFixture fixture;
    private McpToolRegistry registry;

    @BeforeEach
    void setUp() throws Exception {
        // the user's preferences and the bundled configuration (with the bundled rules) in folders of their own
        Path config = folder.resolve("config");
        Files.createDirectories(config.resolve("dfc"));
        for (String rule : BUNDLED_RULES) {
            try (InputStream in = getClass().getResourceAsStream("/config/dfc/" + rule + ".properties")) {
                Files.copy(in, config.resolve("dfc").resolve(rule + ".properties"));
            }
        }
        SystemProperties.setPreferencesFileLocation(folder.resolve("prefs").toString());
        SystemProperties.setConfigFileLocation(config.toString());
        AsmJobManager.reset();

        fixture = new ToolTestFixture(folder);
        registry = registry(fixture.provider);
    }

    @AfterEach
    void tearDown() {
        SystemProperties.setConfigFileLocation(null);
        AsmJobManager.reset();
    }

    private static McpToolRegistry registry(ActiveTestCaseProvider provider) {
        McpToolRegistry registry = new McpToolRegistry();
        registry.registerTool(new RunAsmTool(provider));
        registry.registerTool(new GetAsmStatusTool());
        registry.registerTool(new ApplyDetectionRuleTool(new FieldAssignmentDetectorContext(), provider));
        registry.registerTool(new ListDetectionRulesTool());
        registry.registerTool(new EnableDetectionRuleTool());
        registry.registerTool(new EnablePlatformRulesTool());
        registry.registerTool(new DetectPlatformsTool(provider));
        return registry;
    }

    private JSONObject runAsm() throws InterruptedException {
        assertTrue(ToolTestFixture.call(registry, "run_asm", null).getBoolean("success"));
        JSONObject status = ToolTestFixture.call(registry, "get_asm_status", null);
        for (int i = 0; i < 300 && "RUNNING".equals(status.getString("status")); i++) {
            Thread.sleep(100);
            status = ToolTestFixture.call(registry, "get_asm_status", null);
        }
        assertEquals("COMPLETED", status.getString("status"), status.toString());
        return status;
    }

    private HttpTransaction login() {
        return fixture.testcase.getPage(0).getTransaction(0);
    }

    private HttpTransaction account() {
        return fixture.testcase.getPage(1).getTransaction(0);
    }

    /** the value field of the named pair anywhere in the request */
    private static FieldFacade value(FieldFacade field, String name) {
        if (field instanceof NameValueFieldFacade && name.equals(((NameValueFieldFacade) field).getName().getStringValue().trim()))
            return ((NameValueFieldFacade) field).getValue();
        for (FieldFacade child : field.getChildren()) {
            FieldFacade found = value(child, name);
            if (found != null) return found;
        }
        return null;
    }

    private String variableOf(String field) {
        DataSource source = value(new HttpRequestFieldFacade(account()), field).getCurrentSource(true);
        return source instanceof UserStateSource ? ((UserStateSource<?>) source).getVariableName() : null;
    }

    private String extractedVariable(HttpTransaction txn) {
        for (int i = 0; i < txn.getExtractors().size(); i++) {
            HttpExtractor extractor = txn.getExtractors().getExtractor(i);
            if ("#asm2".equals(extractor.getTag())) return extractor.getVariableName();
        }
        return null;
    }

    @Test
    void asmGivesTheTokenOfALoginPageAnExtractorAndADatasource() throws Exception {
        JSONObject status = runAsm();

        String variable = extractedVariable(login());
        assertEquals("# csrf_token [1]", variable);
        assertEquals(variable, variableOf("csrf_token"));
        JSONObject summary = status.getJSONObject("result").getJSONObject("assignmentSummary");
        assertEquals(1, summary.getInt("totalAssignments"));
        assertEquals(1, summary.getInt("extractorsCreated"));
        assertTrue(status.getString("message").contains("1 assignments"), status.getString("message"));
    }

    @Test
    void aRuleIsCreatedListedDisabledAndEnabledAndChangesWhatAsmFinds() throws Exception {
        runAsm();
        assertNull(variableOf("X-CSRF-Token"));

        JSONObject created = ToolTestFixture.call(registry, "apply_detection_rule", new JSONObject()
            .put("ruleName", "csrf-header").put("detectorName", "CSRF token")
            .put("searchPattern", "name=\"csrf_token\" value=\"([^\"]+)\""));
        assertTrue(created.getBoolean("success"), created.toString());
        runAsm();
        assertNotNull(variableOf("X-CSRF-Token"));

        Path rule = Path.of(created.getString("filePath"));
        assertTrue(Files.readString(rule).contains("source.app=www.example.com"), Files.readString(rule));
        Files.write(rule, new String(Files.readAllBytes(rule), StandardCharsets.UTF_8)
            .replace("detector=read", "detector=disabled:read").getBytes(StandardCharsets.UTF_8));
        assertFalse(ruleListed("csrf-header").getBoolean("enabled"));
        runAsm();
        assertNull(variableOf("X-CSRF-Token"));

        assertTrue(ToolTestFixture.call(registry, "enable_detection_rule", new JSONObject().put("ruleName", "csrf-header")).getBoolean("success"));
        assertTrue(ruleListed("csrf-header").getBoolean("enabled"));
        runAsm();
        assertNotNull(variableOf("X-CSRF-Token"));

        JSONObject lazy = ToolTestFixture.call(registry, "apply_detection_rule", new JSONObject()
            .put("ruleName", "csrf-lazy").put("detectorName", "CSRF token")
            .put("searchPattern", "name=\"csrf_token\"(?:\\s)+value=\"(.+?)\""));
        assertTrue(lazy.getBoolean("success"), lazy.toString());
    }

    private JSONObject ruleListed(String name) {
        JSONObject list = ToolTestFixture.call(registry, "list_detection_rules", null);
        for (Object rule : list.getJSONArray("rules")) {
            if (list.toString().contains(name) && ((JSONObject) rule).toString().contains(name)) return (JSONObject) rule;
        }
        throw new AssertionError(name + " not listed: " + list);
    }

    @Test
    void platformsAreDetectedFromTheirSignaturesAndTheirRulesSwitchedOn() throws Exception {
        String body = "{\"access_token\":\"eyJhbGciOiJIUzI1NiJ9.eyJzdWIiOiIxIn0.sig\",\"token_type\":\"Bearer\"}";
        fixture.testcase.getPage(1).add(ToolTestFixture.transaction(
            "POST /oauth/token HTTP/1.1\r\nHost: www.example.com\r\nContent-Length: 0\r\n\r\n",
            "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: " + body.length() + "\r\n\r\n" + body));

        JSONObject detected = ToolTestFixture.call(registry, "detect_platforms", null);
        assertEquals("oauth2", detected.getJSONArray("detectedPlatforms").getJSONObject(0).getString("id"));

        JSONObject enabled = ToolTestFixture.call(registry, "enable_platform_rules", new JSONObject().put("platform", "oauth2"));
        assertEquals(3, enabled.getInt("enabledCount"), enabled.toString());
        assertTrue(ruleListed("oauth2-access-token").getBoolean("enabled"));
        assertFalse(ruleListed("entra-canary").getBoolean("enabled"));
        JSONObject bundled = ToolTestFixture.call(registry, "enable_detection_rule", new JSONObject().put("ruleName", "entra-canary"));
        assertTrue(bundled.getBoolean("success"), bundled.toString());
        assertTrue(ruleListed("entra-canary").getBoolean("enabled"));
    }

    @Test
    void theToolsRefuseWithoutATestCaseWhileAsmRunsAndAnInvalidRule() throws Exception {
        McpToolRegistry empty = registry(new ActiveTestCaseProvider() {
            @Override
            public HTTPTestCase getActiveTestCase() {
                return null;
            }
        });
        assertFalse(ToolTestFixture.call(empty, "run_asm", null).getBoolean("success"));
        assertFalse(ToolTestFixture.call(empty, "detect_platforms", null).getBoolean("success"));

        AsmJobManager.startJob("another test case");
        JSONObject busy = ToolTestFixture.call(registry, "run_asm", null);
        assertFalse(busy.getBoolean("success"));
        assertEquals("RUNNING", busy.getString("status"));
        AsmJobManager.reset();

        JSONObject catchAll = ToolTestFixture.call(registry, "apply_detection_rule", new JSONObject()
            .put("ruleName", "everything").put("detectorName", "Everything").put("searchPattern", "(.*)"));
        assertFalse(catchAll.getBoolean("success"));
        JSONObject redos = ToolTestFixture.call(registry, "apply_detection_rule", new JSONObject()
            .put("ruleName", "slow").put("detectorName", "Slow").put("searchPattern", "(a+)+b"));
        assertFalse(redos.getBoolean("success"));
        assertFalse(Files.exists(folder.resolve("prefs").resolve("dfc").resolve("everything.properties")));
    }
}
