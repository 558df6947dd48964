package com.dalvinia.trainer.asm.assistant.report;

/**
 * Evaluates per-user-level metrics against configurable SLO thresholds.
 *
 * <p>This class implements a pure, deterministic SLO compliance checker that compares aggregated
 * statistics from a single user level against two independent thresholds: response time (mean) and
 * error rate. A level passes if and only if both thresholds are satisfied.
 *
 * @see AnalysisWindowResolver for integration with window resolution logic
 */
public class CapacityThresholdEvaluator {

  /**
   * Result of evaluating a single user level against SLO thresholds.
   *
   * <p>This is an immutable value type that captures the full pass/fail rationale for a
   * performance metric set.
   */
  public static class LevelResult {

    /** The number of concurrent users at this level. */
    public final int userLevel;

    /** The mean response time in milliseconds for this level. */
    public final double durationMs;

    /** The error rate as a percentage (0-100) for this level. */
    public final double errorRatePercent;

    /** Whether the level passed the response time (duration) threshold. */
    public final boolean durationPassed;

    /** Whether the level passed the error rate threshold. */
    public final boolean errorPassed;

    /**
     * TRUE only if BOTH duration and error rate thresholds passed.
     *
     * <p>This is the canonical pass/fail determination for capacity analysis.
     */
    public final boolean passed;

    /**
     * The constructor is package-private, so results only come from evaluate, or from code in this
     * package.
     */
    LevelResult(
        int userLevel,
        double durationMs,
        double errorRatePercent,
        boolean durationPassed,
        boolean errorPassed) {
      this.userLevel = userLevel;
      this.durationMs = durationMs;
      this.errorRatePercent = errorRatePercent;
      this.durationPassed = durationPassed;
      this.errorPassed = errorPassed;
      // passed is derived here, so it can never disagree with the two per-threshold flags.
      this.passed = durationPassed && errorPassed;
    }
  }

  private CapacityThresholdEvaluator() {
    // Utility class
  }

  /**
   * Evaluates a single user level against SLO thresholds.
   *
   * <p>A level passes if and only if both conditions are true:
   *
   * <ul>
   *   <li>{@code durationMs <= durationThresholdMs} (meets response time SLO)
   *   <li>{@code errorRatePercent <= errorThresholdPercent} (meets error rate SLO)
   * </ul>
   *
   * @param userLevel the number of concurrent users at this level
   * @param durationMs the mean response time in milliseconds
   * @param errorRatePercent the error rate as a percentage (0-100)
   * @param durationThresholdMs the maximum acceptable response time in milliseconds
   * @param errorThresholdPercent the maximum acceptable error rate as a percentage (0-100)
   * @return evaluation result with per-threshold and overall pass/fail status
   */
  public static LevelResult evaluate(
      int userLevel,
      double durationMs,
      double errorRatePercent,
      double durationThresholdMs,
      double errorThresholdPercent) {
    // Both comparisons include the threshold itself. For example, 3000 ms against a 3000 ms
    // threshold passes, while 3000.5 ms fails. The same holds for an error rate equal to its
    // threshold.
    boolean durationPassed = durationMs <= durationThresholdMs;
    boolean errorPassed = errorRatePercent <= errorThresholdPercent;

    return new LevelResult(
        userLevel, durationMs, errorRatePercent, durationPassed, errorPassed);
  }
}
