/*
 * Turns runtime context segments into text for a system prompt. render returns the base plus the
 * segments, and renderSegmentsSuffix returns the segments alone. Both share appendSegments, so
 * their segment text is identical.
 */
package com.dalvinia.trainer.asm.assistant.core;

import java.util.List;
import java.util.Objects;

public final class DefaultSystemContextRenderer implements SystemContextRenderer {

    @Override
    public String render(String systemPromptBase, List<RuntimeContextSegment> segments) {
        Objects.requireNonNull(systemPromptBase, "systemPromptBase");
        Objects.requireNonNull(segments, "segments");
        // With no segments the base is returned unchanged and no builder is made.
        if (segments.isEmpty()) {
            return systemPromptBase;
        }

        int capacity = systemPromptBase.length();
        for (RuntimeContextSegment s : segments) {
            // Each segment adds 6 fixed characters, three newlines and "## ", so a label of 4 and
            // content of 10 add 20.
            capacity += s.contextLabel().length() + s.content().length() + 6;
        }
        StringBuilder out = new StringBuilder(capacity);
        out.append(systemPromptBase);
        appendSegments(out, segments);
        return out.toString();
    }

    public String renderSegmentsSuffix(List<RuntimeContextSegment> segments) {
        Objects.requireNonNull(segments, "segments");
        if (segments.isEmpty()) {
            return "";
        }
        int capacity = 0;
        for (RuntimeContextSegment s : segments) {
            capacity += s.contextLabel().length() + s.content().length() + 6;
        }
        StringBuilder out = new StringBuilder(capacity);
        appendSegments(out, segments);
        return out.toString();
    }

    /**
     * Each segment becomes newline, "## ", label, newline, content, newline, so label Rules with
     * content x gives "\n## Rules\nx\n".
     */
    private static void appendSegments(StringBuilder out, List<RuntimeContextSegment> segments) {
        for (RuntimeContextSegment s : segments) {
            out.append('\n');
            out.append("## ");
            out.append(s.contextLabel());
            out.append('\n');
            out.append(s.content());
            out.append('\n');
        }
    }
}
