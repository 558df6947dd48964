package com.dalvinia.trainer.asm.assistant.core;

import java.util.List;

/**
 * Default {@link SystemContextRenderer} that returns the base system
 * prompt unchanged.
 *
 * @see SystemContextRenderer
 */
public final class PassthroughSystemContextRenderer implements SystemContextRenderer {

    /**
     * {@inheritDoc}
     *
     * <p>Returns {@code systemPromptBase} unchanged. The
     * {@code segments} argument is intentionally ignored.
     */
    @Override
    public String render(String systemPromptBase, List<RuntimeContextSegment> segments) {
        // A null base is returned as null. Segments may be null, empty or populated without any
        // effect on the result.
        return systemPromptBase;
    }
}
