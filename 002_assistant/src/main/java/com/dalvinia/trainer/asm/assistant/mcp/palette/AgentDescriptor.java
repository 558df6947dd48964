/*
 * Holds one sub-agent palette: a required name, an optional display label and a read-only,
 * order-preserving set of the tool names that palette may use.
 */
package com.dalvinia.trainer.asm.assistant.mcp.palette;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public final class AgentDescriptor {

    private final String name;
    private final Set<String> allowedToolNames;
    private final String displayLabel;

    /**
     * Rejects a null name, or one that is only whitespace, and a null tool set. A null display
     * label is accepted as is.
     */
    public AgentDescriptor(String name, String displayLabel, Set<String> allowedToolNames) {
        if (name == null || name.trim().isEmpty())
            throw new IllegalArgumentException("descriptor name must be non-empty");
        if (allowedToolNames == null)
            throw new IllegalArgumentException("allowedToolNames must be non-null");
        this.name = name;
        this.displayLabel = displayLabel;
        // Copies the caller's set into a LinkedHashSet and wraps it read-only, so later changes to
        // the argument cannot alter this descriptor, and iteration follows the caller's order.
        this.allowedToolNames = Collections.unmodifiableSet(new LinkedHashSet<String>(allowedToolNames));
    }

    public String getName() { return name; }
    public String getDisplayLabel() { return displayLabel; }
    public Set<String> getAllowedToolNames() { return allowedToolNames; }

    @Override
    public String toString() {
        return "AgentDescriptor[" + name + ", " + allowedToolNames.size() + " tools]";
    }
}
