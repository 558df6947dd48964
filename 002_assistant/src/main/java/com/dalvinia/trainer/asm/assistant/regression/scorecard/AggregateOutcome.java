package com.dalvinia.trainer.asm.assistant.regression.scorecard;

/**
 * Outcome of all attempts of one (case, provider) pair: the common {@link Outcome} by name when the
 * attempts agree, {@link #FLAKY} when they do not.
 */
public enum AggregateOutcome {
  PASS,
  FAIL,
  BASELINE_FAIL,
  SKIP,
  TIMEOUT,
  TOKEN_BUDGET_EXCEEDED,
  NOT_CI_ELIGIBLE,
  PROVIDER_AUTH_FAIL,
  PROVIDER_RATE_LIMIT,
  DEMO_UNREACHABLE,
  FLAKY
}
