package com.dalvinia.trainer.asm.assistant.regression.scorecard;

/**
 * Why an invocation did not pass: the last tool the AI invoked and the last error text, each
 * optional. Both are free text and pass through {@link CredentialRedactor} when written.
 */
public final class FailureSummary {

  private final String lastToolInvocation;
  private final String lastErrorText;

  public FailureSummary(String lastToolInvocation, String lastErrorText) {
    this.lastToolInvocation = lastToolInvocation;
    this.lastErrorText = lastErrorText;
  }

  public String getLastToolInvocation() { return lastToolInvocation; }
  public String getLastErrorText() { return lastErrorText; }
}
