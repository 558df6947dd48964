package com.dalvinia.trainer.asm.assistant.provider;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.trainer.asm.assistant.client.ConversationBlockModel;
import com.dalvinia.trainer.asm.assistant.core.AdapterBridge;
import com.dalvinia.trainer.asm.assistant.core.AdapterProtocolException;
import com.dalvinia.trainer.asm.assistant.core.AdapterResponse;
import com.dalvinia.trainer.asm.assistant.core.AdapterTransportException;
import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.core.ModelProfileRegistry;
import com.dalvinia.trainer.asm.assistant.core.ProviderAdapter;
import com.dalvinia.trainer.asm.assistant.core.ToolCall;
import com.dalvinia.trainer.asm.assistant.core.ToolSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import stubs.llm.LlmStandIn;

/**
 * Each provider adapter against the LLM stand-in: a turn with a tool offered,
 * the turn after the tool result, and the errors each adapter maps.
 */
class ProviderAdaptersTest {

    private static final List<ToolSchema> TOOLS = Collections.singletonList(new ToolSchema(
            "get_status", "Reports the status of a host",
            "{\"type\":\"object\",\"properties\":{\"host\":{\"type\":\"string\"},\"port\":{\"type\":\"integer\"}}}"));

    private static LlmStandIn standIn;

    /** The three adapters, each with the model id its service lists. */
    enum Provider {
        ANTHROPIC(ModelProfile.ProviderKind.ANTHROPIC_MESSAGES, "claude-sonnet-4-stand-in"),
        OPENAI(ModelProfile.ProviderKind.OPENAI_RESPONSES, "gpt-5.5-stand-in"),
        BEDROCK(ModelProfile.ProviderKind.BEDROCK_CONVERSE, "anthropic.claude-sonnet-4-stand-in");

        final ModelProfile.ProviderKind kind;
        final String modelId;

        Provider(ModelProfile.ProviderKind kind, String modelId) {
            this.kind = kind;
            this.modelId = modelId;
        }

        ProviderAdapter adapter(String key) {
            switch (this) {
                case ANTHROPIC:
                    return new AnthropicMessagesAdapter(key, 1024);
                case OPENAI:
                    return new OpenAIResponsesAdapter(key, 1024);
                default:
                    return new BedrockAdapter("us-east-1", key, "secret", 1024);
            }
        }

        ModelProfile profile() {
            return ModelProfileRegistry.profileFor(kind, modelId, Optional.empty());
        }

        AdapterResponse send(String key, ConversationState state) throws Exception {
            return adapter(key).send(state, TOOLS, "You check hosts.", profile(), () -> false);
        }
    }

    @BeforeAll
    static void startStandIn() throws Exception {
        standIn = new LlmStandIn(0);
        standIn.start();
        System.setProperty(AnthropicMessagesAdapter.KEY_BASE_URL, standIn.getBaseUrl());
        System.setProperty(OpenAIResponsesAdapter.KEY_BASE_URL, standIn.getBaseUrl());
        System.setProperty("aws.endpointUrlBedrockRuntime", standIn.getBaseUrl());
    }

    @AfterAll
    static void stopStandIn() {
        System.clearProperty(AnthropicMessagesAdapter.KEY_BASE_URL);
        System.clearProperty(OpenAIResponsesAdapter.KEY_BASE_URL);
        System.clearProperty("aws.endpointUrlBedrockRuntime");
        standIn.stop();
    }

    private static ConversationBlockModel.Message message(ConversationBlockModel.Role role,
            ConversationBlockModel.Block block) {
        return new ConversationBlockModel.Message(role, Collections.singletonList(block));
    }

    private static ConversationState state(List<ConversationBlockModel.Message> messages) {
        return AdapterBridge.toConversationState(
                new ConversationBlockModel.Conversation(messages), "test", Collections.emptyMap());
    }

    @ParameterizedTest
    @EnumSource(Provider.class)
    void toolCallThenTextAfterTheResult(Provider provider) throws Exception {
        List<ConversationBlockModel.Message> messages = new ArrayList<>();
        messages.add(message(ConversationBlockModel.Role.USER, new ConversationBlockModel.TextBlock(
                "Run get_status host=example.com port=8080 please")));

        AdapterResponse first = provider.send("key", state(messages));
        ToolCall call = assertInstanceOf(AdapterResponse.ToolUseResponse.class, first).toolCalls().get(0);
        assertEquals("get_status", call.name());
        assertEquals("{\"host\":\"example.com\",\"port\":8080}", call.parametersCanonicalJson());

        messages.add(message(ConversationBlockModel.Role.ASSISTANT, new ConversationBlockModel.ToolUseBlock(
                call.id(), call.name(), new JSONObject(call.parametersCanonicalJson()))));
        messages.add(message(ConversationBlockModel.Role.USER, new ConversationBlockModel.ToolResultBlock(
                call.id(), "example.com:8080 is up")));

        AdapterResponse second = provider.send("key", state(messages));
        AdapterResponse.FinalTextResponse text = assertInstanceOf(AdapterResponse.FinalTextResponse.class, second);
        assertTrue(text.text().contains("example.com:8080 is up"), text.text());
        assertEquals(AdapterResponse.FinalTextResponse.StopReason.END_TURN, text.stopReason());
        assertTrue(second.inputTokens() > 0 && second.outputTokens() > 0);
    }

    @ParameterizedTest
    @EnumSource(Provider.class)
    void throttlingAuthFailureAndBadRequestAreMapped(Provider provider) {
        ConversationState hello = state(Collections.singletonList(message(
                ConversationBlockModel.Role.USER, new ConversationBlockModel.TextBlock("hello"))));

        AdapterProtocolException throttled = assertThrows(AdapterProtocolException.class,
                () -> provider.send("THROTTLE-key", hello));
        assertEquals(AdapterProtocolException.Category.RATE_LIMITED, throttled.category());

        AdapterTransportException refused = assertThrows(AdapterTransportException.class,
                () -> provider.send("DENY-key", hello));
        assertTrue(refused.getMessage().contains("auth refused"), refused.getMessage());

        AdapterProtocolException rejected = assertThrows(AdapterProtocolException.class,
                () -> provider.send("key", state(Collections.emptyList())));
        assertEquals(AdapterProtocolException.Category.MALFORMED_RESPONSE, rejected.category());
    }
}
