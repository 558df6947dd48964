package com.dalvinia.trainer.asm.assistant.regression.scorecard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of the replay of a live-replay case after the AI configured it, with the baseline replay
 * it was gated on.
 */
public final class ReplayOutcome {

  /** Post-AI replay result; {@code BASELINE_FAIL} when the baseline failed and no AI ran. */
  public enum ReplayResult {
    PASS,
    FAIL,
    BASELINE_FAIL
  }

  private final ReplayResult    outcome;
  private final int             replayErrorCount;
  private final List<String>    firstErrors;
  private final BaselineOutcome baseline;

  public ReplayOutcome(ReplayResult outcome, int replayErrorCount, List<String> firstErrors,
                       BaselineOutcome baseline) {
    this.outcome = outcome;
    this.replayErrorCount = replayErrorCount;
    this.firstErrors = firstErrors == null
        ? Collections.<String>emptyList()
        : Collections.unmodifiableList(new ArrayList<String>(firstErrors));
    this.baseline = baseline;
  }

  public ReplayResult    getOutcome() { return outcome; }
  public int             getReplayErrorCount() { return replayErrorCount; }
  public List<String>    getFirstErrors() { return firstErrors; }
  public BaselineOutcome getBaseline() { return baseline; }
}
