/*
 * Describes a model reply as one of two immutable variants: a final text answer with a stop
 * reason, or a request to run one or more tools with optional text beside it. Both expose token
 * counts, latency, cache usage and raw reasoning payloads through the interface, so callers can
 * read usage without knowing the variant and check the concrete class for the content. Lists
 * passed to the constructors are copied into unmodifiable lists, so later changes to the caller's
 * list do not show through.
 */
package com.dalvinia.trainer.asm.assistant.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public interface AdapterResponse {

    int inputTokens();

    int outputTokens();

    CacheUsage cacheUsage();

    long latencyMs();

    /**
     * Both variants reject a null list here and return an unmodifiable copy.
     */
    List<String> rawReasoningPayloads();

    final class FinalTextResponse implements AdapterResponse {

        private final String text;
        private final StopReason stopReason;
        private final int inputTokens;
        private final int outputTokens;
        private final long latencyMs;
        private final List<String> rawReasoningPayloads;
        private final CacheUsage cacheUsage;

        /**
         * The six-argument form fills cacheUsage with CacheUsage.NONE.
         */
        public FinalTextResponse(
                String text,
                StopReason stopReason,
                int inputTokens,
                int outputTokens,
                long latencyMs,
                List<String> rawReasoningPayloads) {
            this(text, stopReason, inputTokens, outputTokens, latencyMs,
                    rawReasoningPayloads, CacheUsage.NONE);
        }

        /**
         * text, stopReason, the reasoning list and cacheUsage must be non-null. Token counts and
         * latency are stored as given, without range checks, and empty text is accepted.
         */
        public FinalTextResponse(
                String text,
                StopReason stopReason,
                int inputTokens,
                int outputTokens,
                long latencyMs,
                List<String> rawReasoningPayloads,
                CacheUsage cacheUsage) {
            this.text = Objects.requireNonNull(text, "text");
            this.stopReason = Objects.requireNonNull(stopReason, "stopReason");
            this.inputTokens = inputTokens;
            this.outputTokens = outputTokens;
            this.latencyMs = latencyMs;
            // The copy is taken before wrapping because a wrapper alone would still reflect
            // changes to the caller's list.
            this.rawReasoningPayloads = Collections.unmodifiableList(
                    new ArrayList<>(Objects.requireNonNull(rawReasoningPayloads, "rawReasoningPayloads")));
            this.cacheUsage = Objects.requireNonNull(cacheUsage, "cacheUsage");
        }

        public String text() {
            return text;
        }

        public StopReason stopReason() {
            return stopReason;
        }

        @Override
        public int inputTokens() {
            return inputTokens;
        }

        @Override
        public int outputTokens() {
            return outputTokens;
        }

        @Override
        public CacheUsage cacheUsage() {
            return cacheUsage;
        }

        @Override
        public long latencyMs() {
            return latencyMs;
        }

        @Override
        public List<String> rawReasoningPayloads() {
            return rawReasoningPayloads;
        }

        public enum StopReason {
            END_TURN,
            MAX_TOKENS,
            STOP_SEQUENCE,
            OTHER
        }
    }

    final class ToolUseResponse implements AdapterResponse {

        private final List<ToolCall> toolCalls;
        private final Optional<String> accompanyingText;
        private final int inputTokens;
        private final int outputTokens;
        private final long latencyMs;
        private final List<String> rawReasoningPayloads;
        private final CacheUsage cacheUsage;

        /**
         * The six-argument form fills cacheUsage with CacheUsage.NONE.
         */
        public ToolUseResponse(
                List<ToolCall> toolCalls,
                Optional<String> accompanyingText,
                int inputTokens,
                int outputTokens,
                long latencyMs,
                List<String> rawReasoningPayloads) {
            this(toolCalls, accompanyingText, inputTokens, outputTokens, latencyMs,
                    rawReasoningPayloads, CacheUsage.NONE);
        }

        public ToolUseResponse(
                List<ToolCall> toolCalls,
                Optional<String> accompanyingText,
                int inputTokens,
                int outputTokens,
                long latencyMs,
                List<String> rawReasoningPayloads,
                CacheUsage cacheUsage) {
            // A reply with no calls is rejected with IllegalArgumentException, so toolCalls()
            // always holds at least one element.
            Objects.requireNonNull(toolCalls, "toolCalls");
            if (toolCalls.isEmpty()) {
                throw new IllegalArgumentException("ToolUseResponse.toolCalls must be non-empty");
            }
            this.toolCalls = Collections.unmodifiableList(new ArrayList<>(toolCalls));
            // Optional.empty(), not null, marks the absence of text.
            this.accompanyingText = Objects.requireNonNull(accompanyingText, "accompanyingText");
            this.inputTokens = inputTokens;
            this.outputTokens = outputTokens;
            this.latencyMs = latencyMs;
            this.rawReasoningPayloads = Collections.unmodifiableList(
                    new ArrayList<>(Objects.requireNonNull(rawReasoningPayloads, "rawReasoningPayloads")));
            this.cacheUsage = Objects.requireNonNull(cacheUsage, "cacheUsage");
        }

        /**
         * Unmodifiable; attempts to change it throw UnsupportedOperationException.
         */
        public List<ToolCall> toolCalls() {
            return toolCalls;
        }

        public Optional<String> accompanyingText() {
            return accompanyingText;
        }

        @Override
        public int inputTokens() {
            return inputTokens;
        }

        @Override
        public int outputTokens() {
            return outputTokens;
        }

        @Override
        public CacheUsage cacheUsage() {
            return cacheUsage;
        }

        @Override
        public long latencyMs() {
            return latencyMs;
        }

        @Override
        public List<String> rawReasoningPayloads() {
            return rawReasoningPayloads;
        }
    }
}
