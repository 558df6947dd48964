package com.dalvinia.trainer.asm.assistant.regression.scorecard;

import com.dalvinia.trainer.asm.assistant.regression.engine.ComparisonVerdict;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Scorecard row for one attempt of one (case, provider) pair. Immutable; built with
 * {@link Builder}. The comparison verdict is present on comparison cases, the replay outcome on
 * live-replay cases, the failure summary on any outcome other than a pass.
 */
public final class ExecutionRecord {

  private final String               caseId;
  private final String               providerId;
  private final String               modelId;
  private final int                  attemptIndex;
  private final Mode                 mode;
  private final Outcome              outcome;
  private final String               startedAt;
  private final String               completedAt;
  private final long                 elapsedWallClockMs;
  private final int                  turnCount;
  private final int                  debugLoopIterationCount;
  private final int                  debugRoundsUsed;
  private final Map<String, Integer> toolInvocations;
  private final long                 tokensIn;
  private final long                 tokensOut;
  private final StageOutcomeMap      stageOutcomeMap;
  private final ComparisonVerdict    comparisonVerdict;
  private final ReplayOutcome        replayOutcome;
  private final FailureSummary       failureSummary;

  private ExecutionRecord(Builder b) {
    this.caseId = b.caseId;
    this.providerId = b.providerId;
    this.modelId = b.modelId;
    this.attemptIndex = b.attemptIndex;
    this.mode = b.mode;
    this.outcome = b.outcome;
    this.startedAt = b.startedAt;
    this.completedAt = b.completedAt;
    this.elapsedWallClockMs = b.elapsedWallClockMs;
    this.turnCount = b.turnCount;
    this.debugLoopIterationCount = b.debugLoopIterationCount;
    this.debugRoundsUsed = b.debugRoundsUsed;
    this.toolInvocations = Collections.unmodifiableMap(new LinkedHashMap<String, Integer>(b.toolInvocations));
    this.tokensIn = b.tokensIn;
    this.tokensOut = b.tokensOut;
    this.stageOutcomeMap = b.stageOutcomeMap;
    this.comparisonVerdict = b.comparisonVerdict;
    this.replayOutcome = b.replayOutcome;
    this.failureSummary = b.failureSummary;
  }

  public String               getCaseId() { return caseId; }
  public String               getProviderId() { return providerId; }
  public String               getModelId() { return modelId; }
  public int                  getAttemptIndex() { return attemptIndex; }
  public Mode                 getMode() { return mode; }
  public Outcome              getOutcome() { return outcome; }
  public String               getStartedAt() { return startedAt; }
  public String               getCompletedAt() { return completedAt; }
  public long                 getElapsedWallClockMs() { return elapsedWallClockMs; }
  public int                  getTurnCount() { return turnCount; }
  public int                  getDebugLoopIterationCount() { return debugLoopIterationCount; }
  public int                  getDebugRoundsUsed() { return debugRoundsUsed; }
  public Map<String, Integer> getToolInvocations() { return toolInvocations; }
  public long                 getTokensIn() { return tokensIn; }
  public long                 getTokensOut() { return tokensOut; }
  public StageOutcomeMap      getStageOutcomeMap() { return stageOutcomeMap; }
  public ComparisonVerdict    getComparisonVerdict() { return comparisonVerdict; }
  public ReplayOutcome        getReplayOutcome() { return replayOutcome; }
  public FailureSummary       getFailureSummary() { return failureSummary; }

  public static final class Builder {
    private String               caseId;
    private String               providerId;
    private String               modelId;
    private int                  attemptIndex;
    private Mode                 mode;
    private Outcome              outcome;
    private String               startedAt;
    private String               completedAt;
    private long                 elapsedWallClockMs;
    private int                  turnCount;
    private int                  debugLoopIterationCount;
    private int                  debugRoundsUsed;
    private Map<String, Integer> toolInvocations = Collections.<String, Integer>emptyMap();
    private long                 tokensIn;
    private long                 tokensOut;
    private StageOutcomeMap      stageOutcomeMap = new StageOutcomeMap();
    private ComparisonVerdict    comparisonVerdict;
    private ReplayOutcome        replayOutcome;
    private FailureSummary       failureSummary;

    public Builder caseId(String v) { this.caseId = v; return this; }
    public Builder providerId(String v) { this.providerId = v; return this; }
    public Builder modelId(String v) { this.modelId = v; return this; }
    public Builder attemptIndex(int v) { this.attemptIndex = v; return this; }
    public Builder mode(Mode v) { this.mode = v; return this; }
    public Builder outcome(Outcome v) { this.outcome = v; return this; }
    public Builder startedAt(String v) { this.startedAt = v; return this; }
    public Builder completedAt(String v) { this.completedAt = v; return this; }
    public Builder elapsedWallClockMs(long v) { this.elapsedWallClockMs = v; return this; }
    public Builder turnCount(int v) { this.turnCount = v; return this; }
    public Builder debugLoopIterationCount(int v) { this.debugLoopIterationCount = v; return this; }
    public Builder debugRoundsUsed(int v) { this.debugRoundsUsed = v; return this; }
    public Builder tokensIn(long v) { this.tokensIn = v; return this; }
    public Builder tokensOut(long v) { this.tokensOut = v; return this; }
    public Builder comparisonVerdict(ComparisonVerdict v) { this.comparisonVerdict = v; return this; }
    public Builder replayOutcome(ReplayOutcome v) { this.replayOutcome = v; return this; }
    public Builder failureSummary(FailureSummary v) { this.failureSummary = v; return this; }

    public Builder toolInvocations(Map<String, Integer> v) {
      if (v == null) {
        throw new IllegalArgumentException("toolInvocations must not be null");
      }
      this.toolInvocations = v;
      return this;
    }

    public Builder stageOutcomeMap(StageOutcomeMap v) {
      if (v == null) {
        throw new IllegalArgumentException("stageOutcomeMap must not be null");
      }
      this.stageOutcomeMap = v;
      return this;
    }

    public ExecutionRecord build() {
      if (caseId == null) {
        throw new IllegalStateException("caseId required");
      }
      if (providerId == null) {
        throw new IllegalStateException("providerId required");
      }
      if (mode == null) {
        throw new IllegalStateException("mode required");
      }
      if (outcome == null) {
        throw new IllegalStateException("outcome required");
      }
      return new ExecutionRecord(this);
    }
  }
}
