package com.dalvinia.trainer.asm.assistant.regression.scorecard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Identity of one run of the regression runner over a corpus: a unique id (a UUID; its first eight
 * characters name the scorecard file), the time the scorecard was made, how many attempts each
 * (case, provider) pair gets, and the corpus filters that narrowed the run, if any.
 */
public final class RunInstance {

  private final String       runInstanceId;
  private final String       scorecardTimestamp;
  private final int          attemptsPerCase;
  private final List<String> corpusFilters;

  public RunInstance(String runInstanceId, String scorecardTimestamp, int attemptsPerCase,
                     List<String> corpusFilters) {
    if (runInstanceId == null || runInstanceId.length() < 8) {
      throw new IllegalArgumentException("runInstanceId of at least 8 characters required");
    }
    if (attemptsPerCase < 1) {
      throw new IllegalArgumentException("attemptsPerCase must be at least 1");
    }
    this.runInstanceId = runInstanceId;
    this.scorecardTimestamp = scorecardTimestamp;
    this.attemptsPerCase = attemptsPerCase;
    this.corpusFilters = corpusFilters == null
        ? Collections.<String>emptyList()
        : Collections.unmodifiableList(new ArrayList<String>(corpusFilters));
  }

  public String       getRunInstanceId() { return runInstanceId; }
  public String       getScorecardTimestamp() { return scorecardTimestamp; }
  public int          getAttemptsPerCase() { return attemptsPerCase; }
  public List<String> getCorpusFilters() { return corpusFilters; }
}
