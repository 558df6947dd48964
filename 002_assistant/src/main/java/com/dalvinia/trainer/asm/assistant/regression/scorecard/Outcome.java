package com.dalvinia.trainer.asm.assistant.regression.scorecard;

/**
 * Outcome of one attempt of one (case, provider) pair. Each value has a value of the same name in
 * {@link AggregateOutcome}.
 */
public enum Outcome {
  PASS,
  FAIL,
  BASELINE_FAIL,
  SKIP,
  TIMEOUT,
  TOKEN_BUDGET_EXCEEDED,
  NOT_CI_ELIGIBLE,
  PROVIDER_AUTH_FAIL,
  PROVIDER_RATE_LIMIT,
  DEMO_UNREACHABLE
}
