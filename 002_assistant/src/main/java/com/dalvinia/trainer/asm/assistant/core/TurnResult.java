/*
 * Immutable outcome of one turn that bundles the messages and reasoning items to append, the
 * workflow actions fired and the telemetry. The constructor copies each list into an unmodifiable
 * snapshot, so later changes to the caller's lists do not show through the accessors.
 */
package com.dalvinia.trainer.asm.assistant.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Result of a single turn.
 *
 * <p>When the outcome is {@link Outcome#ERROR}, {@link #error()} must be
 * populated; the constructor rejects an ERROR result without one.
 */
public final class TurnResult {

    public enum Outcome {
        SUCCESS,
        CANCELED,
        ERROR,
        BUDGET_CAP_HIT
    }

    private final Outcome outcome;
    private final List<Message> messagesToAppend;
    private final List<ReasoningItem> reasoningItemsToAppend;
    private final List<WorkflowAction> workflowActionsFired;
    private final TurnTelemetry telemetry;
    /**
     * The Optional itself must be non-null; pass Optional.empty() when there is no error.
     */
    private final Optional<Throwable> error;

    public TurnResult(Outcome outcome,
                      List<Message> messagesToAppend,
                      List<ReasoningItem> reasoningItemsToAppend,
                      List<WorkflowAction> workflowActionsFired,
                      TurnTelemetry telemetry,
                      Optional<Throwable> error) {
        this.outcome = Objects.requireNonNull(outcome, "outcome");
        // Copying into a new ArrayList before wrapping means the returned list cannot be changed
        // by anyone. A null list throws NullPointerException, and null elements are copied through
        // unchecked.
        this.messagesToAppend = Collections.unmodifiableList(
                new ArrayList<Message>(Objects.requireNonNull(messagesToAppend, "messagesToAppend")));
        this.reasoningItemsToAppend = Collections.unmodifiableList(
                new ArrayList<ReasoningItem>(Objects.requireNonNull(reasoningItemsToAppend, "reasoningItemsToAppend")));
        this.workflowActionsFired = Collections.unmodifiableList(
                new ArrayList<WorkflowAction>(Objects.requireNonNull(workflowActionsFired, "workflowActionsFired")));
        this.telemetry = Objects.requireNonNull(telemetry, "telemetry");
        this.error = Objects.requireNonNull(error, "error");
        // Only ERROR is checked. The constructor still accepts a SUCCESS, CANCELED or
        // BUDGET_CAP_HIT result that carries an error.
        if (outcome == Outcome.ERROR && !error.isPresent()) {
            throw new IllegalArgumentException("TurnResult.error must be populated when outcome == ERROR");
        }
    }

    public Outcome outcome() { return outcome; }
    public List<Message> messagesToAppend() { return messagesToAppend; }
    public List<ReasoningItem> reasoningItemsToAppend() { return reasoningItemsToAppend; }
    public List<WorkflowAction> workflowActionsFired() { return workflowActionsFired; }
    public TurnTelemetry telemetry() { return telemetry; }
    public Optional<Throwable> error() { return error; }
}
