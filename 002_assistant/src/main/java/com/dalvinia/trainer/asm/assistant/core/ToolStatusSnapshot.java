/*
 * Immutable triple of tool name, status string and observation time. Name and status are
 * null-checked, while the timestamp is stored without any range check, so zero or negative values
 * are accepted.
 */
package com.dalvinia.trainer.asm.assistant.core;

import java.util.Objects;

/**
 * Read-only snapshot of a tool's status at an observed point in time.
 */
public final class ToolStatusSnapshot {
    private final String toolName;
    /**
     * The status is a plain string, so any non-null value is accepted.
     */
    private final String status;
    private final long observedAtEpochMillis;

    public ToolStatusSnapshot(String toolName, String status, long observedAtEpochMillis) {
        this.toolName = Objects.requireNonNull(toolName, "toolName");
        this.status = Objects.requireNonNull(status, "status");
        this.observedAtEpochMillis = observedAtEpochMillis;
    }

    public String toolName() { return toolName; }
    public String status() { return status; }
    public long observedAtEpochMillis() { return observedAtEpochMillis; }
}
