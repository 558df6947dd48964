/*
 * Immutable pairing of an assistant message id with a provider payload string. The constructor
 * rejects null for either value, and this class never interprets the payload.
 */
package com.dalvinia.trainer.asm.assistant.core;

import java.util.Objects;

/**
 * Opaque per-provider reasoning payload, correlated with an assistant
 * message by {@code assistantMessageId}.
 */
public final class ReasoningItem {
    private final String assistantMessageId;
    private final String payload;

    public ReasoningItem(String assistantMessageId, String payload) {
        this.assistantMessageId = Objects.requireNonNull(assistantMessageId, "assistantMessageId");
        this.payload = Objects.requireNonNull(payload, "payload");
    }

    public String assistantMessageId() { return assistantMessageId; }
    public String payload() { return payload; }
}
