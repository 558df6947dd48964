/*
 * Holds mutable per-conversation assistant state: whether orientation has run, the last decline
 * for each workflow transition, and the latest status snapshot for each tool name. The three reset
 * methods clear different subsets. A scenario change keeps tool status, while clearing the
 * conversation or changing provider wipes all three.
 */
package com.dalvinia.trainer.asm.assistant.core;

import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class AssistantContext {

    private boolean orientationPerformed;

    /**
     * One record per transition; a newer decline replaces the older one.
     */
    private final EnumMap<TransitionId, DeclineRecord> recentlyDeclined =
            new EnumMap<>(TransitionId.class);

    /**
     * Keyed by snapshot.toolName(), so the latest snapshot for a name wins.
     */
    private final Map<String, ToolStatusSnapshot> lastKnownToolStatus = new HashMap<>();

    public AssistantContext() {
    }

    public boolean orientationPerformed() {
        return orientationPerformed;
    }

    public void setOrientationPerformed(boolean value) {
        this.orientationPerformed = value;
    }

    /**
     * A read-only view that still reflects records added later.
     */
    public Map<TransitionId, DeclineRecord> recentlyDeclined() {
        return Collections.unmodifiableMap(recentlyDeclined);
    }

    public void recordDecline(TransitionId transition, DeclineRecord record) {
        Objects.requireNonNull(transition, "transition");
        Objects.requireNonNull(record, "record");
        recentlyDeclined.put(transition, record);
    }

    /**
     * True only when a decline is stored for this transition and its marker equals the given one;
     * a different marker returns false while the stored record stays in place.
     */
    public boolean wasRecentlyDeclined(TransitionId transition, String currentTriggeringEventMarker) {
        Objects.requireNonNull(transition, "transition");
        Objects.requireNonNull(currentTriggeringEventMarker, "currentTriggeringEventMarker");
        DeclineRecord record = recentlyDeclined.get(transition);
        if (record == null) {
            return false;
        }
        return record.triggeringEventMarker().equals(currentTriggeringEventMarker);
    }

    public Optional<ToolStatusSnapshot> lastKnownToolStatusFor(String toolName) {
        Objects.requireNonNull(toolName, "toolName");
        return Optional.ofNullable(lastKnownToolStatus.get(toolName));
    }

    public Map<String, ToolStatusSnapshot> lastKnownToolStatus() {
        return Collections.unmodifiableMap(lastKnownToolStatus);
    }

    public void recordToolStatus(ToolStatusSnapshot snapshot) {
        Objects.requireNonNull(snapshot, "snapshot");
        lastKnownToolStatus.put(snapshot.toolName(), snapshot);
    }

    public void resetForClearConversation() {
        orientationPerformed = false;
        recentlyDeclined.clear();
        lastKnownToolStatus.clear();
    }

    /**
     * Tool status survives a scenario change.
     */
    public void resetForScenarioChange() {
        orientationPerformed = false;
        recentlyDeclined.clear();
    }

    /**
     * Identical to clearing the conversation.
     */
    public void resetForProviderChange() {
        resetForClearConversation();
    }
}
