/*
 * Names the four palette kinds an agent can ask for, each with the lowercase wire string used on
 * requests.
 */
package com.dalvinia.trainer.asm.assistant.mcp.palette;

public enum Capability {
    CONFIGURE("configure"),
    STRUCTURE_EDIT("structure_edit"),
    RUN("run"),
    REPORT_ANALYSIS("report_analysis");

    private final String wireName;

    Capability(String wireName) {
        this.wireName = wireName;
    }

    public String wireName() { return wireName; }

    /**
     * Matches exactly and case-sensitively, returning null for null or unknown input instead of
     * throwing as valueOf would.
     */
    public static Capability fromWireName(String wireName) {
        if (wireName == null) return null;
        for (Capability c : Capability.values()) {
            if (c.wireName.equals(wireName)) return c;
        }
        return null;
    }
}
