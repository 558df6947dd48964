/*
 * Immutable snapshot of one conversation: its messages, runtime context segments, reasoning items,
 * id and a system-context suffix. Both constructors reach the five-argument one. It checks that
 * messages start with USER and never repeat a role back to back, then keeps unmodifiable copies of
 * the three lists. Changes build a new instance, through withSystemContextSuffix for the suffix or
 * pruneByMessageIds for dropping messages and their reasoning items, so each result passes the
 * same alternation check.
 */
package com.dalvinia.trainer.asm.assistant.core;

import com.dalvinia.trainer.asm.assistant.model.MessageRole;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class ConversationState {

    private final List<Message> messages;
    private final List<RuntimeContextSegment> runtimeContextSegments;
    private final List<ReasoningItem> reasoningItems;
    private final String conversationId;
    private final String systemContextSuffix;

    public ConversationState(
            List<Message> messages,
            List<RuntimeContextSegment> runtimeContextSegments,
            List<ReasoningItem> reasoningItems,
            String conversationId) {
        // Uses an empty suffix; all checks happen in the five-argument constructor.
        this(messages, runtimeContextSegments, reasoningItems, conversationId, "");
    }

    public ConversationState(
            List<Message> messages,
            List<RuntimeContextSegment> runtimeContextSegments,
            List<ReasoningItem> reasoningItems,
            String conversationId,
            String systemContextSuffix) {
        Objects.requireNonNull(messages, "messages");
        Objects.requireNonNull(runtimeContextSegments, "runtimeContextSegments");
        Objects.requireNonNull(reasoningItems, "reasoningItems");
        this.conversationId = Objects.requireNonNull(conversationId, "conversationId");
        this.systemContextSuffix = Objects.requireNonNull(systemContextSuffix, "systemContextSuffix");

        // Runs after the null checks, so a null list throws NullPointerException before any
        // alternation error.
        validateAlternation(messages);

        // The copies keep later changes to the caller's lists out of this state, and the wrappers
        // make the getters' lists reject writes.
        this.messages = Collections.unmodifiableList(new ArrayList<>(messages));
        this.runtimeContextSegments = Collections.unmodifiableList(new ArrayList<>(runtimeContextSegments));
        this.reasoningItems = Collections.unmodifiableList(new ArrayList<>(reasoningItems));
    }

    public List<Message> messages() {
        return messages;
    }

    public List<RuntimeContextSegment> runtimeContextSegments() {
        return runtimeContextSegments;
    }

    public List<ReasoningItem> reasoningItems() {
        return reasoningItems;
    }

    public String conversationId() {
        return conversationId;
    }

    public String systemContextSuffix() {
        return systemContextSuffix;
    }

    public ConversationState withSystemContextSuffix(String newSuffix) {
        Objects.requireNonNull(newSuffix, "newSuffix");
        // Passes the current lists back in; the constructor copies them again and re-runs the
        // alternation check.
        return new ConversationState(messages, runtimeContextSegments, reasoningItems, conversationId, newSuffix);
    }

    /**
     * Keeps order and drops each message whose id is in the set and each reasoning item whose
     * assistantMessageId is in it; segments, id and suffix carry over. Take USER u1, ASSISTANT a1,
     * USER u2: removing only a1 leaves two USER messages in a row and throws. Removing a1 and u2
     * leaves just u1 and succeeds.
     */
    public static ConversationState pruneByMessageIds(ConversationState state, Set<String> messageIdsToRemove) {
        Objects.requireNonNull(state, "state");
        Objects.requireNonNull(messageIdsToRemove, "messageIdsToRemove");
        // An empty set returns the same instance rather than a copy.
        if (messageIdsToRemove.isEmpty()) {
            return state;
        }
        List<Message> remainingMessages = new ArrayList<>();
        for (Message m : state.messages) {
            if (!messageIdsToRemove.contains(m.messageId())) {
                remainingMessages.add(m);
            }
        }
        List<ReasoningItem> remainingReasoning = new ArrayList<>();
        for (ReasoningItem r : state.reasoningItems) {
            if (!messageIdsToRemove.contains(r.assistantMessageId())) {
                remainingReasoning.add(r);
            }
        }
        // Rewraps the alternation error with the pruned ids and keeps the original as the cause.
        try {
            return new ConversationState(
                    remainingMessages,
                    state.runtimeContextSegments,
                    remainingReasoning,
                    state.conversationId,
                    state.systemContextSuffix);
        } catch (IllegalArgumentException alternationViolation) {
            throw new IllegalArgumentException(
                    "pruneByMessageIds produced an invalid USER/ASSISTANT alternating sequence. "
                            + "The caller must prune whole turn pairs together. Pruned ids="
                            + messageIdsToRemove,
                    alternationViolation);
        }
    }

    /**
     * An empty list passes. Otherwise index 0 must be USER and every neighbouring pair must differ
     * in role.
     */
    private static void validateAlternation(List<Message> messages) {
        if (messages.isEmpty()) {
            return;
        }
        if (messages.get(0).role() != MessageRole.USER) {
            throw new IllegalArgumentException(
                    "First message must have USER role, got " + messages.get(0).role());
        }
        for (int i = 1; i < messages.size(); i++) {
            MessageRole previous = messages.get(i - 1).role();
            MessageRole current = messages.get(i).role();
            if (previous == current) {
                throw new IllegalArgumentException(
                        "Consecutive same-role messages at index " + i + ": " + previous
                                + " | DIAGNOSTIC role-sequence: " + summarizeSequence(messages));
            }
        }
    }

    /**
     * Builds a one-line digest for error messages with one entry per message, such as
     * [1]ASSISTANT(tool_use:2,len=0)"". Each entry gives the index, role, kind, content length and
     * a preview.
     */
    private static String summarizeSequence(List<Message> messages) {
        StringBuilder sb = new StringBuilder();
        for (int j = 0; j < messages.size(); j++) {
            Message m = messages.get(j);
            String content = m.content() == null ? "" : m.content();
            String kind;
            // Kinds are checked in order: tool calls win over a tool_result marker in the content,
            // which wins over empty or "[]" content, and anything else is text.
            if (m.toolCalls() != null && !m.toolCalls().isEmpty()) {
                kind = "tool_use:" + m.toolCalls().size();
            } else if (content.contains("\"type\":\"tool_result\"")) {
                kind = "tool_result";
            } else if (content.isEmpty() || "[]".equals(content.trim())) {
                kind = "empty";
            } else {
                kind = "text";
            }
            String preview = content.replace('\n', ' ').replace('\r', ' ');
            // After line breaks become spaces, the preview keeps only its first 48 characters,
            // while len still reports the full content length.
            if (preview.length() > 48) {
                preview = preview.substring(0, 48);
            }
            if (j > 0) {
                sb.append(' ');
            }
            sb.append('[').append(j).append(']').append(m.role()).append('(')
                    .append(kind).append(",len=").append(content.length()).append(")\"")
                    .append(preview).append('"');
        }
        return sb.toString();
    }
}
