/*
 * Immutable record of one palette miss: the palette in use, the capability asked for, the palette
 * requested, an optional reason and the turn it happened in. Every field may be null, and toString
 * renders it as a single log-friendly line.
 */
package com.dalvinia.trainer.asm.assistant.mcp.palette;

public final class PaletteMissRecord {

    private final String fromPalette;
    private final Capability capability;
    private final String requestedPalette;
    private final String reason;
    private final String turnId;

    public PaletteMissRecord(String fromPalette, Capability capability, String requestedPalette,
                             String reason, String turnId) {
        this.fromPalette = fromPalette;
        this.capability = capability;
        this.requestedPalette = requestedPalette;
        this.reason = reason;
        this.turnId = turnId;
    }

    public String getFromPalette() { return fromPalette; }
    public Capability getCapability() { return capability; }
    public String getRequestedPalette() { return requestedPalette; }
    public String getReason() { return reason; }
    public String getTurnId() { return turnId; }

    @Override
    public String toString() {
        // A null capability prints as "null", and a null reason drops the whole reason part
        // instead of printing it.
        return "PaletteMiss[turn=" + turnId
                + " from=" + fromPalette
                + " capability=" + (capability != null ? capability.wireName() : "null")
                + " requested=" + requestedPalette
                + (reason != null ? " reason=\"" + sanitize(reason) + "\"" : "")
                + "]";
    }

    /**
     * Escapes backslashes first, so the backslashes added for quotes and control characters are
     * not doubled again. A reason containing a quote and a line break prints on one line with \"
     * and \n.
     */
    private static String sanitize(String s) {
        return s.replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\r", "\\r")
                .replace("\n", "\\n")
                .replace("\t", "\\t");
    }
}
