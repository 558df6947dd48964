/*
 * Runs one regression case through a live AI conversation. It loads the case's unconfigured test
 * case, builds a provider adapter and profile, and wires a ConversationController to an MCP tool
 * registry bound to that test case. It then sends prompt turns until a replay probe reports a
 * clean replay or the attempt limit is reached. Each turn runs on a single daemon worker thread so
 * that a wall-clock budget can be enforced through Future.get. Token use per round is measured by
 * a telemetry sink that is registered for the duration of invoke and removed in its finally block.
 */
package com.dalvinia.trainer.asm.assistant.regression.runner;

import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.core.ModelProfileRegistry;
import com.dalvinia.trainer.asm.assistant.core.ProviderAdapter;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolFactory;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;
import com.dalvinia.trainer.asm.assistant.model.AiConversation;
import com.dalvinia.trainer.asm.assistant.provider.AnthropicMessagesAdapter;
import com.dalvinia.trainer.asm.assistant.provider.BedrockAdapter;
import com.dalvinia.trainer.asm.assistant.provider.OpenAIResponsesAdapter;
import com.dalvinia.trainer.asm.assistant.telemetry.TurnTelemetry;
import com.dalvinia.trainer.asm.assistant.ui.ConversationController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class ConversationControllerAiInvoker implements CaseRunner.AiInvoker {

    /**
     * Prompt for round 1 when the constructor receives a null seedPrompt.
     */
    static final String DEFAULT_SEED_PROMPT =
        "Please configure this test case so it replays successfully "
      + "against its target server. Run ASM to detect dynamic values "
      + "that need correlation, apply the appropriate detection rules, "
      + "then verify the configuration by running a replay.";

    /**
     * Sent instead of the seed on round 2 and later, which happens only when a replay probe exists
     * and the previous replay was not clean.
     */
    static final String DEBUG_RETRY_NUDGE =
        "That didn't work — it's still not replaying correctly. "
      + "Can you take another look and fix it?";

    /**
     * Round cap when a debug probe is configured and the manifest has no numeric
     * max_debug_attempts; manifest values are clamped to 1..10 instead.
     */
    static final int DEFAULT_MAX_DEBUG_ATTEMPTS = 4;

    /**
     * When null, resolveMaxDebugAttempts returns 1 and invoke passes a null probe, so exactly one
     * turn runs with no replay check.
     */
    private final CaseRunner.PostAiReplayInvoker debugProbe;

    /**
     * Immutable pair handed from the client factory to the controller; both parts are required to
     * be non-null.
     */
    public static final class AdapterAndProfile {
        private final ProviderAdapter adapter;
        private final ModelProfile profile;
        public AdapterAndProfile(ProviderAdapter adapter, ModelProfile profile) {
            if (adapter == null) throw new IllegalArgumentException("adapter required");
            if (profile == null) throw new IllegalArgumentException("profile required");
            this.adapter = adapter;
            this.profile = profile;
        }
        public ProviderAdapter adapter() { return adapter; }
        public ModelProfile profile() { return profile; }
    }

    /**
     * May report missing credentials with AuthFailException; invoke calls it before any controller
     * or telemetry sink exists, so nothing needs cleanup on that failure.
     */
    public interface AiClientFactory {
        AdapterAndProfile create(ProviderRegistry.ProviderEntry provider) throws CaseRunner.AuthFailException;
    }

    /**
     * A null return is turned into an IllegalStateException by invoke.
     */
    public interface TestcaseLoader {
        LoadedTestcase loadUnconfigured(CorpusCase corpusCase);
    }

    /**
     * Only the test case is required; the repository may be null and is passed unchecked to
     * FixedActiveTestCaseProvider.
     */
    public static final class LoadedTestcase {
        private final HTTPTestCase testcase;
        private final Repository repository;
        public LoadedTestcase(HTTPTestCase testcase, Repository repository) {
            if (testcase == null) throw new IllegalArgumentException("testcase required");
            this.testcase = testcase;
            this.repository = repository;
        }
        public HTTPTestCase testcase() { return testcase; }
        public Repository repository() { return repository; }
    }

    private final AiClientFactory clientFactory;
    private final TestcaseLoader testcaseLoader;
    private final String seedPrompt;

    /**
     * Default wiring reads credentials from environment variables and loads from the .wpt
     * recording, with no debug probe, so each case gets a single turn.
     */
    public ConversationControllerAiInvoker() {
        this(new EnvVarAiClientFactory(),
             new RepositoryManagerTestcaseLoader(),
             DEFAULT_SEED_PROMPT, null);
    }

    public ConversationControllerAiInvoker(AiClientFactory clientFactory,
                                           TestcaseLoader testcaseLoader,
                                           String seedPrompt) {
        this(clientFactory, testcaseLoader, seedPrompt, null);
    }

    /**
     * A null seedPrompt falls back to DEFAULT_SEED_PROMPT, and a null debugProbe turns off retry
     * rounds.
     */
    public ConversationControllerAiInvoker(AiClientFactory clientFactory,
                                           TestcaseLoader testcaseLoader,
                                           String seedPrompt,
                                           CaseRunner.PostAiReplayInvoker debugProbe) {
        if (clientFactory == null) throw new IllegalArgumentException("clientFactory required");
        if (testcaseLoader == null) throw new IllegalArgumentException("testcaseLoader required");
        this.clientFactory = clientFactory;
        this.testcaseLoader = testcaseLoader;
        this.seedPrompt = seedPrompt == null ? DEFAULT_SEED_PROMPT : seedPrompt;
        this.debugProbe = debugProbe;
    }

    /**
     * Order matters: load, create the client, build the controller, register the sink, then run
     * the loop. The outer finally shuts the controller down and removes the sink. The inner
     * finally stops the worker thread. The returned invocation holds the same test case object
     * that was given to the controller and the tool provider.
     */
    @Override
    public CaseRunner.AiInvocation invoke(CorpusCase corpusCase, ProviderRegistry.ProviderEntry provider,
                                          CaseRunner.AiCallbacks callbacks)
            throws CaseRunner.AuthFailException,
                   CaseRunner.TokenBudgetException,
                   CaseRunner.WallClockTimeoutException {
        LoadedTestcase loaded = testcaseLoader.loadUnconfigured(corpusCase);
        if (loaded == null) {
            throw new IllegalStateException(
                "loader returned null LoadedTestcase for case " + corpusCase.getCaseId());
        }
        HTTPTestCase unconfigured = loaded.testcase();

        AdapterAndProfile adapterAndProfile = clientFactory.create(provider);

        FixedActiveTestCaseProvider tcProvider =
            new FixedActiveTestCaseProvider(unconfigured, loaded.repository());

        McpToolRegistry registry = McpToolFactory.createRegistry(tcProvider);
        AiConversation conv = new AiConversation(corpusCase.getCaseId());
        ConversationController controller = new ConversationController(conv, unconfigured, registry);
        controller.setProviderAdapterForTest(adapterAndProfile.adapter(), adapterAndProfile.profile());

        // The sink is registered through a static method, so it must be removed in finally or it
        // would stay registered after this case ends.
        final TurnTelemetryConsumer telemetry = new TurnTelemetryConsumer();
        TurnTelemetry.addSink(telemetry);

        try {
            // Final copies let the anonymous turn executor and probe capture these values.
            final TurnTelemetryConsumer telemetryRef = telemetry;
            final ExecutorService exec = Executors.newSingleThreadExecutor(
                new InvokerThreadFactory(corpusCase.getCaseId()));
            final CaseRunner.AiCallbacks callbacksRef = callbacks;
            final ExecutorService execRef = exec;
            try {
                final DebugTurnExecutor turnExecutor = new DebugTurnExecutor() {
                    @Override
                    public void runTurn(String prompt)
                            throws CaseRunner.AuthFailException,
                                   CaseRunner.TokenBudgetException,
                                   CaseRunner.WallClockTimeoutException {
                        // The run_replay grant is installed at the start of every turn rather than
                        // once before the loop.
                        controller.installSensitiveToolGrantForTest(
                            "run_replay", "harness-debug-grant");
                        // Budget is checked per round as a difference of telemetry totals. For
                        // example, a total of 12000 before and 20500 after gives 8500, and a
                        // budget of 8000 then throws. The check runs only after the turn finishes,
                        // so a round can exceed the budget before it is stopped.
                        long tokensBefore = telemetryRef.getTokensIn() + telemetryRef.getTokensOut();
                        runTurnUnderWallBudget(execRef, controller, prompt,
                            callbacksRef.getWallClockBudgetMs(), telemetryRef);
                        long roundTokens = telemetryRef.getTokensIn()
                                         + telemetryRef.getTokensOut()
                                         - tokensBefore;
                        if (roundTokens > callbacksRef.getTokenBudget()) {
                            throw new CaseRunner.TokenBudgetException(
                                "token budget exhausted in debug round: "
                              + roundTokens + " > " + callbacksRef.getTokenBudget(),
                                telemetryRef);
                        }
                    }
                };
                final HTTPTestCase tcRef = unconfigured;
                final CorpusCase corpusRef = corpusCase;
                // With no debugProbe the probe is null, and runIterativeDebugLoop stops after the
                // first turn.
                final DebugReplayProbe replayProbe =
                    debugProbe == null
                        ? null
                        : new DebugReplayProbe() {
                            @Override
                            public boolean isReplayClean() {
                                // Replays the same test case object the controller works on,
                                // against the manifest's demo_backend_url, which is null when that
                                // key is absent.
                                BaselineReplayGate.BaselineInvocation r =
                                    debugProbe.invoke(tcRef,
                                        corpusRef.getDemoBackendUrl());
                                BaselineReplayGate.BaselineResult.Outcome outcome = r.getOutcome();
                                // This exception is caught in runIterativeDebugLoop, which logs it
                                // and ends the loop without failing the case. Any outcome other
                                // than PASS or DEMO_UNREACHABLE counts as not clean and leads to
                                // another round.
                                if (outcome == BaselineReplayGate.BaselineResult.Outcome.DEMO_UNREACHABLE) {
                                    throw new IllegalStateException(
                                        "debug replay probe could not reach "
                                      + "the backend: " + r.getErrors());
                                }
                                return outcome == BaselineReplayGate.BaselineResult.Outcome.PASS;
                            }
                        };
                int roundsUsed = runIterativeDebugLoop(
                    resolveMaxDebugAttempts(corpusCase),
                    seedPrompt,
                    DEBUG_RETRY_NUDGE,
                    turnExecutor,
                    replayProbe);
                // Reached only when the loop returns normally; budget, timeout and auth exceptions
                // skip this mark.
                telemetry.markCurrentStageSucceeded();
                return new CaseRunner.AiInvocation(unconfigured, telemetry, roundsUsed);
            } finally {
                // shutdownNow interrupts a turn that may still be running after a timeout. The
                // wait is capped at one second, and because the threads are daemons a stuck thread
                // does not keep the JVM alive.
                exec.shutdownNow();
                try { exec.awaitTermination(1L, TimeUnit.SECONDS); }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            }
        } finally {
            // Any Throwable from shutdown is swallowed so that sink removal still runs and a
            // pending exception from the try block is not replaced.
            try { controller.shutdown(); } catch (Throwable ignore) {}
            TurnTelemetry.removeSink(telemetry);
        }
    }

    /**
     * The wall budget applies to each turn separately, not to all rounds together.
     * ExecutionException is translated so callers see auth failures as AuthFailException.
     */
    private void runTurnUnderWallBudget(ExecutorService exec,
                                        final ConversationController controller,
                                        final String prompt,
                                        long wallBudgetMs,
                                        TurnTelemetryConsumer telemetry)
            throws CaseRunner.AuthFailException,
                   CaseRunner.WallClockTimeoutException {
        Callable<String> task = new Callable<String>() {
            @Override public String call() {
                return controller.sendMessage(prompt);
            }
        };
        Future<String> future = exec.submit(task);
        try {
            // The reply string is discarded; only completion within the budget matters here.
            future.get(wallBudgetMs, TimeUnit.MILLISECONDS);
        } catch (TimeoutException te) {
            // cancel(true) interrupts the worker thread; the finally block in invoke interrupts it
            // again through shutdownNow.
            future.cancel(true);
            throw new CaseRunner.WallClockTimeoutException(
                "wall-clock budget exhausted at " + wallBudgetMs + "ms", telemetry);
        } catch (InterruptedException ie) {
            // Restores the interrupt flag so callers can still see it, and reports the interrupt
            // as a wall-clock timeout.
            Thread.currentThread().interrupt();
            future.cancel(true);
            throw new CaseRunner.WallClockTimeoutException(
                "invoker thread interrupted: " + ie.getMessage(), telemetry);
        } catch (ExecutionException ee) {
            // An auth failure anywhere in the cause chain becomes AuthFailException. Errors and
            // RuntimeExceptions are rethrown unchanged, and checked causes are wrapped in a
            // RuntimeException.
            Throwable cause = ee.getCause();
            if (isAuthFailure(cause)) {
                throw new CaseRunner.AuthFailException(authFailMessage(cause));
            }
            if (cause instanceof Error) throw (Error) cause;
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            throw new RuntimeException(cause);
        }
    }

    /**
     * Any exception thrown by one turn ends runIterativeDebugLoop at once and propagates to its
     * caller.
     */
    public interface DebugTurnExecutor {
        void runTurn(String prompt) throws CaseRunner.AuthFailException,
                                      CaseRunner.TokenBudgetException,
                                      CaseRunner.WallClockTimeoutException;
    }

    /**
     * Returns true when a replay passes; a RuntimeException is treated by the loop as a signal to
     * stop.
     */
    public interface DebugReplayProbe {
        boolean isReplayClean();
    }

    /**
     * Returns the number of rounds used. With maxAttempts 4 and probe results false, false, true,
     * the loop breaks in round 3 and returns 3. If every result is false, round ends at 5 and the
     * method returns 4. With a null probe it returns 1.
     */
    public static int runIterativeDebugLoop(
            int maxAttempts,
            String seedPrompt,
            String nudgePrompt,
            DebugTurnExecutor turn,
            DebugReplayProbe probe)
            throws CaseRunner.AuthFailException,
                   CaseRunner.TokenBudgetException,
                   CaseRunner.WallClockTimeoutException {
        // A zero or negative limit still allows one turn, so the seed prompt is always sent.
        if (maxAttempts < 1) maxAttempts = 1;
        int round = 0;
        for (round = 1; round <= maxAttempts; round++) {
            String prompt = (round == 1) ? seedPrompt : nudgePrompt;
            turn.runTurn(prompt);
            if (probe == null) {
                break;
            }
            boolean clean;
            try {
                clean = probe.isReplayClean();
            } catch (RuntimeException probeFailure) {
                Debug.log.out(
                    "AsmAssistant: debug-loop replay probe failed in round "
                  + round + "; stopping loop ("
                  + probeFailure.getMessage() + ")");
                break;
            }
            if (clean) break;
        }
        // If the loop runs to its limit, round is one past maxAttempts, so min caps the result at
        // maxAttempts.
        return Math.min(round, maxAttempts);
    }

    /**
     * Returns 1 whenever there is no probe, whatever the manifest says. Numeric values are
     * clamped: 0 gives 1, 25 gives 10, and 3.7 gives 3 through longValue. A non-numeric value such
     * as the string "5" is ignored and 4 is used.
     */
    private int resolveMaxDebugAttempts(CorpusCase c) {
        if (debugProbe == null) return 1;
        int n = DEFAULT_MAX_DEBUG_ATTEMPTS;
        Object v = c == null || c.getManifest() == null
            ? null
            : c.getManifest().opt("max_debug_attempts");
        if (v instanceof Number) {
            long raw = ((Number) v).longValue();
            n = raw < 1 ? 1 : (raw > 10 ? 10 : (int) raw);
        }
        return n;
    }

    /**
     * Walks the whole cause chain. Class-name matches exclude java.* types, so
     * java.nio.file.AccessDeniedException does not count. Message checks ignore case: "HTTP 401
     * Unauthorized" matches because "unauthorized" contains "auth".
     */
    public static boolean isAuthFailure(Throwable t) {
        if (t == null) return false;
        Throwable c = t;
        while (c != null) {
            String name = c.getClass().getName();
            if (name.endsWith("AccessDeniedException") && !name.startsWith("java.")) return true;
            if (name.endsWith("UnauthorizedException") && !name.startsWith("java.")) return true;
            String msg = c.getMessage();
            if (msg != null) {
                String lower = msg.toLowerCase();
                if (lower.contains("invalid_api_key")) return true;
                if (lower.contains("401") && lower.contains("auth")) return true;
                if (lower.contains("authentication") && lower.contains("fail")) return true;
            }
            c = c.getCause();
        }
        return false;
    }

    /**
     * Uses the simple class name; the text reads "null" when the throwable has no message.
     */
    private static String authFailMessage(Throwable t) {
        return t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    /**
     * Copies the recording to a temp file and opens that copy instead of the recording itself. The
     * copy is scheduled for deletion when the JVM exits. Exactly one test case whose name ends
     * with the unconfigured suffix must exist.
     */
    public static final class RepositoryManagerTestcaseLoader implements TestcaseLoader {
        @Override
        public LoadedTestcase loadUnconfigured(CorpusCase corpusCase) {
            File wpt = corpusCase.getRecordingWpt();
            if (wpt == null || !wpt.isFile()) {
                throw new IllegalStateException(
                    "missing .wpt for case " + corpusCase.getCaseId() + ": " + wpt);
            }
            File loadFrom;
            try {
                loadFrom = Files.createTempFile(
                    "ai-regression-" + corpusCase.getCaseId() + "-", ".wpt").toFile();
                loadFrom.deleteOnExit();
                Files.copy(wpt.toPath(),
                    loadFrom.toPath(),
                    StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ioe) {
                throw new IllegalStateException(
                    "failed to stage temp WPT for case "
                    + corpusCase.getCaseId() + ": " + ioe.getMessage(), ioe);
            }
            Repository repo;
            try {
                repo = RepositoryManager.getInstance()
                    .openWptRepository(loadFrom.getAbsolutePath(), null);
            } catch (IOException ioe) {
                throw new IllegalStateException(
                    "failed to open WPT for case " + corpusCase.getCaseId()
                    + ": " + ioe.getMessage(), ioe);
            } catch (ClassNotFoundException cnfe) {
                throw new IllegalStateException(
                    "failed to deserialize WPT for case " + corpusCase.getCaseId()
                    + ": " + cnfe.getMessage(), cnfe);
            }
            List<HTTPTestCase> matches = new ArrayList<HTTPTestCase>();
            for (HTTPTestCase tc : repo.getTestcaseList()) {
                String name = tc.getName();
                // Case-insensitive match, so a name ending in " - UNCONFIGURED" is also picked up.
                if (name != null && name.toLowerCase().endsWith(CorpusCase.UNCONFIGURED_SUFFIX.toLowerCase())) {
                    matches.add(tc);
                }
            }
            if (matches.isEmpty()) {
                throw new IllegalStateException(
                    "no test case with suffix '"
                    + CorpusCase.UNCONFIGURED_SUFFIX
                    + "' in " + wpt.getAbsolutePath());
            }
            if (matches.size() > 1) {
                throw new IllegalStateException(
                    "multiple test cases with suffix '"
                    + CorpusCase.UNCONFIGURED_SUFFIX
                    + "' in " + wpt.getAbsolutePath()
                    + " — case names must be unique");
            }
            // The repository comes back with the test case so the tool provider can work within
            // the same repository.
            return new LoadedTestcase(matches.get(0), repo);
        }
    }

    /**
     * Chooses an adapter by provider id. Both Anthropic ids read ANTHROPIC_API_KEY. Bedrock reads
     * only a region, defaulting to us-east-1. An unknown id throws IllegalArgumentException rather
     * than AuthFailException.
     */
    static final class EnvVarAiClientFactory implements AiClientFactory {
        private static final int DEFAULT_MAX_TOKENS = 8192;

        @Override
        public AdapterAndProfile create(ProviderRegistry.ProviderEntry provider)
                throws CaseRunner.AuthFailException {
            String pid = provider.getProviderId();
            String modelId = provider.getModelId();
            if ("anthropic-direct".equals(pid) || "anthropic-haiku".equals(pid)) {
                String key = env("ANTHROPIC_API_KEY");
                if (key == null) {
                    throw new CaseRunner.AuthFailException("ANTHROPIC_API_KEY not set");
                }
                return new AdapterAndProfile(
                    new AnthropicMessagesAdapter(key, DEFAULT_MAX_TOKENS),
                    ModelProfileRegistry.profileFor(
                        ModelProfile.ProviderKind.ANTHROPIC_MESSAGES,
                        modelId, Optional.empty()));
            }
            if ("openai".equals(pid)) {
                String key = env("OPENAI_API_KEY");
                if (key == null) {
                    throw new CaseRunner.AuthFailException("OPENAI_API_KEY not set");
                }
                return new AdapterAndProfile(
                    new OpenAIResponsesAdapter(key, DEFAULT_MAX_TOKENS),
                    ModelProfileRegistry.profileFor(
                        ModelProfile.ProviderKind.OPENAI_RESPONSES,
                        modelId, Optional.empty()));
            }
            if ("bedrock".equals(pid)) {
                String region = env("AWS_REGION");
                if (region == null) region = "us-east-1";
                return new AdapterAndProfile(
                    new BedrockAdapter(region, DEFAULT_MAX_TOKENS),
                    ModelProfileRegistry.profileFor(
                        ModelProfile.ProviderKind.BEDROCK_CONVERSE,
                        modelId, Optional.empty()));
            }
            throw new IllegalArgumentException("unknown provider: " + pid);
        }

        /**
         * Blank or whitespace-only values count as unset, so an empty key leads to
         * AuthFailException instead of a request with an empty credential.
         */
        private static String env(String name) {
            String v = System.getenv(name);
            return (v == null || v.trim().isEmpty()) ? null : v;
        }
    }

    /**
     * Names each worker thread after its case and marks it as a daemon, so a turn that will not
     * stop cannot block JVM exit.
     */
    private static final class InvokerThreadFactory implements ThreadFactory {
        private final String caseId;
        InvokerThreadFactory(String caseId) { this.caseId = caseId; }
        @Override public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ai-invoker-" + caseId);
            t.setDaemon(true);
            return t;
        }
    }
}
