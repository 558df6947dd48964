/*
 * Workflow action that asks a named tool, with JSON parameters, to fetch a section of system
 * context and place it under a label, and records the transition that produced it. The constructor
 * refuses any tool name listed in SensitiveToolRegistry.SENSITIVE_TOOLS, so such a tool can't be
 * named as the fetcher in this action.
 */
package com.dalvinia.trainer.asm.assistant.core;

import com.dalvinia.trainer.asm.assistant.mcp.SensitiveToolRegistry;

import java.util.Objects;

public final class InjectSystemContext implements WorkflowAction {

    private final String contextLabel;
    private final String fetcherToolName;
    private final String parametersJson;
    private final TransitionId originatingTransition;

    public InjectSystemContext(
            String contextLabel,
            String fetcherToolName,
            String parametersJson,
            TransitionId originatingTransition) {
        this.contextLabel = Objects.requireNonNull(contextLabel, "contextLabel");
        this.fetcherToolName = Objects.requireNonNull(fetcherToolName, "fetcherToolName");
        this.parametersJson = Objects.requireNonNull(parametersJson, "parametersJson");
        this.originatingTransition = Objects.requireNonNull(originatingTransition, "originatingTransition");

        // Runs after the null checks, so a null name throws NullPointerException before this
        // lookup, and a listed name throws IllegalArgumentException.
        if (SensitiveToolRegistry.SENSITIVE_TOOLS.contains(fetcherToolName)) {
            throw new IllegalArgumentException(
                    "InjectSystemContext fetcherToolName must not be a sensitive tool: "
                            + fetcherToolName);
        }
    }

    public String contextLabel() {
        return contextLabel;
    }

    public String fetcherToolName() {
        return fetcherToolName;
    }

    public String parametersJson() {
        return parametersJson;
    }

    @Override
    public TransitionId originatingTransition() {
        return originatingTransition;
    }
}
