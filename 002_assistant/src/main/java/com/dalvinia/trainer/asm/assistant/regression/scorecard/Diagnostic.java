package com.dalvinia.trainer.asm.assistant.regression.scorecard;

/**
 * A problem found during the run that is not an outcome of any one invocation (a corpus case that
 * can't be run, a provider that can't be used), listed on the scorecard with a stable code. The
 * message is free text and passes through {@link CredentialRedactor} when written.
 */
public final class Diagnostic {

  /** How serious the problem is. */
  public enum Severity {
    ERROR;

    public String wireName() { return name().toLowerCase(); }
  }

  private final Severity severity;
  private final String   code;
  private final String   message;
  private final String   offendingCaseId;
  private final String   offendingProviderId;

  public Diagnostic(Severity severity, String code, String message,
                    String offendingCaseId, String offendingProviderId) {
    if (severity == null) {
      throw new IllegalArgumentException("severity required");
    }
    if (code == null || code.isEmpty()) {
      throw new IllegalArgumentException("code required");
    }
    this.severity = severity;
    this.code = code;
    this.message = message;
    this.offendingCaseId = offendingCaseId;
    this.offendingProviderId = offendingProviderId;
  }

  /** An error about one corpus case, which is skipped. */
  public static Diagnostic errorForCase(String code, String message, String caseId) {
    return new Diagnostic(Severity.ERROR, code, message, caseId, null);
  }

  public Severity getSeverity() { return severity; }
  public String   getCode() { return code; }
  public String   getMessage() { return message; }
  public String   getOffendingCaseId() { return offendingCaseId; }
  public String   getOffendingProviderId() { return offendingProviderId; }
}
