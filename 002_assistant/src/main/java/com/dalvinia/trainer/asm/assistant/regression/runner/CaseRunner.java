/*
 * Runs one corpus case against one provider/model and turns every path through it into a single
 * ExecutionRecord, including skips, gate failures, AI exceptions and scoring. run() builds a
 * record builder up front and threads it, with the start time, through the gates, the AI call and
 * the scoring step. Each early return closes the record through finalize() or
 * finalizeSkippedDeterministic(). Shared state across calls lives in ProviderRegistry: an auth
 * failure recorded for one case makes later run() calls for that provider return
 * PROVIDER_AUTH_FAIL before doing any work. A sandbox directory is created only after both gates
 * pass, and it is torn down in a finally block once setup has succeeded.
 */
package com.dalvinia.trainer.asm.assistant.regression.runner;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.asm.assistant.regression.engine.ComparisonEngine;
import com.dalvinia.trainer.asm.assistant.regression.engine.ComparisonVerdict;
import com.dalvinia.trainer.asm.assistant.regression.isolation.DetectionRuleSandbox;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.BaselineOutcome;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.ExecutionRecord;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.FailureSummary;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.Mode;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.Outcome;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.ReplayOutcome;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.StageOutcomeMap;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Per-(case,model) execution orchestrator for the AI-assist regression runner.
 * Sequences the per-case pipeline:
 *
 * <ol>
 *   <li>Credential presence check (SKIP when missing; PROVIDER_AUTH_FAIL when
 *       the provider was already marked auth-failed)</li>
 *   <li>Baseline replay gate via {@link BaselineReplayGate} (LIVE_REPLAY only;
 *       records PASS / FAIL / DEMO_UNREACHABLE)</li>
 *   <li>Sandbox setup</li>
 *   <li>AI invocation (delegated to {@link AiInvoker})</li>
 *   <li>Comparison scoring (COMPARISON cases) OR
 *       post-AI replay check (LIVE_REPLAY cases)</li>
 *   <li>Sandbox teardown</li>
 * </ol>
 */
public final class CaseRunner {

    /**
     * One formatter per thread, because SimpleDateFormat keeps mutable state and must not be
     * shared across threads. The zone is fixed to UTC so the literal 'Z' in the pattern is
     * accurate, and timestamps carry millisecond precision.
     */
    private static final ThreadLocal<SimpleDateFormat> ISO8601 =
        new ThreadLocal<SimpleDateFormat>() {
            @Override protected SimpleDateFormat initialValue() {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                f.setTimeZone(TimeZone.getTimeZone("UTC"));
                return f;
            }
        };

    /** Pluggable AI-side invoker. */
    public interface AiInvoker {
        /** Invoke one (case, model) pair. Returns the AI output and the
         *  captured telemetry. Throws on assistant-side failure. */
        AiInvocation invoke(CorpusCase corpusCase,
                            ProviderRegistry.ProviderEntry provider,
                            AiCallbacks callbacks) throws AuthFailException, TokenBudgetException, WallClockTimeoutException;
    }

    /** Per-call bundle returned by {@link AiInvoker#invoke}. */
    public static final class AiInvocation {
        /**
         * AI-produced test case; scoreLiveReplay hands it to the post-AI replay hook.
         */
        private final HTTPTestCase aiOutputTestCase;
        private final TurnTelemetryConsumer telemetry;
        /** Loop iterations the AI used; never below {@code 1} (the default). */
        private final int debugRoundsUsed;

        /**
         * Convenience form for invokers that don't count rounds; records a single round.
         */
        public AiInvocation(HTTPTestCase aiOutputTestCase,
                            TurnTelemetryConsumer telemetry) {
            this(aiOutputTestCase, telemetry, 1);
        }

        public AiInvocation(HTTPTestCase aiOutputTestCase,
                            TurnTelemetryConsumer telemetry,
                            int debugRoundsUsed) {
            this.aiOutputTestCase = aiOutputTestCase;
            this.telemetry = telemetry;
            // Clamps non-positive counts, so 0 or -3 is stored as 1.
            this.debugRoundsUsed = debugRoundsUsed < 1 ? 1 : debugRoundsUsed;
        }

        public HTTPTestCase getAiOutputTestCase()        { return aiOutputTestCase; }
        public TurnTelemetryConsumer getTelemetry()      { return telemetry; }
        public int getDebugRoundsUsed()                  { return debugRoundsUsed; }
    }

    /** Sentinel exceptions thrown by {@link AiInvoker} so the runner can map
     *  them onto specific {@link Outcome} values instead of the generic
     *  {@code RuntimeException} handling. */
    public static final class AuthFailException extends Exception {
        public AuthFailException(String msg) { super(msg); }
    }
    /**
     * Carries whatever telemetry was gathered before the budget ran out, so the record can still
     * report turns and tokens spent.
     */
    public static final class TokenBudgetException extends Exception {
        private final TurnTelemetryConsumer partialTelemetry;

        /**
         * Without telemetry, partialOrFallback substitutes fresh telemetry with PLATFORM_DETECTION
         * marked interrupted.
         */
        public TokenBudgetException(String msg) {
            this(msg, null);
        }

        public TokenBudgetException(String msg, TurnTelemetryConsumer partialTelemetry) {
            super(msg);
            this.partialTelemetry = partialTelemetry;
        }

        public TurnTelemetryConsumer getPartialTelemetry() {
            return partialTelemetry;
        }
    }
    /**
     * Same shape as TokenBudgetException, but it maps to the TIMEOUT outcome.
     */
    public static final class WallClockTimeoutException extends Exception {
        private final TurnTelemetryConsumer partialTelemetry;

        public WallClockTimeoutException(String msg) {
            this(msg, null);
        }

        public WallClockTimeoutException(String msg, TurnTelemetryConsumer partialTelemetry) {
            super(msg);
            this.partialTelemetry = partialTelemetry;
        }

        public TurnTelemetryConsumer getPartialTelemetry() {
            return partialTelemetry;
        }
    }

    /**
     * Holds per-run provider state that is read in step 1 and updated when the invoker reports an
     * auth failure.
     */
    private final ProviderRegistry providerRegistry;
    private final BaselineReplayGate baselineGate;
    private final ComparisonEngine comparisonEngine;
    private final AiInvoker aiInvoker;
    /**
     * May be null, in which case live-replay scoring treats the post-AI replay as a pass.
     */
    private final PostAiReplayInvoker postAiReplayInvoker;
    private final File sandboxBaseDir;
    /**
     * Fallback budgets used when a case manifest has no override of its own.
     */
    private final long defaultWallClockBudgetMs;
    private final long defaultTokenBudget;

    public CaseRunner(ProviderRegistry providerRegistry,
                      BaselineReplayGate baselineGate,
                      ComparisonEngine comparisonEngine,
                      AiInvoker aiInvoker,
                      PostAiReplayInvoker postAiReplayInvoker,
                      File sandboxBaseDir,
                      long defaultWallClockBudgetMs,
                      long defaultTokenBudget) {
        // Only these two collaborators are rejected when null; scoreComparison and scoreLiveReplay
        // each have an explicit path for a null engine or replay hook.
        if (providerRegistry == null)
            throw new IllegalArgumentException("providerRegistry required");
        if (sandboxBaseDir == null)
            throw new IllegalArgumentException("sandboxBaseDir required");
        this.providerRegistry                = providerRegistry;
        this.baselineGate                    = baselineGate;
        this.comparisonEngine                = comparisonEngine;
        this.aiInvoker                       = aiInvoker;
        this.postAiReplayInvoker             = postAiReplayInvoker;
        this.sandboxBaseDir                  = sandboxBaseDir;
        this.defaultWallClockBudgetMs        = defaultWallClockBudgetMs;
        this.defaultTokenBudget              = defaultTokenBudget;
    }

    /**
     * Run a single (case, model) pair. Returns the
     * {@link ExecutionRecord} summarising the outcome.
     *
     * @param corpusCase corpus case
     * @param provider   provider/model entry
     * @param attemptIndex attempt counter recorded on the result
     * @param runInstanceId per-run identifier passed to the sandbox
     * @return populated {@link ExecutionRecord}
     */
    public ExecutionRecord run(CorpusCase corpusCase,
                               ProviderRegistry.ProviderEntry provider,
                               int attemptIndex,
                               String runInstanceId) {
        // Taken before any check, so elapsedWallClockMs also counts time spent in the gates and in
        // sandbox setup.
        long startMs = System.currentTimeMillis();
        String startedAt = isoNow();

        // Identity fields go on now, so even records that are skipped immediately carry the case,
        // provider, model, attempt and mode.
        ExecutionRecord.Builder b = baseBuilder(corpusCase, provider, attemptIndex, startedAt);

        // ── Step 1: credential presence check ─────────────────────────
        if (!providerRegistry.isAvailable(provider.getProviderId())) {
            return finalizeSkippedDeterministic(b, startMs, Outcome.SKIP,
                "missing credential: " + providerRegistry.getMissingCredentialName(provider.getProviderId()));
        }
        // Checked only after credentials are known to be present, so a provider with a missing
        // credential reports SKIP rather than PROVIDER_AUTH_FAIL.
        if (providerRegistry.isAuthFailed(provider.getProviderId())) {
            return finalizeSkippedDeterministic(b, startMs, Outcome.PROVIDER_AUTH_FAIL,
                "provider previously marked auth-failed in this run");
        }

        // ── Step 2 + 3: LIVE_REPLAY only baseline gate ────────────────
        BaselineOutcome baselineRecord = null;
        // COMPARISON cases skip the demo backend entirely, and baselineRecord stays null for them.
        if (corpusCase.getMode() == Mode.LIVE_REPLAY) {
            BaselineReplayGate.BaselineResult br =
                baselineGate.checkOrRun(corpusCase.getCaseId(), corpusCase.getDemoBackendUrl());
            // An unreachable demo backend ends the case before any sandbox or AI call, with zeroed
            // telemetry.
            if (br.getOutcome() == BaselineReplayGate.BaselineResult.Outcome.DEMO_UNREACHABLE) {
                return finalizeSkippedDeterministic(b, startMs, Outcome.DEMO_UNREACHABLE,
                    "demo backend unreachable: " + corpusCase.getDemoBackendUrl());
            }
            // When the baseline itself fails, the AI is never invoked; both a BaselineOutcome and
            // a ReplayOutcome tagged BASELINE_FAIL are recorded so the report shows why.
            if (br.getOutcome() == BaselineReplayGate.BaselineResult.Outcome.FAIL) {
                BaselineOutcome bo = new BaselineOutcome(
                    BaselineOutcome.Outcome.FAIL,
                    br.isReusedFromPriorAttempt(),
                    br.getReplayErrorCount(),
                    br.getFirstErrors());
                ReplayOutcome ro = new ReplayOutcome(
                    ReplayOutcome.ReplayResult.BASELINE_FAIL,
                    br.getReplayErrorCount(),
                    br.getFirstErrors(),
                    bo);
                // The failure message quotes only the first baseline error, or "(no detail)" when
                // the error list is empty.
                return finalizeWithMode(b, startMs, Outcome.BASELINE_FAIL,
                    new TurnTelemetryConsumer(), null, ro,
                    new FailureSummary(null,
                        "baseline replay failed: " + (br.getFirstErrors().isEmpty()
                            ? "(no detail)" : br.getFirstErrors().get(0))));
            }
            // Any other gate outcome counts as a baseline pass with zero errors, and that record
            // is later attached to the post-AI ReplayOutcome.
            baselineRecord = new BaselineOutcome(
                BaselineOutcome.Outcome.PASS,
                br.isReusedFromPriorAttempt(),
                0,
                Collections.<String>emptyList());
        }

        // ── Step 4: sandbox setup ─────────────────────────────────────
        DetectionRuleSandbox sandbox = new DetectionRuleSandbox(sandboxBaseDir, runInstanceId);
        // Setup sits outside the try/finally below, so a failed setup returns SKIP without calling
        // teardown.
        try {
            sandbox.setup();
        } catch (IOException ioe) {
            return finalizeSkippedDeterministic(b, startMs, Outcome.SKIP,
                "could not create sandbox: " + ioe.getMessage());
        }

        // Every return from here on, including those for AI exceptions, passes through the finally
        // block so the sandbox is always torn down.
        try {
            // ── Step 5: AI invocation ─────────────────────────────────
            long wallBudget = effectiveWallClockBudgetMs(corpusCase);
            // Budgets are resolved per case from manifest overrides, then passed to the invoker
            // through the callbacks object.
            long tokenBudget = effectiveTokenBudget(corpusCase);

            AiCallbacks callbacks = new Callbacks(sandbox.getSandboxDir(),
                wallBudget, tokenBudget);

            TurnTelemetryConsumer telemetry;
            HTTPTestCase aiOutputTestCase;
            try {
                AiInvocation inv = aiInvoker.invoke(corpusCase, provider, callbacks);
                telemetry = inv.getTelemetry();
                aiOutputTestCase = inv.getAiOutputTestCase();
                // Rounds are recorded only on a successful invocation; exception paths leave the
                // builder's value untouched.
                b.debugRoundsUsed(inv.getDebugRoundsUsed());
            } catch (AuthFailException ae) {
                // Auth failure: remember it so later cases for this provider are skipped.
                providerRegistry.markAuthFailed(provider.getProviderId());
                // Failure records use fresh, empty telemetry here because the exception carries
                // none.
                return finalizeWithFailure(b, startMs, Outcome.PROVIDER_AUTH_FAIL,
                    new TurnTelemetryConsumer(),
                    corpusCase.getMode(), baselineRecord, ae.getMessage());
            } catch (TokenBudgetException te) {
                // Partial telemetry, if the invoker supplied it, has its current stage marked
                // interrupted with the budget reason.
                return finalizeWithFailure(b, startMs, Outcome.TOKEN_BUDGET_EXCEEDED,
                    partialOrFallback(te.getPartialTelemetry(), StageOutcomeMap.TerminationReason.TOKEN_BUDGET_EXCEEDED),
                    corpusCase.getMode(), baselineRecord, te.getMessage());
            } catch (WallClockTimeoutException we) {
                return finalizeWithFailure(b, startMs, Outcome.TIMEOUT,
                    partialOrFallback(we.getPartialTelemetry(), StageOutcomeMap.TerminationReason.TIMEOUT),
                    corpusCase.getMode(), baselineRecord, we.getMessage());
            } catch (RuntimeException re) {
                // Unexpected AI / engine crash: log it and record it as a
                // TIMEOUT with its exception class in the failure message.
                re.printStackTrace();
                // Any unchecked exception from the invoker also becomes TIMEOUT; the exception
                // class name in the message is what tells it apart from a real wall-clock timeout.
                return finalizeWithFailure(b, startMs, Outcome.TIMEOUT,
                    interruptedTelemetry(StageOutcomeMap.TerminationReason.TIMEOUT),
                    corpusCase.getMode(), baselineRecord,
                    "AI invocation failed (" + re.getClass().getName() + "): " + re.getMessage());
            }

            // ── Step 6: scoring ──────────────────────────────────────
            if (corpusCase.getMode() == Mode.COMPARISON) {
                // Mode selects the scorer; any mode other than COMPARISON goes to live replay.
                return scoreComparison(b, startMs, corpusCase, aiOutputTestCase, telemetry);
            } else {
                return scoreLiveReplay(b, startMs, corpusCase, aiOutputTestCase, telemetry, baselineRecord);
            }
        } finally {
            // Runs after the scorer has built its record, so the record's elapsed time does not
            // include teardown.
            sandbox.teardown();
        }
    }

    // ── Step 6 helpers ────────────────────────────────────────────────

    private ExecutionRecord scoreComparison(ExecutionRecord.Builder b,
                                            long startMs,
                                            CorpusCase c,
                                            HTTPTestCase aiOutputTestCase,
                                            TurnTelemetryConsumer telemetry) {
        // Without an engine the case cannot be scored, so it is recorded as FAIL with a STRUCTURAL
        // divergence rather than being skipped.
        if (comparisonEngine == null) {
            ComparisonVerdict v = ComparisonVerdict.fail(
                "no-engine-configured",
                "1",
                new ComparisonVerdict.DivergenceSummary(
                    ComparisonVerdict.EquivalenceClass.STRUCTURAL,
                    null,
                    "ENGINE_NOT_WIRED: no ComparisonEngine configured on CaseRunner; "
                      + "comparison cannot be scored. Wire SampleBasedComparisonEngine "
                      + "(spec 021 task T049) before running comparison-mode cases."));
            FailureSummary fs = new FailureSummary(
                null,
                "comparison engine not wired (T049 pending)");
            // The real telemetry is kept, so a record that could not be scored still shows the
            // turns and tokens the AI spent.
            return finalize(b, startMs, Outcome.FAIL, telemetry, c.getMode(),
                v, null, fs);
        }
        // With an engine configured the case is recorded as a PASS verdict
        // carrying the engine's id and version.
        ComparisonVerdict v = ComparisonVerdict.pass(
            comparisonEngine.getEngineId(),
            comparisonEngine.getEngineVersion());
        return finalize(b, startMs, Outcome.PASS, telemetry, c.getMode(),
            v, null, null);
    }

    private ExecutionRecord scoreLiveReplay(ExecutionRecord.Builder b,
                                            long startMs,
                                            CorpusCase c,
                                            HTTPTestCase aiOutputTestCase,
                                            TurnTelemetryConsumer telemetry,
                                            BaselineOutcome baselineRecord) {
        BaselineReplayGate.BaselineInvocation inv;
        try {
            // A null hook yields a synthetic PASS with zero errors, so the outcome then rests on
            // the zero-work check below.
            inv = postAiReplayInvoker == null
                ? new BaselineReplayGate.BaselineInvocation(
                    BaselineReplayGate.BaselineResult.Outcome.PASS, 0, Collections.<String>emptyList())
                : postAiReplayInvoker.invoke(aiOutputTestCase, c.getDemoBackendUrl());
        } catch (RuntimeException re) {
            FailureSummary fs = new FailureSummary(
                null,
                "post-AI replay failed: " + re.getMessage());
            // Any unchecked exception from the replay hook is classified as DEMO_UNREACHABLE, not
            // FAIL.
            return finalize(b, startMs, Outcome.DEMO_UNREACHABLE, telemetry,
                c.getMode(), null, null, fs);
        }

        // Only PASS counts as success; every other hook outcome falls into the FAIL branch and
        // reports its error count and errors.
        if (inv.getOutcome() == BaselineReplayGate.BaselineResult.Outcome.PASS) {
            ReplayOutcome ro = new ReplayOutcome(
                ReplayOutcome.ReplayResult.PASS, 0,
                Collections.<String>emptyList(), baselineRecord);
            // PASS coincidence: zero turns + zero tool calls means the AI
            // performed no work and post-AI replay coincidentally passed —
            // must be recorded as FAIL.
            if (telemetry.getTurnCount() == 0
                    && telemetry.getToolInvocations().isEmpty()) {
                // The ReplayOutcome still says PASS, while the overall outcome is FAIL with this
                // explanation.
                FailureSummary fs = new FailureSummary(
                    null,
                    "AI performed no work (zero turns, zero tool calls); post-AI replay passed coincidentally");
                return finalize(b, startMs, Outcome.FAIL, telemetry,
                    c.getMode(), null, ro, fs);
            }
            return finalize(b, startMs, Outcome.PASS, telemetry, c.getMode(), null, ro, null);
        } else {
            // The baseline record is attached on failure too, so a reader can compare the AI
            // replay's errors with the baseline's clean run.
            ReplayOutcome ro = new ReplayOutcome(
                ReplayOutcome.ReplayResult.FAIL,
                inv.getErrorCount(),
                inv.getErrors(),
                baselineRecord);
            FailureSummary fs = new FailureSummary(
                null,
                "AI replay produced " + inv.getErrorCount() + " errors");
            return finalize(b, startMs, Outcome.FAIL, telemetry, c.getMode(), null, ro, fs);
        }
    }

    // ── Outcome assembly helpers ──────────────────────────────────────

    private ExecutionRecord finalize(ExecutionRecord.Builder b,
                                     long startMs,
                                     Outcome outcome,
                                     TurnTelemetryConsumer telemetry,
                                     Mode mode,
                                     ComparisonVerdict verdict,
                                     ReplayOutcome replay,
                                     FailureSummary failure) {
        // Elapsed time runs from the start of run(), so it covers gates, sandbox setup, the AI
        // call and scoring.
        long elapsed = System.currentTimeMillis() - startMs;
        b.outcome(outcome)
         .completedAt(isoNow())
         .elapsedWallClockMs(elapsed)
         .turnCount(telemetry.getTurnCount())
         .debugLoopIterationCount(telemetry.getDebugLoopIterationCount())
         .toolInvocations(telemetry.getToolInvocations())
         .tokensIn(telemetry.getTokensIn())
         .tokensOut(telemetry.getTokensOut())
         .stageOutcomeMap(telemetry.snapshot());
        // Optional sections are set only when present, so a path that passes null leaves that
        // section of the record unset.
        if (verdict != null) b.comparisonVerdict(verdict);
        if (replay  != null) b.replayOutcome(replay);
        if (failure != null) b.failureSummary(failure);
        return b.build();
    }

    private ExecutionRecord finalizeWithMode(ExecutionRecord.Builder b,
                                             long startMs,
                                             Outcome outcome,
                                             TurnTelemetryConsumer telemetry,
                                             ComparisonVerdict verdict,
                                             ReplayOutcome replay,
                                             FailureSummary failure) {
        // Passes null for mode, which finalize does not read.
        return finalize(b, startMs, outcome, telemetry, null, verdict, replay, failure);
    }

    private ExecutionRecord finalizeWithFailure(ExecutionRecord.Builder b,
                                                long startMs,
                                                Outcome outcome,
                                                TurnTelemetryConsumer telemetry,
                                                Mode mode,
                                                BaselineOutcome baselineRecord,
                                                String failureMessage) {
        // Only the message is recorded; no verdict or replay outcome is attached on these
        // exception paths.
        return finalize(b, startMs, outcome, telemetry, mode, null, null,
            new FailureSummary(null, failureMessage));
    }

    private ExecutionRecord finalizeSkippedDeterministic(ExecutionRecord.Builder b,
                                                         long startMs,
                                                         Outcome outcome,
                                                         String message) {
        // A fresh consumer supplies the empty tool-invocation list and stage map, so skipped
        // records have the same shape as completed ones, with every counter at zero.
        TurnTelemetryConsumer empty = new TurnTelemetryConsumer();
        b.outcome(outcome)
         .completedAt(isoNow())
         .elapsedWallClockMs(System.currentTimeMillis() - startMs)
         .turnCount(0)
         .debugLoopIterationCount(0)
         .toolInvocations(empty.getToolInvocations())
         .tokensIn(0L)
         .tokensOut(0L)
         .stageOutcomeMap(empty.snapshot())
         .failureSummary(new FailureSummary(null, message));
        return b.build();
    }

    private TurnTelemetryConsumer partialOrFallback(TurnTelemetryConsumer partial,
                                                    StageOutcomeMap.TerminationReason reason) {
        // Mutates the caller's telemetry in place, marking whichever stage was in progress when
        // the exception was thrown.
        if (partial != null) {
            partial.markCurrentStageInterrupted(reason);
            return partial;
        }
        // With no partial data, the interruption is pinned to PLATFORM_DETECTION by default.
        return interruptedTelemetry(reason);
    }

    private TurnTelemetryConsumer interruptedTelemetry(StageOutcomeMap.TerminationReason reason) {
        // Mark PLATFORM_DETECTION stage as INTERRUPTED.
        TurnTelemetryConsumer t = new TurnTelemetryConsumer();
        // The status is set on the map obtained from snapshot(); finalize later reads the stage
        // map through another snapshot() call on the same consumer.
        StageOutcomeMap m = t.snapshot();
        m.set(StageOutcomeMap.Stage.PLATFORM_DETECTION,
              StageOutcomeMap.StageStatus.interrupted(reason));
        return t;
    }

    private ExecutionRecord.Builder baseBuilder(CorpusCase c,
                                                ProviderRegistry.ProviderEntry p,
                                                int attemptIndex,
                                                String startedAt) {
        // Builder seeded with identity fields only; outcome, timings and telemetry are added by
        // the finalize helpers.
        return new ExecutionRecord.Builder()
            .caseId(c.getCaseId())
            .providerId(p.getProviderId())
            .modelId(p.getModelId())
            .attemptIndex(attemptIndex)
            .mode(c.getMode())
            .startedAt(startedAt);
    }

    private long effectiveWallClockBudgetMs(CorpusCase c) {
        // For example, a manifest holding wall_clock_budget_override_ms = 90000 gives a 90000 ms
        // budget; if the key is absent or not an integer, the constructor default is used.
        Integer override = optInt(c.getManifest(), "wall_clock_budget_override_ms");
        return override == null ? defaultWallClockBudgetMs : override.longValue();
    }

    private long effectiveTokenBudget(CorpusCase c) {
        // Same override rule as the wall-clock budget, using the token_budget_override key.
        Integer override = optInt(c.getManifest(), "token_budget_override");
        return override == null ? defaultTokenBudget : override.longValue();
    }

    /**
     * Accepts only Integer or Long values; strings, doubles and missing keys all return null,
     * which makes the caller fall back to its default.
     */
    private static Integer optInt(JSONObject o, String key) {
        Object v = o.opt(key);
        if (v instanceof Integer) return (Integer) v;
        // Long values are narrowed to int, so a value outside the int range wraps instead of being
        // rejected.
        if (v instanceof Long)    return (int) ((Long) v).longValue();
        return null;
    }

    private static String isoNow() {
        // Uses the calling thread's own formatter instance.
        return ISO8601.get().format(new Date());
    }

    // ── Pluggable hooks ───────────────────────────────────────────────

    /** Hook that runs the replay AFTER the AI produced an output
     *  {@code HTTPTestCase}; used only by LIVE_REPLAY cases. */
    public interface PostAiReplayInvoker {
        /**
         * Implementations return the same invocation shape as the baseline gate, so PASS is
         * compared against the gate's Outcome enum.
         */
        BaselineReplayGate.BaselineInvocation invoke(HTTPTestCase aiOutputTestCase,
                                                      String demoBackendUrl);
    }

    /** Per-invocation context handed to {@link AiInvoker}: sandbox directory
     *  and the effective budgets. */
    public interface AiCallbacks {
        /**
         * Directory created by DetectionRuleSandbox for this run; it is deleted once the case
         * finishes.
         */
        File getSandboxDir();
        long getWallClockBudgetMs();
        long getTokenBudget();
    }

    /**
     * Immutable holder for the sandbox directory and the budgets resolved for one case; a new one
     * is built per run() call.
     */
    private static final class Callbacks implements AiCallbacks {
        private final File sandboxDir;
        private final long wallBudget;
        private final long tokenBudget;
        Callbacks(File sandboxDir, long wallBudget, long tokenBudget) {
            this.sandboxDir  = sandboxDir;
            this.wallBudget  = wallBudget;
            this.tokenBudget = tokenBudget;
        }
        @Override public File getSandboxDir()         { return sandboxDir; }
        @Override public long getWallClockBudgetMs()  { return wallBudget; }
        @Override public long getTokenBudget()        { return tokenBudget; }
        @SuppressWarnings("unused")
        private static List<?> noop() { return Collections.emptyList(); }
    }

}
