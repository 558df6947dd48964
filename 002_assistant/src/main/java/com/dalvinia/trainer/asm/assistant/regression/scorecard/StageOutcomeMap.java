package com.dalvinia.trainer.asm.assistant.regression.scorecard;

import java.util.EnumMap;
import java.util.Map;

/**
 * Per-stage status map for one invocation. Five stages each carry one of five statuses. The
 * {@code INTERRUPTED} status additionally carries a {@link TerminationReason}. The invariant — once
 * a stage is {@code NOT_REACHED} every subsequent stage is {@code NOT_REACHED} or
 * {@code NOT_APPLICABLE}; at most one {@code INTERRUPTED} per invocation — is checked by
 * {@link #isInvariantSatisfied()}.
 */
public final class StageOutcomeMap {

  /** The lifecycle stages, in order. */
  public enum Stage {
    PLATFORM_DETECTION("platform_detection"),
    ASM("asm"),
    CORRELATION("correlation"),
    FIELD_CONFIG("field_config"),
    DEBUG_LOOP("debug_loop");

    private final String wireName;
    Stage(String wireName) { this.wireName = wireName; }
    public String wireName() { return wireName; }
  }

  /** Per-stage status. */
  public enum Status {
    SUCCEEDED,
    FAILED,
    INTERRUPTED,
    NOT_REACHED,
    NOT_APPLICABLE;

    /**
     * Example: NOT_REACHED becomes "not_reached".
     */
    public String wireName() { return name().toLowerCase(); }
  }

  /** Termination reason recorded when a stage is {@link Status#INTERRUPTED}. */
  public enum TerminationReason {
    TIMEOUT,
    TOKEN_BUDGET_EXCEEDED,
    PROVIDER_RATE_LIMIT,
    PROVIDER_AUTH_FAIL,
    DEMO_UNREACHABLE
  }

  /** Status holder for one stage. */
  public static final class StageStatus {
    private final Status status;
    private final TerminationReason terminationReason;

    private StageStatus(Status status, TerminationReason terminationReason) {
      this.status = status;
      this.terminationReason = terminationReason;
    }

    /**
     * INTERRUPTED is rejected here so an interrupted status can never lack a reason.
     */
    public static StageStatus of(Status status) {
      if (status == Status.INTERRUPTED) {
        throw new IllegalArgumentException(
            "INTERRUPTED requires a termination reason — use interrupted(reason)");
      }
      return new StageStatus(status, null);
    }

    /**
     * A reason is required for INTERRUPTED and forbidden for every other status.
     */
    public static StageStatus of(Status status, TerminationReason reason) {
      if (status == Status.INTERRUPTED) {
        if (reason == null) {
          throw new IllegalArgumentException("INTERRUPTED requires a termination reason");
        }
        return new StageStatus(status, reason);
      }
      if (reason != null) {
        throw new IllegalArgumentException(
            status + " must not carry a termination reason");
      }
      return new StageStatus(status, null);
    }

    public static StageStatus interrupted(TerminationReason reason) {
      if (reason == null) {
        throw new IllegalArgumentException("INTERRUPTED requires a termination reason");
      }
      return new StageStatus(Status.INTERRUPTED, reason);
    }

    public Status                getStatus() { return status; }
    public TerminationReason     getTerminationReason() { return terminationReason; }
  }

  /**
   * EnumMap keeps stages in declaration order, which the invariant check relies on.
   */
  private final Map<Stage, StageStatus> map = new EnumMap<Stage, StageStatus>(Stage.class);

  /** Default constructor — every stage initialises to {@link Status#NOT_REACHED}. */
  public StageOutcomeMap() {
    for (Stage s : Stage.values()) {
      map.put(s, StageStatus.of(Status.NOT_REACHED));
    }
  }

  public StageStatus get(Stage stage) { return map.get(stage); }

  /**
   * Does not check the invariant; callers must call isInvariantSatisfied. A null stage makes
   * EnumMap throw NullPointerException.
   */
  public void set(Stage stage, StageStatus status) {
    if (status == null) {
      throw new IllegalArgumentException("status must not be null");
    }
    map.put(stage, status);
  }

  /**
   * Verifies the invariant: once a stage is {@code NOT_REACHED}, every downstream stage is
   * {@code NOT_REACHED} or {@code NOT_APPLICABLE}, and at most one {@code INTERRUPTED} per
   * invocation.
   */
  public boolean isInvariantSatisfied() {
    // Walks stages in lifecycle order. Only NOT_REACHED starts the restriction; a NOT_APPLICABLE
    // stage may be followed by any status.
    boolean seenNotReached = false;
    int interruptedCount = 0;
    for (Stage s : Stage.values()) {
      Status st = map.get(s).getStatus();
      if (st == Status.INTERRUPTED) {
        interruptedCount++;
      }
      boolean reachedTerminal = (st == Status.NOT_REACHED || st == Status.NOT_APPLICABLE);
      // Example: ASM NOT_REACHED followed by CORRELATION FAILED returns false.
      if (seenNotReached && !reachedTerminal) {
        return false;
      }
      if (st == Status.NOT_REACHED) {
        seenNotReached = true;
      }
    }
    // Two INTERRUPTED stages fail even when the NOT_REACHED ordering holds.
    return interruptedCount <= 1;
  }
}
