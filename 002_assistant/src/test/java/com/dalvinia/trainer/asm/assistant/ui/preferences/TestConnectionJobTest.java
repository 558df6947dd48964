package com.dalvinia.trainer.asm.assistant.ui.preferences;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aldelix.trainer.model.SystemProperties;
import com.dalvinia.trainer.asm.assistant.client.AiProviderSettings;
import com.dalvinia.trainer.asm.assistant.client.ProviderAdapterFactory;
import com.dalvinia.trainer.asm.assistant.core.AdapterProtocolException;
import com.dalvinia.trainer.asm.assistant.core.AdapterResponse;
import com.dalvinia.trainer.asm.assistant.core.AdapterTransportException;
import com.dalvinia.trainer.asm.assistant.core.CancellationToken;
import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.core.ProviderAdapter;
import com.dalvinia.trainer.asm.assistant.core.ToolSchema;
import com.dalvinia.trainer.asm.assistant.provider.AnthropicMessagesAdapter;
import com.dalvinia.trainer.asm.assistant.provider.OpenAIResponsesAdapter;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.core.runtime.IStatus;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import stubs.llm.LlmStandIn;

/**
 * The Test Connection button's path: the settings as the preference page
 * stores them, the adapter {@link ProviderAdapterFactory} builds from them, and
 * a {@link TestConnectionJob} running {@link ProviderAdapterConnectionTestStrategy},
 * against the LLM stand-in.
 */
class TestConnectionJobTest {

    /** The three providers, with settings as the page stores them. */
    enum Provider {
        ANTHROPIC(new AiProviderSettings(ModelProfile.ProviderKind.ANTHROPIC_MESSAGES,
                "sk-ant-test", null, null, null, "claude-sonnet-4-stand-in")),
        OPENAI(new AiProviderSettings(ModelProfile.ProviderKind.OPENAI_RESPONSES,
                "sk-test", null, null, null, "gpt-5.5-stand-in")),
        BEDROCK(new AiProviderSettings(ModelProfile.ProviderKind.BEDROCK_CONVERSE,
                null, "us-east-1", "AKIATEST", "secret", "anthropic.claude-sonnet-4-stand-in"));

        final AiProviderSettings settings;

        Provider(AiProviderSettings settings) {
            this.settings = settings;
        }
    }

    /** Keeps the adapter's answer so the test can read what the model said. */
    private static final class RecordingAdapter implements ProviderAdapter {
        private final ProviderAdapter adapter;
        private AdapterResponse response;

        RecordingAdapter(ProviderAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public AdapterResponse send(ConversationState state, List<ToolSchema> tools, String systemPromptBase,
                ModelProfile modelProfile, CancellationToken cancellation)
                throws AdapterTransportException, AdapterProtocolException {
            response = adapter.send(state, tools, systemPromptBase, modelProfile, cancellation);
            return response;
        }
    }

    @TempDir
    Path preferences;

    private String previousPreferences;
    private LlmStandIn standIn;

    @BeforeEach
    void start() throws Exception {
        previousPreferences = SystemProperties.getPreferencesFileLocation();
        SystemProperties.setPreferencesFileLocation(preferences.toString());
        standIn = new LlmStandIn(0);
        standIn.start();
        System.setProperty(AnthropicMessagesAdapter.KEY_BASE_URL, standIn.getBaseUrl());
        System.setProperty(OpenAIResponsesAdapter.KEY_BASE_URL, standIn.getBaseUrl());
        System.setProperty("aws.endpointUrlBedrockRuntime", standIn.getBaseUrl());
    }

    @AfterEach
    void stop() {
        standIn.stop();
        System.clearProperty(AnthropicMessagesAdapter.KEY_BASE_URL);
        System.clearProperty(OpenAIResponsesAdapter.KEY_BASE_URL);
        System.clearProperty("aws.endpointUrlBedrockRuntime");
        SystemProperties.setPreferencesFileLocation(previousPreferences);
    }

    /**
     * Stores the provider's settings, then runs the connection test on the
     * adapter and model the factory takes from them.
     *
     * @return the result the job handed to its callback
     */
    private ConnectionTestResult runTest(Provider provider, RecordingAdapter[] recorded) throws Exception {
        provider.settings.store();
        assertTrue(ProviderAdapterFactory.isConfigured());
        RecordingAdapter adapter = new RecordingAdapter(ProviderAdapterFactory.createProviderAdapter());
        recorded[0] = adapter;
        AtomicReference<ConnectionTestResult> reported = new AtomicReference<>();
        TestConnectionJob job = new TestConnectionJob(
                new ProviderAdapterConnectionTestStrategy(adapter,
                        ProviderAdapterFactory.getConfiguredModelId(),
                        ProviderAdapterFactory.getConfiguredProviderKind()),
                reported::set);
        job.schedule();
        job.join();
        IStatus status = job.getResult();
        ConnectionTestResult result = reported.get();
        assertEquals(result.success(), status.isOK());
        assertEquals(result.message(), status.getMessage());
        return result;
    }

    @ParameterizedTest
    @EnumSource(Provider.class)
    void connectionTestGetsPong(Provider provider) throws Exception {
        RecordingAdapter[] adapter = new RecordingAdapter[1];
        ConnectionTestResult result = runTest(provider, adapter);

        assertTrue(result.success(), result.message());
        assertTrue(result.message().contains(provider.settings.getModelId()), result.message());
        assertEquals("pong", assertInstanceOf(AdapterResponse.FinalTextResponse.class,
                adapter[0].response).text());
    }

    @ParameterizedTest
    @EnumSource(Provider.class)
    void connectionTestWithTheServiceDownCannotReachIt(Provider provider) throws Exception {
        standIn.stop();
        RecordingAdapter[] adapter = new RecordingAdapter[1];
        ConnectionTestResult result = runTest(provider, adapter);

        assertFalse(result.success());
        assertTrue(result.message().startsWith("Could not reach provider: "), result.message());
        assertNull(adapter[0].response);
    }
}
