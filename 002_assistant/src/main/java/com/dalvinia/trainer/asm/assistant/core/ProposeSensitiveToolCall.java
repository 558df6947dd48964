/*
 * Immutable workflow action whose four fields are all checked for null once in the constructor, so
 * callers can rely on every accessor returning a non-null value.
 */
package com.dalvinia.trainer.asm.assistant.core;

import java.util.Objects;

/**
 * Workflow action proposing a sensitive tool call; carries the tool name,
 * its parameters, the user-facing prompt text, and the originating
 * transition.
 */
public final class ProposeSensitiveToolCall implements WorkflowAction {
    private final String toolName;
    private final String parametersJson;
    private final String userFacingPromptText;
    private final TransitionId originatingTransition;

    /**
     * The null checks run in field order, so when several arguments are null the
     * NullPointerException names the first one, e.g. toolName before parametersJson.
     */
    public ProposeSensitiveToolCall(String toolName,
                                    String parametersJson,
                                    String userFacingPromptText,
                                    TransitionId originatingTransition) {
        this.toolName = Objects.requireNonNull(toolName, "toolName");
        // The parameters are stored as the given string, with no parsing or validation here, so
        // any JSON shape the caller supplies is kept as is.
        this.parametersJson = Objects.requireNonNull(parametersJson, "parametersJson");
        this.userFacingPromptText = Objects.requireNonNull(userFacingPromptText, "userFacingPromptText");
        this.originatingTransition = Objects.requireNonNull(originatingTransition, "originatingTransition");
    }

    public String toolName() { return toolName; }
    public String parametersJson() { return parametersJson; }
    public String userFacingPromptText() { return userFacingPromptText; }

    @Override
    public TransitionId originatingTransition() { return originatingTransition; }
}
