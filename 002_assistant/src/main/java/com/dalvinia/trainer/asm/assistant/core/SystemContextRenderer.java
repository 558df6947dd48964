package com.dalvinia.trainer.asm.assistant.core;

import java.util.List;

/**
 * Renders the final system prompt from the base prompt text and the
 * runtime context segments.
 */
public interface SystemContextRenderer {
    /**
     * Each segment has already passed the label and content bounds of its own constructor.
     */
    String render(String systemPromptBase, List<RuntimeContextSegment> segments);
}
