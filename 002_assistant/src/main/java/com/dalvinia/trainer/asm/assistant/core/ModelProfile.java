/*
 * Immutable model settings: provider kind, model id, prompt variant, narration tolerance, an
 * iteration cap and extra parameters. The package-private constructor requires each value, caps
 * iterations at HARD_MAX_ITERATIONS and copies the extra parameters into an unmodifiable map.
 * withExtraParams builds a changed copy through the same checks, and supportsPromptCaching derives
 * caching support from the provider kind and the model id.
 */
package com.dalvinia.trainer.asm.assistant.core;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

public final class ModelProfile {

    /**
     * Upper bound for maxIterations; the constructor accepts 1 through 50 inclusive.
     */
    public static final int HARD_MAX_ITERATIONS = 50;

    public enum ProviderKind {
        ANTHROPIC_MESSAGES,
        BEDROCK_CONVERSE,
        OPENAI_RESPONSES,
        AZURE_RESPONSES
    }

    public enum NarrationTolerance {
        HIGH,
        LOW
    }

    private final ProviderKind providerKind;
    private final String modelId;
    private final String promptVariantName;
    private final NarrationTolerance narrationTolerance;
    private final int maxIterations;
    private final Map<String, Object> extraParams;

    ModelProfile(
            ProviderKind providerKind,
            String modelId,
            String promptVariantName,
            NarrationTolerance narrationTolerance,
            int maxIterations,
            Map<String, Object> extraParams) {
        this.providerKind = Objects.requireNonNull(providerKind, "providerKind");
        this.modelId = Objects.requireNonNull(modelId, "modelId");
        this.promptVariantName = Objects.requireNonNull(promptVariantName, "promptVariantName");
        this.narrationTolerance = Objects.requireNonNull(narrationTolerance, "narrationTolerance");
        // Zero, negative values and anything above 50 throw IllegalArgumentException, so 50 is
        // accepted and 51 is not.
        if (maxIterations <= 0 || maxIterations > HARD_MAX_ITERATIONS) {
            throw new IllegalArgumentException(
                    "maxIterations must be in (0, " + HARD_MAX_ITERATIONS + "]: " + maxIterations);
        }
        this.maxIterations = maxIterations;
        // The HashMap copy keeps later changes to the caller's map out of the profile.
        this.extraParams = Collections.unmodifiableMap(
                new HashMap<>(Objects.requireNonNull(extraParams, "extraParams")));
    }

    public ProviderKind providerKind() {
        return providerKind;
    }

    public String modelId() {
        return modelId;
    }

    public String promptVariantName() {
        return promptVariantName;
    }

    public NarrationTolerance narrationTolerance() {
        return narrationTolerance;
    }

    public int maxIterations() {
        return maxIterations;
    }

    public Map<String, Object> extraParams() {
        return extraParams;
    }

    /**
     * ANTHROPIC_MESSAGES returns true. BEDROCK_CONVERSE returns true only when the lowercased
     * model id contains "anthropic" or "claude". OPENAI_RESPONSES and AZURE_RESPONSES return
     * false.
     */
    public boolean supportsPromptCaching() {
        switch (providerKind) {
            case ANTHROPIC_MESSAGES:
                return true;
            case BEDROCK_CONVERSE: {
                // Locale.ROOT keeps the lowercasing free of locale rules, so an id such as
                // X-CLAUDE-Y matches "claude" in any default locale.
                String id = modelId.toLowerCase(java.util.Locale.ROOT);
                return id.contains("anthropic") || id.contains("claude");
            }
            default:
                return false;
        }
    }

    /**
     * The new map replaces the old one entirely instead of merging, and every other field carries
     * over.
     */
    public ModelProfile withExtraParams(Map<String, Object> newExtraParams) {
        Objects.requireNonNull(newExtraParams, "newExtraParams");
        return new ModelProfile(
                providerKind, modelId, promptVariantName,
                narrationTolerance, maxIterations, newExtraParams);
    }
}
