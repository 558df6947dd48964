package com.dalvinia.trainer.asm.assistant.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.trainer.asm.assistant.AsmAssistantConfig;
import com.dalvinia.trainer.asm.assistant.client.AiProviderSettings;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ClearReplaysTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ListPagesTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ToolTestFixture;
import com.dalvinia.trainer.asm.assistant.model.AiConversation;
import com.dalvinia.trainer.asm.assistant.provider.AnthropicMessagesAdapter;

import stubs.llm.LlmStandIn;

/**
 * Chat turns through {@link ConversationController} against the LLM stand-in
 * (Anthropic, as the preference page stores it), with tools on a given test case.
 */
class ConversationControllerTest {

    @TempDir
    Path preferences;

    private String previousPreferences;
    private LlmStandIn standIn;
    private ToolTestFixture fixture;
    private ConversationController controller;
    private final List<String> authorizations = new ArrayList<>();

    @BeforeEach
    void start() throws Exception {
        previousPreferences = SystemProperties.getPreferencesFileLocation();
        SystemProperties.setPreferencesFileLocation(preferences.toString());
        standIn = new LlmStandIn(0);
        standIn.start();
        System.setProperty(AnthropicMessagesAdapter.KEY_BASE_URL, standIn.getBaseUrl());
        new AiProviderSettings(ModelProfile.ProviderKind.ANTHROPIC_MESSAGES,
                "sk-ant-test", null, null, null, "claude-sonnet-4-stand-in").store();

        fixture = new ToolTestFixture(preferences);
        McpToolRegistry registry = new McpToolRegistry();
        registry.registerTool(new ListPagesTool(fixture.provider));
        registry.registerTool(new ClearReplaysTool(fixture.provider));
        controller = new ConversationController(new AiConversation(fixture.testcase.getName()), fixture.testcase, registry);
        controller.setProgressListener(new ConversationController.ProgressListener() {
            @Override
            public void onProgressUpdate(String status) {
            }

            @Override
            public void onAuthorizationRequired(String toolName, String denialKind, String requestedInputJson) {
                authorizations.add(toolName + " " + denialKind);
            }
        });
    }

    @AfterEach
    void stop() {
        controller.shutdown();
        standIn.stop();
        System.clearProperty(AnthropicMessagesAdapter.KEY_BASE_URL);
        System.clearProperty(AsmAssistantConfig.KEY_BUDGET_ITERATIONS);
        SystemProperties.setPreferencesFileLocation(previousPreferences);
    }

    @Test
    void messageGetsAnAnswer() {
        assertEquals("You said: Hello, what can you do?", controller.sendMessage("Hello, what can you do?"));
    }

    @Test
    void namedToolRunsOnTheTestCaseAndItsResultIsAnswered() {
        String answer = controller.sendMessage("Please run list_pages on this test case");
        assertTrue(answer.startsWith("The tool returned: "), answer);
        assertTrue(answer.contains("\"pageCount\":2"), answer);
    }

    @Test
    void sensitiveToolAsksForAuthorizationBeforeItRuns() {
        fixture.testcase.addReplay(new HTTPTestCase("Replay 1"));
        String answer = controller.sendMessage("Start over: clear_replays");
        assertTrue(answer.contains("sensitive_tool_not_authorized"), answer);
        assertEquals(List.of("clear_replays sensitive"), authorizations);
        assertEquals(1, fixture.testcase.getNumberReplays());

        answer = controller.authorizeSensitiveTool("clear_replays");
        assertTrue(answer.contains("\"replaysCleared\":1"), answer);
        assertEquals(0, fixture.testcase.getNumberReplays());
    }

    @Test
    void emptyMessageIsRefused() {
        assertThrows(IllegalArgumentException.class, () -> controller.sendMessage("  "));
    }

    @Test
    void sessionTranscriptIsWrittenUnderThePreferencesFolder() throws Exception {
        controller.sendMessage("Hello, what can you do?");
        File[] transcripts = preferences.resolve("ai-sessions").toFile().listFiles();
        assertEquals(1, transcripts.length);
        String text = new String(Files.readAllBytes(transcripts[0].toPath()), StandardCharsets.UTF_8);
        assertTrue(text.contains("Hello, what can you do?"), text);
        assertTrue(text.contains("You said: Hello, what can you do?"), text);
    }

    @Test
    void providerFailureFailsTheTurnAndLeavesTheHistoryAsItWas() {
        standIn.stop();
        int before = controller.getConversation().getMessageCount();
        RuntimeException failure = assertThrows(RuntimeException.class, () -> controller.sendMessage("Hello"));
        assertTrue(failure.getMessage().startsWith("Failed to get AI response: Provider transport error"), failure.getMessage());
        assertEquals(before, controller.getConversation().getMessageCount());
    }

    @Test
    void turnCancelledDuringAToolCallGivesNoAnswer() {
        controller.setProgressListener(status -> {
            if (status.startsWith("Using tool")) {
                controller.cancel();
            }
        });
        int before = controller.getConversation().getMessageCount();
        RuntimeException failure = assertThrows(RuntimeException.class,
                () -> controller.sendMessage("Please run list_pages on this test case"));
        assertEquals("Failed to get AI response: Request canceled by user", failure.getMessage());
        assertEquals(before, controller.getConversation().getMessageCount());
    }

    @Test
    void exhaustedBudgetEndsTheTurnWithASummary() {
        System.setProperty(AsmAssistantConfig.KEY_BUDGET_ITERATIONS, "1");
        String answer = controller.sendMessage("Please run list_pages on this test case");
        assertTrue(answer.startsWith("I've reached my per-turn budget (iterations 2/1"), answer);
    }
}
