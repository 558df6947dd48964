/*
 * Immutable pair recording the turn id at which a decline happened and the marker of the event
 * that triggered it; both are required, and a null throws NullPointerException.
 */
package com.dalvinia.trainer.asm.assistant.core;

import java.util.Objects;

public final class DeclineRecord {

    private final String declinedAtTurnId;

    private final String triggeringEventMarker;

    public DeclineRecord(String declinedAtTurnId, String triggeringEventMarker) {
        this.declinedAtTurnId = Objects.requireNonNull(declinedAtTurnId, "declinedAtTurnId");
        this.triggeringEventMarker = Objects.requireNonNull(triggeringEventMarker, "triggeringEventMarker");
    }

    public String declinedAtTurnId() {
        return declinedAtTurnId;
    }

    public String triggeringEventMarker() {
        return triggeringEventMarker;
    }
}
