package com.dalvinia.trainer.asm.assistant.regression.scorecard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Result of the baseline replay of a live-replay case (the unconfigured recording replayed before
 * the AI runs), as recorded on the scorecard.
 */
public final class BaselineOutcome {

  /** Baseline replay result. */
  public enum Outcome {
    PASS,
    FAIL
  }

  private final Outcome      outcome;
  private final boolean      reusedFromPriorAttempt;
  private final int          replayErrorCount;
  private final List<String> firstErrors;

  public BaselineOutcome(Outcome outcome, boolean reusedFromPriorAttempt, int replayErrorCount,
                         List<String> firstErrors) {
    this.outcome = outcome;
    this.reusedFromPriorAttempt = reusedFromPriorAttempt;
    this.replayErrorCount = replayErrorCount;
    this.firstErrors = firstErrors == null
        ? Collections.<String>emptyList()
        : Collections.unmodifiableList(new ArrayList<String>(firstErrors));
  }

  public Outcome      getOutcome() { return outcome; }
  public boolean      isReusedFromPriorAttempt() { return reusedFromPriorAttempt; }
  public int          getReplayErrorCount() { return replayErrorCount; }
  public List<String> getFirstErrors() { return firstErrors; }
}
