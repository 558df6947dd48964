package com.dalvinia.trainer.asm.assistant.regression.runner;

import com.dalvinia.trainer.asm.assistant.regression.scorecard.AggregateOutcome;
import com.dalvinia.trainer.asm.assistant.regression.scorecard.Outcome;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Classifies the per-attempt collected outcomes for one RunInstance
 * into the aggregate outcome reported on the scorecard row.
 *
 * <p><b>Decision rules:</b></p>
 * <ul>
 *   <li>Single attempt: aggregate mirrors that attempt's outcome 1-to-1.
 *       Every {@link Outcome} has a corresponding non-{@code FLAKY}
 *       {@link AggregateOutcome} value by name.</li>
 *   <li>Multiple attempts <b>all agree</b>: aggregate mirrors the common
 *       outcome 1-to-1 (matches the single-attempt rule above).</li>
 *   <li>Multiple attempts <b>disagree</b>: aggregate is
 *       {@link AggregateOutcome#FLAKY} regardless of which values appear.</li>
 * </ul>
 *
 * <p><b>Input contract:</b> a non-empty {@link List} of {@link Outcome}
 * values, one entry per attempt in execution order. A null or empty list
 * is a programmer error.</p>
 */
public final class AggregateOutcomeClassifier {

    /**
     * Classifies {@code attempts} into a single aggregate outcome per
     * the rules in the class Javadoc.
     *
     * @param attempts per-attempt outcomes in execution order. Must be
     *                 non-null and non-empty.
     * @return the aggregate outcome; never {@code null}
     * @throws IllegalArgumentException if {@code attempts} is null or
     *                                  empty
     */
    public AggregateOutcome classify(final List<Outcome> attempts) {
        if (attempts == null || attempts.isEmpty()) {
            throw new IllegalArgumentException("attempts must be non-empty");
        }
        if (attempts.size() == 1) {
            return trivialMap(attempts.get(0));
        }
        // Multi-attempt: agreement check via unique-set size.
        final Set<Outcome> distinct = EnumSet.noneOf(Outcome.class);
        distinct.addAll(attempts);
        if (distinct.size() == 1) {
            // All attempts agree → mirror the common outcome.
            return trivialMap(attempts.get(0));
        }
        // FLAKY is reachable only with two or more attempts, because a single attempt is always
        // mapped directly.
        return AggregateOutcome.FLAKY;
    }

    /**
     * Direct 1-to-1 mapping for the trivial cases. Every {@link Outcome}
     * has a value with the same name in {@link AggregateOutcome}, so this
     * is a name-preserving switch.
     */
    private AggregateOutcome trivialMap(final Outcome outcome) {
        // A null outcome makes the switch throw NullPointerException before any case is checked.
        switch (outcome) {
            case PASS:
                return AggregateOutcome.PASS;
            case FAIL:
                return AggregateOutcome.FAIL;
            case BASELINE_FAIL:
                return AggregateOutcome.BASELINE_FAIL;
            case SKIP:
                return AggregateOutcome.SKIP;
            case TIMEOUT:
                return AggregateOutcome.TIMEOUT;
            case TOKEN_BUDGET_EXCEEDED:
                return AggregateOutcome.TOKEN_BUDGET_EXCEEDED;
            case NOT_CI_ELIGIBLE:
                return AggregateOutcome.NOT_CI_ELIGIBLE;
            case PROVIDER_AUTH_FAIL:
                return AggregateOutcome.PROVIDER_AUTH_FAIL;
            case PROVIDER_RATE_LIMIT:
                return AggregateOutcome.PROVIDER_RATE_LIMIT;
            case DEMO_UNREACHABLE:
                return AggregateOutcome.DEMO_UNREACHABLE;
            // A constant added to Outcome needs a case here and a same-named AggregateOutcome
            // value, or classify() throws for it at run time.
            default:
                // Surfaces an Outcome not covered above as a clear error.
                throw new IllegalStateException("unhandled outcome: " + outcome);
        }
    }
}
