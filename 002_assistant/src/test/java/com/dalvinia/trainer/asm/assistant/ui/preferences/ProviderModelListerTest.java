package com.dalvinia.trainer.asm.assistant.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.provider.AnthropicMessagesAdapter;
import com.dalvinia.trainer.asm.assistant.provider.LiveModelEndpoint;
import com.dalvinia.trainer.asm.assistant.provider.OpenAIResponsesAdapter;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.EnumSource;

import stubs.llm.LlmStandIn;

/**
 * The preference page's model list: live from the provider (the LLM
 * stand-in), else the static list.
 */
class ProviderModelListerTest {

    private static final ProviderModelLister.ProviderCredentials CREDENTIALS =
            new ProviderModelLister.ProviderCredentials("test-key", "us-east-1");

    private LlmStandIn standIn;
    private ProviderModelLister lister;

    @BeforeEach
    void start() throws Exception {
        standIn = new LlmStandIn(0);
        standIn.start();
        System.setProperty(AnthropicMessagesAdapter.KEY_BASE_URL, standIn.getBaseUrl());
        System.setProperty(OpenAIResponsesAdapter.KEY_BASE_URL, standIn.getBaseUrl());
        System.setProperty("aws.endpointUrlBedrock", standIn.getBaseUrl());
        lister = new ProviderModelLister(new LiveModelEndpoint("AKIATEST", "secret"));
    }

    @AfterEach
    void stop() {
        standIn.stop();
        System.clearProperty(AnthropicMessagesAdapter.KEY_BASE_URL);
        System.clearProperty(OpenAIResponsesAdapter.KEY_BASE_URL);
        System.clearProperty("aws.endpointUrlBedrock");
    }

    @ParameterizedTest
    @CsvSource({
            "ANTHROPIC_MESSAGES, claude-sonnet-4-stand-in",
            "OPENAI_RESPONSES, gpt-5.5-stand-in",
            "BEDROCK_CONVERSE, anthropic.claude-sonnet-4-stand-in" })
    void modelsComeLiveFromTheProvider(ModelProfile.ProviderKind kind, String listed) {
        ProviderModelLister.ModelListResult result = lister.listModels(kind, CREDENTIALS);

        assertEquals(ProviderModelLister.Source.LIVE, result.source(), result.diagnosticDetail());
        assertEquals(Collections.singletonList(listed), result.modelIds());
    }

    @ParameterizedTest
    @EnumSource(value = ModelProfile.ProviderKind.class, names = "AZURE_RESPONSES", mode = EnumSource.Mode.EXCLUDE)
    void modelsFallBackToTheStaticListWhenTheProviderIsDown(ModelProfile.ProviderKind kind) {
        standIn.stop();
        ProviderModelLister.ModelListResult result = lister.listModels(kind, CREDENTIALS);

        assertEquals(ProviderModelLister.Source.STATIC_FALLBACK, result.source());
        assertEquals(ProviderModelLister.staticFallbackFor(kind), result.modelIds());
        assertNotNull(result.diagnosticDetail());
    }
}
