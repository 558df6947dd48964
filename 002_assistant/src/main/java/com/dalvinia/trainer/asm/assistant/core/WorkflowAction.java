package com.dalvinia.trainer.asm.assistant.core;

/**
 * Output of a {@link WorkflowEngine} evaluation, tagged with the
 * transition that produced it.
 */
public interface WorkflowAction {
    /**
     * Implementations shown here reject a null transition at construction.
     */
    TransitionId originatingTransition();
}
