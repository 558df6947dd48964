/*
 * Workflow action that carries a fixed label and content for the system context, with no fetch
 * step, plus the transition that produced it. All three values are required; a null throws
 * NullPointerException, and they are stored as given.
 */
package com.dalvinia.trainer.asm.assistant.core;

import java.util.Objects;

public final class InjectStaticSystemContext implements WorkflowAction {

    private final String contextLabel;
    private final String content;
    private final TransitionId originatingTransition;

    public InjectStaticSystemContext(
            String contextLabel,
            String content,
            TransitionId originatingTransition) {
        this.contextLabel = Objects.requireNonNull(contextLabel, "contextLabel");
        this.content = Objects.requireNonNull(content, "content");
        this.originatingTransition = Objects.requireNonNull(originatingTransition, "originatingTransition");
    }

    public String contextLabel() {
        return contextLabel;
    }

    public String content() {
        return content;
    }

    @Override
    public TransitionId originatingTransition() {
        return originatingTransition;
    }
}
