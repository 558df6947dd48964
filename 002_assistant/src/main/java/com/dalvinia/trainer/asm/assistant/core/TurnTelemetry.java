/*
 * Immutable per-turn summary whose TerminationReason records why the turn ended. Only
 * terminationReason is null-checked; the numeric fields are stored as given, with no range checks.
 */
package com.dalvinia.trainer.asm.assistant.core;

import java.util.Objects;

/**
 * Per-turn telemetry summary: token totals, latency, iteration count,
 * and the reason the turn terminated.
 */
public final class TurnTelemetry {

    /**
     * This enum is separate from TurnResult.Outcome, and nothing in this class links the two, so
     * ADAPTER_ERROR and WORKFLOW_DECLINED have no matching Outcome constant here.
     */
    public enum TerminationReason {
        FINAL_TEXT,
        BUDGET_CAP_HIT,
        CANCELED,
        ADAPTER_ERROR,
        WORKFLOW_DECLINED
    }

    /**
     * The token totals are int, so a running sum above Integer.MAX_VALUE wraps to a negative
     * number unless the caller guards it.
     */
    private final int inputTokensTotal;
    private final int outputTokensTotal;
    private final long totalLatencyMs;
    private final int iterationCount;
    private final TerminationReason terminationReason;

    public TurnTelemetry(int inputTokensTotal,
                         int outputTokensTotal,
                         long totalLatencyMs,
                         int iterationCount,
                         TerminationReason terminationReason) {
        this.inputTokensTotal = inputTokensTotal;
        this.outputTokensTotal = outputTokensTotal;
        this.totalLatencyMs = totalLatencyMs;
        this.iterationCount = iterationCount;
        this.terminationReason = Objects.requireNonNull(terminationReason, "terminationReason");
    }

    public int inputTokensTotal() { return inputTokensTotal; }
    public int outputTokensTotal() { return outputTokensTotal; }
    public long totalLatencyMs() { return totalLatencyMs; }
    public int iterationCount() { return iterationCount; }
    public TerminationReason terminationReason() { return terminationReason; }
}
