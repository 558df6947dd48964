/*
 * Immutable chat message with an id, role, text content, tool calls and a timestamp in epoch
 * milliseconds. The id, role, content and tool call list must be non-null. The list is copied and
 * wrapped unmodifiable, so later edits to the caller's list don't show here.
 */
package com.dalvinia.trainer.asm.assistant.core;

import com.dalvinia.trainer.asm.assistant.model.MessageRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class Message {

    private final String messageId;
    private final MessageRole role;
    private final String content;
    private final List<ToolCall> toolCalls;
    private final long timestampEpochMillis;

    public Message(
            String messageId,
            MessageRole role,
            String content,
            List<ToolCall> toolCalls,
            long timestampEpochMillis) {
        this.messageId = Objects.requireNonNull(messageId, "messageId");
        this.role = Objects.requireNonNull(role, "role");
        this.content = Objects.requireNonNull(content, "content");
        Objects.requireNonNull(toolCalls, "toolCalls");
        this.toolCalls = Collections.unmodifiableList(new ArrayList<>(toolCalls));
        // The timestamp is stored as given, with no range check.
        this.timestampEpochMillis = timestampEpochMillis;
    }

    /**
     * Convenience form for a message without tool calls; it passes an empty list.
     */
    public Message(String messageId, MessageRole role, String content, long timestampEpochMillis) {
        this(messageId, role, content, Collections.emptyList(), timestampEpochMillis);
    }

    public String messageId() {
        return messageId;
    }

    public MessageRole role() {
        return role;
    }

    public String content() {
        return content;
    }

    public List<ToolCall> toolCalls() {
        return toolCalls;
    }

    public long timestampEpochMillis() {
        return timestampEpochMillis;
    }

    /**
     * True when at least one tool call is held.
     */
    public boolean hasToolCalls() {
        return !toolCalls.isEmpty();
    }
}
