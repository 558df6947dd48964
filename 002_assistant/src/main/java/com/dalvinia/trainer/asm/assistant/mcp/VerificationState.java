package com.dalvinia.trainer.asm.assistant.mcp;

import com.aldelix.trainer.model.HTTPTestCase;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Records whether a test case's latest mutation has been verified by comparing two counters. Both
 * start at 0, so a new state counts as verified.
 */
public final class VerificationState {

    private long currentEpoch = 0L;

    private long verifiedEpoch = 0L;

    /**
     * Bump the epoch on a state mutation and return the new value.
     */
    public synchronized long bump() {
        // Example: with current 3 and verified 3, bump gives 4, and verification is stale until
        // markVerified(4).
        return ++this.currentEpoch;
    }

    /** The current mutation epoch for this test case. **/
    public synchronized long currentEpoch() {
        return this.currentEpoch;
    }

    /**
     * Mark the epoch as verified. Epochs that are negative, ahead of the
     * current epoch, or older than the last verified one are ignored. If the
     * epoch advanced after {@code epoch} was taken, the mark is recorded but
     * {@link #verificationCurrent()} will still report {@code false}.
     */
    public synchronized void markVerified(final long epoch) {
        // The verified epoch only moves forward and never passes the current one. Example: with
        // current 5 and verified 3, markVerified(4) records 4 but stays stale, while
        // markVerified(2) and markVerified(6) are ignored.
        if ((epoch >= 0) && (epoch <= this.currentEpoch) && (epoch >= this.verifiedEpoch)) {
            this.verifiedEpoch = epoch;
        }
    }

    /** {@code true} iff the most recent mutations have been verified. */
    public synchronized boolean verificationCurrent() {
        return this.verifiedEpoch == this.currentEpoch;
    }

    /**
     * Keyed by {@link HTTPTestCase} instance. Identity-keyed, so distinct
     * in-memory test case objects track distinct verification state.
     */
    private static final Map<HTTPTestCase, VerificationState> REGISTRY = new IdentityHashMap<>();

    /** Get-or-create the {@link VerificationState} for {@code testCase}. */
    public static synchronized VerificationState forTestCase(final HTTPTestCase testCase) {
        // A null test case gets no state, so callers must handle null.
        if (testCase == null) {
            return null;
        }
        VerificationState state = REGISTRY.get(testCase);
        if (state == null) {
            state = new VerificationState();
            // An entry stays until cleared and keeps its test case object reachable.
            REGISTRY.put(testCase, state);
        }
        return state;
    }

    /** Look up a state without creating one. */
    public static synchronized VerificationState peekTestCase(final HTTPTestCase testCase) {
        return (testCase == null) ? null : REGISTRY.get(testCase);
    }

    /** Clear the state for a specific test case. */
    public static synchronized void clearTestCase(final HTTPTestCase testCase) {
        if (testCase != null) {
            REGISTRY.remove(testCase);
        }
    }

    /** Clear all per-test-case state. */
    public static synchronized void clearAll() {
        REGISTRY.clear();
    }
}
