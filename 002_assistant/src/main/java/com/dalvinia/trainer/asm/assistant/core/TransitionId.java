package com.dalvinia.trainer.asm.assistant.core;

/**
 * Identifier for the workflow transition that produced a workflow action
 * or runtime context segment.
 */
public enum TransitionId {
    /**
     * Every RuntimeContextSegment and ProposeSensitiveToolCall holds one of these values, never
     * null.
     */
    STAGE1_ORIENTATION,
    POST_ASM_REPLAY_PROPOSAL,
    LONG_RUNNING_STATUS_REPOLL,
    UNRESOLVED_REPLAY_ERRORS_INVESTIGATION
}
