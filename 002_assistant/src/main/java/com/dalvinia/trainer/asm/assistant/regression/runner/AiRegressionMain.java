package com.dalvinia.trainer.asm.assistant.regression.runner;

import com.aldelix.util.Debug;
import com.dalvinia.trainer.asm.assistant.regression.engine.SampleBasedComparisonEngine;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.Scorecard;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.ScorecardWriter;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.widgets.Display;

/**
 * Starts the AI regression runner: runs the assistant over the corpus whose root is the only
 * argument, writes the scorecard and exits with its exit code.
 *
 * <pre>
 *   java ... AiRegressionMain &lt;corpus root&gt;
 * </pre>
 *
 * Settings, as the runner's classes read them:
 * <ul>
 *   <li>{@code -Dwpi.ai-regression.scorecard.path=DIR}: where the scorecard is written (default
 *       {@code ai-regression-scorecards});</li>
 *   <li>the providers' keys from the environment: {@code ANTHROPIC_API_KEY} (anthropic-direct,
 *       release-critical), {@code OPENAI_API_KEY} (openai), the AWS SDK's
 *       {@code AWS_ACCESS_KEY_ID} and {@code AWS_REGION} (bedrock); a provider without its key is
 *       skipped; {@code -Dwpi.ai-regression.provider.<id>.release-critical=false} demotes one;</li>
 *   <li>{@code -Dwpi.detectionrules.bundled-source=DIR}: the detection rules each case's sandbox
 *       starts with.</li>
 * </ul>
 * Like the workbench, it needs a display (e.g. {@code xvfb-run}).
 */
public final class AiRegressionMain {

    /** Attempts of each (case, provider) pair. */
    static final int ATTEMPTS_PER_CASE = 1;

    /** Wall-clock budget of a chat turn, unless the case's manifest overrides it. */
    static final long WALL_CLOCK_BUDGET_MS = 600_000L;

    /** Token budget of a chat turn, unless the case's manifest overrides it. */
    static final long TOKEN_BUDGET = 1_000_000L;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: AiRegressionMain <corpus root>");
            System.exit(2);
        }
        final File corpusRoot = new File(args[0]);

        ProviderRegistry providers = new ProviderRegistry();
        providers.register("anthropic-direct", envCheck("ANTHROPIC_API_KEY"), "claude-sonnet-4-6", true);
        providers.register("openai", envCheck("OPENAI_API_KEY"), "gpt-5.5", false);
        providers.register("bedrock", envCheck("AWS_ACCESS_KEY_ID"), "us.anthropic.claude-sonnet-4-6", false);
        providers.finalizeRegistration();

        CorpusEnumerator enumerator = new CorpusEnumerator();
        ReplayerInvoker replays = new ReplayerInvoker(enumerator.enumerate(corpusRoot).getCases());
        CaseRunner caseRunner = new CaseRunner(providers,
            new BaselineReplayGate(replays),
            new SampleBasedComparisonEngine(),
            new ConversationControllerAiInvoker(),
            replays,
            Files.createTempDirectory("ai-regression-sandbox").toFile(),
            WALL_CLOCK_BUDGET_MS,
            TOKEN_BUDGET);

        final AiRegressionRunner runner = new AiRegressionRunner(enumerator, providers, caseRunner, ATTEMPTS_PER_CASE);
        final Scorecard[] result = new Scorecard[1];
        final Throwable[] failure = new Throwable[1];
        final AtomicBoolean done = new AtomicBoolean();
        // The chat turns look for the workbench's active test case on the UI thread (through
        // Display.syncExec), so this thread is the UI thread and the run goes on another.
        final Display display = new Display();
        Thread run = new Thread(() -> {
            try {
                result[0] = runner.run(corpusRoot);
            } catch (Throwable t) {
                failure[0] = t;
            } finally {
                done.set(true);
                display.wake();
            }
        }, "ai-regression-runner");
        run.start();
        while (!done.get()) {
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
        display.dispose();
        if (failure[0] != null) {
            throw new IllegalStateException("the regression run failed", failure[0]);
        }
        Scorecard scorecard = result[0];
        File written = new ScorecardWriter().writeWithSystemPropertyDefault(scorecard);
        Debug.log.out("AiRegressionMain: scorecard written to " + written.getAbsolutePath());
        System.out.println(written.getAbsolutePath());
        System.exit(scorecard.getExitCode());
    }

    /** The provider is available when the environment variable is set. */
    private static ProviderRegistry.CredentialPresenceCheck envCheck(final String name) {
        return () -> {
            String v = System.getenv(name);
            boolean set = v != null && !v.trim().isEmpty();
            return new ProviderRegistry.CredentialStatus(set, set ? null : name);
        };
    }
}
