package com.dalvinia.trainer.asm.assistant;

public final class TurnBudget {

    public enum TerminationReason {
        FINAL_RESPONSE,
        BUDGET_CAP_HIT_ITERATIONS,
        BUDGET_CAP_HIT_TOOL_CALLS,
        BUDGET_CAP_HIT_BYTES,
        CANCELED,
        ERROR
    }

    private final int maxIterations;
    private final int maxToolCalls;
    private final long maxToolResultBytes;

    private int iterations = 0;
    private int toolCalls = 0;
    private long aggregateToolResultBytes = 0L;

    public TurnBudget() {
        this(
            AsmAssistantConfig.getBudgetIterations(),
            AsmAssistantConfig.getBudgetToolCalls(),
            AsmAssistantConfig.getBudgetToolResultBytes());
    }

    public TurnBudget(int maxIterations, int maxToolCalls, long maxToolResultBytes) {
        if (maxIterations <= 0) {
            throw new IllegalArgumentException("maxIterations must be positive");
        }
        if (maxToolCalls <= 0) {
            throw new IllegalArgumentException("maxToolCalls must be positive");
        }
        if (maxToolResultBytes <= 0L) {
            throw new IllegalArgumentException("maxToolResultBytes must be positive");
        }
        this.maxIterations = maxIterations;
        this.maxToolCalls = maxToolCalls;
        this.maxToolResultBytes = maxToolResultBytes;
    }

    public int getMaxIterations() {
        return maxIterations;
    }

    public int getMaxToolCalls() {
        return maxToolCalls;
    }

    public long getMaxToolResultBytes() {
        return maxToolResultBytes;
    }

    public int getIterations() {
        return iterations;
    }

    public int getToolCalls() {
        return toolCalls;
    }

    public long getAggregateToolResultBytes() {
        return aggregateToolResultBytes;
    }

    public int incrementIteration() {
        return ++iterations;
    }

    public int recordToolCall() {
        return ++toolCalls;
    }

    public long recordToolResultBytes(long delta) {
        if (delta < 0L) {
            throw new IllegalArgumentException("delta must be non-negative");
        }
        aggregateToolResultBytes += delta;
        return aggregateToolResultBytes;
    }

    // A cap counts as hit only once its counter goes beyond the maximum; returns null if none is hit
    public TerminationReason whichCapHit() {
        if (iterations > maxIterations) {
            return TerminationReason.BUDGET_CAP_HIT_ITERATIONS;
        }
        if (toolCalls > maxToolCalls) {
            return TerminationReason.BUDGET_CAP_HIT_TOOL_CALLS;
        }
        if (aggregateToolResultBytes > maxToolResultBytes) {
            return TerminationReason.BUDGET_CAP_HIT_BYTES;
        }
        return null;
    }

    public String summarize() {
        return String.format(
            "iterations %d/%d, tool_calls %d/%d, tool_result_bytes %d/%d",
            iterations, maxIterations,
            toolCalls, maxToolCalls,
            aggregateToolResultBytes, maxToolResultBytes);
    }
}
