/*
 * Immutable context segment that also records the transition and the turn id that produced it. The
 * constructor null-checks all four fields before enforcing the length bounds, so any instance that
 * exists already satisfies them.
 */
package com.dalvinia.trainer.asm.assistant.core;

import java.util.Objects;

/**
 * Labeled piece of runtime context produced by a workflow transition
 * during a turn.
 *
 * <p>Bounds enforced by the constructor:
 * <ul>
 *   <li>{@code contextLabel} non-empty and ≤ {@value #MAX_LABEL_LENGTH} chars</li>
 *   <li>{@code content} ≤ {@value #MAX_CONTENT_LENGTH} chars</li>
 * </ul>
 */
public final class RuntimeContextSegment {
    /**
     * Lengths are counted with String.length(), in UTF-16 chars, so text with surrogate pairs fits
     * fewer visible characters under these limits.
     */
    private static final int MAX_LABEL_LENGTH = 64;
    private static final int MAX_CONTENT_LENGTH = 8192;

    private final String contextLabel;
    private final String content;
    private final TransitionId originatingTransition;
    private final String producedAtTurnId;

    public RuntimeContextSegment(String contextLabel,
                                 String content,
                                 TransitionId originatingTransition,
                                 String producedAtTurnId) {
        this.contextLabel = Objects.requireNonNull(contextLabel, "contextLabel");
        this.content = Objects.requireNonNull(content, "content");
        this.originatingTransition = Objects.requireNonNull(originatingTransition, "originatingTransition");
        this.producedAtTurnId = Objects.requireNonNull(producedAtTurnId, "producedAtTurnId");
        // Because the null checks come first, a null label fails with NullPointerException, not
        // IllegalArgumentException. An empty label is rejected, but empty content is allowed.
        if (contextLabel.isEmpty()) {
            throw new IllegalArgumentException("contextLabel must be non-empty");
        }
        if (contextLabel.length() > MAX_LABEL_LENGTH) {
            throw new IllegalArgumentException(
                    "contextLabel exceeds " + MAX_LABEL_LENGTH + " chars: " + contextLabel.length());
        }
        // The bound is inclusive: content of exactly 8192 chars passes and 8193 throws.
        if (content.length() > MAX_CONTENT_LENGTH) {
            throw new IllegalArgumentException(
                    "content exceeds " + MAX_CONTENT_LENGTH + " chars: " + content.length());
        }
    }

    public String contextLabel() { return contextLabel; }
    public String content() { return content; }
    public TransitionId originatingTransition() { return originatingTransition; }
    public String producedAtTurnId() { return producedAtTurnId; }
}
