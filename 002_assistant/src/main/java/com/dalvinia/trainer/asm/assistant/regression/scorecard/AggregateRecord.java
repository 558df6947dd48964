package com.dalvinia.trainer.asm.assistant.regression.scorecard;

/** Scorecard row aggregating the attempts of one (case, provider) pair. */
public final class AggregateRecord {

  private final String           caseId;
  private final String           providerId;
  private final Mode             mode;
  private final AggregateOutcome aggregateOutcome;
  private final int              attemptsInAggregate;

  public AggregateRecord(String caseId, String providerId, Mode mode,
                         AggregateOutcome aggregateOutcome, int attemptsInAggregate) {
    this.caseId = caseId;
    this.providerId = providerId;
    this.mode = mode;
    this.aggregateOutcome = aggregateOutcome;
    this.attemptsInAggregate = attemptsInAggregate;
  }

  public String           getCaseId() { return caseId; }
  public String           getProviderId() { return providerId; }
  public Mode             getMode() { return mode; }
  public AggregateOutcome getAggregateOutcome() { return aggregateOutcome; }
  public int              getAttemptsInAggregate() { return attemptsInAggregate; }
}
