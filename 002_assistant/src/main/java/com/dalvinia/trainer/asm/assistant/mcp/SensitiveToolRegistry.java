/*
 * Classifies tool names into two fixed sets, sensitive and cost-tiered, and tracks one-shot
 * authorizations for them. SensitiveToolAuthState keeps at most one Authorization per tool name.
 * grant stores a fresh unconsumed one, hasValidGrant reports whether it is still unconsumed, and
 * tryConsume flips it to consumed so only one caller wins. A consumed grant stays in the map until
 * a later grant replaces it or clearPending empties the map.
 */
package com.dalvinia.trainer.asm.assistant.mcp;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SensitiveToolRegistry {

    /**
     * The names that grant accepts, together with COST_TIERED_TOOLS; the set is wrapped
     * unmodifiable, so its membership is fixed once the class loads.
     */
    public static final Set<String> SENSITIVE_TOOLS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "run_replay",
                    "strip_static_resources",
                    "clear_replays",
                    "delete_pages",
                    "delete_extractor",
                    "copy_pages_from_testcase",
                    "halt_load_test",
                    "stop_load_test"
            ))
    );

    public static final Set<String> COST_TIERED_TOOLS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    "run_asm"
            ))
    );

    private SensitiveToolRegistry() { }

    public static boolean isSensitive(final String toolName) {
        // The null check lets callers pass a missing name and get false without touching the set.
        return (toolName != null) && SENSITIVE_TOOLS.contains(toolName);
    }

    public static boolean isCostTiered(final String toolName) {
        return (toolName != null) && COST_TIERED_TOOLS.contains(toolName);
    }

    public static final class Authorization {

        private final String toolName;

        private final String grantedAtTurnId;

        private final String target;

        /**
         * Starts false and is only ever set to true by markConsumed, so each grant can be used
         * once.
         */
        private final AtomicBoolean consumed = new AtomicBoolean(false);

        public Authorization(final String toolName, final String grantedAtTurnId, final String target) {
            if ((toolName == null) || toolName.isEmpty()) {
                throw new IllegalArgumentException("toolName must be non-empty");
            }
            if ((grantedAtTurnId == null) || grantedAtTurnId.isEmpty()) {
                throw new IllegalArgumentException("grantedAtTurnId must be non-empty");
            }
            this.toolName = toolName;
            this.grantedAtTurnId = grantedAtTurnId;
            // target may be null; grant always passes null here.
            this.target = target;
        }

        public String getToolName() {
            return this.toolName;
        }

        public String getGrantedAtTurnId() {
            return this.grantedAtTurnId;
        }

        public String getTarget() {
            return this.target;
        }

        public boolean isConsumed() {
            return this.consumed.get();
        }

        boolean markConsumed() {
            // compareAndSet returns true for exactly one caller, even under concurrent calls;
            // every later call finds true already stored and gets false.
            return this.consumed.compareAndSet(false, true);
        }
    }

    public static final class SensitiveToolAuthState {

        /**
         * Keyed by tool name, so a second grant for the same tool replaces the first, whether it
         * was consumed or not.
         */
        private final Map<String, Authorization> grants = new ConcurrentHashMap<>();

        /**
         * Record a pending authorization for {@code toolName}, granted during
         * {@code turnId}. Overwrites any prior pending grant for the same tool.
         * Tools that are neither sensitive nor cost-tiered are ignored.
         */
        public void grant(final String toolName, final String turnId) {
            // For example, grant("run_asm", t) is stored because run_asm is cost-tiered, while an
            // unlisted name is dropped silently.
            if (!isSensitive(toolName) && !isCostTiered(toolName)) {
                return;
            }
            // A null or empty turnId makes the Authorization constructor throw
            // IllegalArgumentException, but only for tools that passed the check above.
            this.grants.put(toolName, new Authorization(toolName, turnId, null));
        }

        /**
         * {@code true} iff there is a non-consumed grant for {@code toolName}.
         */
        public boolean hasValidGrant(final String toolName) {
            final Authorization a = this.grants.get(toolName);
            return (a != null) && !a.isConsumed();
        }

        /**
         * Atomically consume the grant for {@code toolName}. Returns
         * {@code true} only for the first successful consumer.
         */
        public boolean tryConsume(final String toolName) {
            final Authorization a = this.grants.get(toolName);
            if (a == null) {
                return false;
            }
            // Returns false both when no grant exists and when the grant was already consumed.
            return a.markConsumed();
        }

        /** Discard all pending grants. */
        public void clearPending() {
            this.grants.clear();
        }

        /** Unmodifiable snapshot of pending grants. */
        public Map<String, Authorization> snapshotForTest() {
            return Collections.unmodifiableMap(new HashMap<>(this.grants));
        }
    }
}
