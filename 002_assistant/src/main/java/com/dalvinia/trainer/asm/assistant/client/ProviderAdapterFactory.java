package com.dalvinia.trainer.asm.assistant.client;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.core.ProviderAdapter;
import com.dalvinia.trainer.asm.assistant.provider.AnthropicMessagesAdapter;
import com.dalvinia.trainer.asm.assistant.provider.BedrockAdapter;
import com.dalvinia.trainer.asm.assistant.provider.OpenAIResponsesAdapter;
import com.dalvinia.trainer.asm.assistant.ui.preferences.ProviderModelLister;

import java.util.List;

/**
 * Builds the {@link ProviderAdapter} for the provider configured in the AI
 * Assistant settings ({@link AiProviderSettings}): Anthropic Messages, OpenAI
 * Responses or AWS Bedrock Converse.
 */
public final class ProviderAdapterFactory {

    /** Max tokens per response of a conversation turn. */
    private static final int DEFAULT_MAX_TOKENS = 8192;

    private ProviderAdapterFactory() {
    }

    /**
     * @return true if a provider is chosen and has its credentials.
     */
    public static boolean isConfigured() {
        return AiProviderSettings.load().isComplete();
    }

    /**
     * @return an adapter for the configured provider, with the default max tokens.
     * @throws IllegalStateException if no provider is configured
     */
    public static ProviderAdapter createProviderAdapter() {
        return createProviderAdapterWithMaxTokens(DEFAULT_MAX_TOKENS);
    }

    /**
     * @param maxTokens max tokens per response
     * @return an adapter for the configured provider.
     * @throws IllegalStateException if no provider is configured
     */
    public static ProviderAdapter createProviderAdapterWithMaxTokens(int maxTokens) {
        return createProviderAdapter(AiProviderSettings.load(), maxTokens);
    }

    /**
     * @param settings  the provider and credentials to use, e.g. as entered on
     *                  the preference page before they are saved
     * @param maxTokens max tokens per response
     * @return an adapter for that provider.
     * @throws IllegalStateException if the settings lack a provider or its credentials
     */
    public static ProviderAdapter createProviderAdapter(AiProviderSettings settings, int maxTokens) {
        if (!settings.isComplete()) {
            throw new IllegalStateException(settings.getKind() == null
                    ? "No AI provider is configured."
                    : "The " + settings.getKind() + " credentials are missing.");
        }
        Debug.log.out("ProviderAdapterFactory.createProviderAdapter() - " + settings.getKind());
        switch (settings.getKind()) {
            case ANTHROPIC_MESSAGES:
                return new AnthropicMessagesAdapter(settings.getApiKey(), maxTokens);
            case OPENAI_RESPONSES:
                return new OpenAIResponsesAdapter(settings.getApiKey(), maxTokens);
            case BEDROCK_CONVERSE:
                return new BedrockAdapter(settings.getRegion(), settings.getAccessKey(),
                        settings.getSecretKey(), maxTokens);
            default:
                throw new IllegalStateException("Provider " + settings.getKind() + " is not supported.");
        }
    }

    /**
     * @return the configured provider.
     * @throws IllegalStateException if none is configured
     */
    public static ModelProfile.ProviderKind getConfiguredProviderKind() {
        ModelProfile.ProviderKind kind = AiProviderSettings.load().getKind();
        if (kind == null) {
            throw new IllegalStateException("No AI provider is configured.");
        }
        return kind;
    }

    /**
     * @return the configured model: the one chosen for the configured
     *         provider, or that provider's first listed model.
     * @throws IllegalStateException if no provider is configured
     */
    public static String getConfiguredModelId() {
        AiProviderSettings settings = AiProviderSettings.load();
        if (settings.getKind() == null) {
            throw new IllegalStateException("No AI provider is configured.");
        }
        if (settings.getModelId() != null) {
            return settings.getModelId();
        }
        List<String> listed = ProviderModelLister.staticFallbackFor(settings.getKind());
        if (listed.isEmpty()) {
            throw new IllegalStateException("No model is chosen for " + settings.getKind() + ".");
        }
        return listed.get(0);
    }
}
