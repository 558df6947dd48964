package com.dalvinia.trainer.asm.assistant.regression.runner;

import com.dalvinia.trainer.asm.assistant.regression.scorecard.AggregateOutcome;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.AggregateRecord;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.Diagnostic;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.ExecutionRecord;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.Outcome;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.RunInstance;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.Scorecard;

import java.io.File;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Runs the assistant over a regression corpus and builds its {@link Scorecard}: every case the
 * {@link CorpusEnumerator} finds, with every registered provider, {@code attemptsPerCase} times,
 * through the {@link CaseRunner}. The attempts of each (case, provider) pair are classified by
 * the {@link AggregateOutcomeClassifier} into one aggregate row; the enumerator's diagnostics are
 * carried over. The exit code is {@code 1} when a case was rejected, when a release-critical
 * provider's aggregate is neither PASS nor SKIP, or when every release-critical provider was
 * skipped or failed authentication; {@code 0} otherwise.
 */
public final class AiRegressionRunner {

    private final CorpusEnumerator enumerator;
    private final ProviderRegistry providerRegistry;
    private final CaseRunner caseRunner;
    private final int attemptsPerCase;
    private final AggregateOutcomeClassifier classifier = new AggregateOutcomeClassifier();

    public AiRegressionRunner(CorpusEnumerator enumerator,
                              ProviderRegistry providerRegistry,
                              CaseRunner caseRunner,
                              int attemptsPerCase) {
        if (enumerator == null) throw new IllegalArgumentException("enumerator required");
        if (providerRegistry == null) throw new IllegalArgumentException("providerRegistry required");
        if (caseRunner == null) throw new IllegalArgumentException("caseRunner required");
        this.enumerator = enumerator;
        this.providerRegistry = providerRegistry;
        this.caseRunner = caseRunner;
        this.attemptsPerCase = attemptsPerCase;
    }

    /** Runs every case of the corpus rooted at {@code corpusRoot} and returns the scorecard. */
    public Scorecard run(File corpusRoot) {
        String runInstanceId = UUID.randomUUID().toString();
        Scorecard.Builder scorecard = new Scorecard.Builder()
            .runInstance(new RunInstance(runInstanceId, Instant.now().truncatedTo(ChronoUnit.MILLIS).toString(), attemptsPerCase, null));

        CorpusEnumerator.EnumerationResult found = enumerator.enumerate(corpusRoot);
        boolean failed = !found.getDiagnostics().isEmpty();
        for (Diagnostic d : found.getDiagnostics()) {
            scorecard.addDiagnostic(d);
        }

        for (CorpusCase c : found.getCases()) {
            for (ProviderRegistry.ProviderEntry provider : providerRegistry.snapshot()) {
                List<Outcome> outcomes = new ArrayList<Outcome>();
                for (int attempt = 0; attempt < attemptsPerCase; attempt++) {
                    ExecutionRecord r = caseRunner.run(c, provider, attempt, runInstanceId);
                    scorecard.addExecutionRecord(r);
                    outcomes.add(r.getOutcome());
                }
                AggregateOutcome aggregate = classifier.classify(outcomes);
                scorecard.addAggregate(new AggregateRecord(
                    c.getCaseId(), provider.getProviderId(), c.getMode(), aggregate, outcomes.size()));
                if (provider.isReleaseCritical()
                        && aggregate != AggregateOutcome.PASS && aggregate != AggregateOutcome.SKIP) {
                    failed = true;
                }
            }
        }
        if (providerRegistry.allReleaseCriticalProvidersSkippedOrAuthFailed()) {
            failed = true;
        }
        return scorecard.exitCode(failed ? 1 : 0).build();
    }
}
