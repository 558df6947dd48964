package com.dalvinia.trainer.asm.assistant.regression.runner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Baseline pre-gate: replays each case via a {@link ReplayInvoker}.
 * Per-case once-and-cache; the cache is shared across attempts.
 *
 * <p>Determinism / bounding:
 * - <b>Per-case caching:</b> {@link #checkOrRun(String, String)}
 * runs the replay at most once per {@code case_id}; subsequent
 * calls return the cached result, marked as reused.
 * - <b>Timeouts:</b> the gate itself does NOT impose a timeout;
 * any time budget is up to the {@link ReplayInvoker} implementation.
 *
 * <p>The cache is thread-safe via
 * {@link ConcurrentHashMap#computeIfAbsent}, so the invoker is invoked
 * at most once per caseId under concurrent access.
 */
public final class BaselineReplayGate {

    /**
     * Callback that runs the replay for the given case and reports
     * its outcome: PASS, FAIL, or DEMO_UNREACHABLE if the replay
     * could not complete.
     */
    public interface ReplayInvoker {
        /**
         * Runs the replay for the case. A thrown {@link RuntimeException}
         * is recorded by the gate as
         * {@link BaselineResult.Outcome#DEMO_UNREACHABLE}.
         *
         * @param caseId      catalog id
         * @param backendUrl  backend URL for the replay
         * @return the replay outcome + diagnostics
         */
        BaselineInvocation invoke(String caseId, String backendUrl);
    }

    /**
     * Replay invoker's typed return. {@code outcome} carries the
     * result; {@code errorCount} + {@code errors} are the error
     * count and messages from the replay.
     */
    public static final class BaselineInvocation {
        private final BaselineResult.Outcome outcome;
        private final int errorCount;
        private final List<String> errors;

        public BaselineInvocation(final BaselineResult.Outcome outcome, final int errorCount,
                                  final List<String> errors) {
            this.outcome = outcome;
            this.errorCount = errorCount;
            // Copies the caller's list so later changes to it do not reach this object; null
            // becomes an empty list.
            this.errors = (errors == null)
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(errors));
        }

        public BaselineResult.Outcome getOutcome() { return outcome; }
        public int getErrorCount() { return errorCount; }
        public List<String> getErrors() { return errors; }
    }

    /**
     * Per-case replay outcome + diagnostics. For calls served from the
     * cache, {@link #isReusedFromPriorAttempt()} is true.
     */
    public static final class BaselineResult {

        /**
         * The three terminal replay outcomes the gate produces.
         */
        public enum Outcome {
            PASS,
            FAIL,
            DEMO_UNREACHABLE
        }

        private final Outcome outcome;
        private final boolean reusedFromPriorAttempt;
        private final int replayErrorCount;
        private final List<String> firstErrors;

        /**
         * Package-private, so only code in this package creates results.
         */
        BaselineResult(final Outcome outcome,
                       final boolean reusedFromPriorAttempt,
                       final int replayErrorCount,
                       final List<String> firstErrors) {
            this.outcome = outcome;
            this.reusedFromPriorAttempt = reusedFromPriorAttempt;
            this.replayErrorCount = replayErrorCount;
            this.firstErrors = (firstErrors == null)
                ? Collections.emptyList()
                : Collections.unmodifiableList(new ArrayList<>(firstErrors));
        }

        public Outcome getOutcome() { return outcome; }
        public boolean isReusedFromPriorAttempt() { return reusedFromPriorAttempt; }
        public int getReplayErrorCount() { return replayErrorCount; }
        public List<String> getFirstErrors() { return firstErrors; }
    }

    private final ReplayInvoker invoker;
    // Per-case result cache; computeIfAbsent gives atomic compute-and-populate.
    private final Map<String, BaselineResult> cache = new ConcurrentHashMap<>();

    /**
     * Constructs the gate with the given replay invoker.
     *
     * @param invoker non-null; {@link IllegalArgumentException} on null.
     */
    public BaselineReplayGate(final ReplayInvoker invoker) {
        if (invoker == null) {
            throw new IllegalArgumentException("invoker required");
        }
        this.invoker = invoker;
    }

    /**
     * Returns the per-case replay outcome, running the replay if
     * no cached result exists for {@code caseId}. Subsequent calls
     * hit the cache.
     *
     * @param caseId      catalog id
     * @param backendUrl  backend URL for the replay
     * @return the per-case {@link BaselineResult}; non-null
     */
    public BaselineResult checkOrRun(final String caseId,
                                     final String backendUrl) {
        // Also needed because ConcurrentHashMap rejects a null key.
        if (caseId == null || caseId.isEmpty()) {
            throw new IllegalArgumentException("caseId required");
        }
        // Set from inside the lambda when the invoker actually runs.
        final boolean[] freshlyComputed = new boolean[1];
        // The invoker runs inside computeIfAbsent, so it must not modify this gate's cache, and
        // concurrent callers for the same caseId wait until it returns. Only the first call's
        // backendUrl is used; later calls for that caseId get the cached result whatever URL they
        // pass.
        final BaselineResult result = this.cache.computeIfAbsent(caseId, key -> {
            // Only the call that runs the lambda sees true. Every other caller, including those
            // that waited, gets a reused copy.
            freshlyComputed[0] = true;
            // The DEMO_UNREACHABLE result from the catch is cached like any other, so a failing
            // replay is not retried for this caseId. Its single message may be null, and an Error
            // escapes without caching anything.
            try {
                // A null return throws NullPointerException at inv.outcome below, and the catch
                // records that as DEMO_UNREACHABLE.
                final BaselineInvocation inv = this.invoker.invoke(
                    key,
                    backendUrl);
                final BaselineResult computed = new BaselineResult(
                    inv.outcome,
                    /* reusedFromPriorAttempt */ false,
                    inv.errorCount,
                    capFirstErrors(inv.errors));
                return computed;
            } catch (final RuntimeException re) {
                // Translate unexpected invoker exceptions into
                // DEMO_UNREACHABLE.
                return new BaselineResult(
                    BaselineResult.Outcome.DEMO_UNREACHABLE,
                    /* reusedFromPriorAttempt */ false,
                    /* replayErrorCount */ 0,
                    Collections.singletonList(re.getMessage()));
            }
        });
        // Each cache hit builds a new object; the cached entry itself always keeps reused=false.
        if (!freshlyComputed[0]) {
            // Cache hit; return a copy of the cached result marked
            // reused=true.
            return new BaselineResult(
                result.getOutcome(),
                /* reusedFromPriorAttempt */ true,
                result.getReplayErrorCount(),
                result.getFirstErrors());
        }
        return result;
    }

    // Keeps at most the first three error messages.
    private static List<String> capFirstErrors(final List<String> errors) {
        // Example: with 5 messages only the first 3 are kept, while replayErrorCount still reports
        // 5.
        if (errors.size() <= 3) {
            return errors;
        }
        // subList is a view of the source list; copying it keeps the result independent of that
        // list.
        return new ArrayList<>(
            errors.subList(0, 3));
    }
}
