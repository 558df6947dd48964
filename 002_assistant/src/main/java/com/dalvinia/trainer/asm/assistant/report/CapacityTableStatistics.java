package com.dalvinia.trainer.asm.assistant.report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Computes derived performance statistics for capacity table display.
 *
 * <p>This class enriches raw performance metrics with degradation ratios and status classifications
 * by leveraging the scaling analysis window to identify baseline performance. The computation is
 * purely deterministic.
 *
 * <p>Degradation ratios represent the comparison of a level's average response time to the
 * window's baseline level. Status labels classify each level's performance from its degradation
 * ratio, error rate and overload boundary.
 *
 * @see StatusLabelClassifier for status classification logic
 */
public class CapacityTableStatistics {

  /**
   * Raw performance metrics for a single user load level.
   *
   * <p>This is an immutable value type that captures the essential performance metrics needed for
   * table statistics computation.
   */
  public static final class LevelMetric {

    /** The number of concurrent users at this level. */
    public final int userLevel;

    /** The average response time in milliseconds for this level. */
    public final double avgDurationMs;

    /** The error rate as a percentage (0-100) for this level. */
    public final double errorRatePercent;

    /**
     * No range checks are made here. The values are used as given.
     */
    public LevelMetric(int userLevel, double avgDurationMs, double errorRatePercent) {
      this.userLevel = userLevel;
      this.avgDurationMs = avgDurationMs;
      this.errorRatePercent = errorRatePercent;
    }
  }

  /**
   * Computed statistics for a single user load level.
   *
   * <p>This is an immutable result type containing the original metrics enriched with degradation
   * ratios and status classifications. The degradation ratio is null if the baseline is unavailable.
   */
  public static final class LevelStat {

    /** The number of concurrent users at this level. */
    public final int userLevel;

    /** The average response time in milliseconds for this level. */
    public final double avgDurationMs;

    /** The error rate as a percentage (0-100) for this level. */
    public final double errorRatePercent;

    /**
     * The degradation ratio relative to baseline response time.
     *
     * <p>This ratio represents (avgDurationMs / baselineDurationMs). A ratio of null indicates the
     * baseline response time was not available.
     */
    public final Double degradationVsBaseline;

    /**
     * The status label classifying this level's performance.
     *
     * <p>Derived from the degradation ratio, error rate, and analysis window boundaries.
     */
    public final StatusLabelClassifier.Label statusLabel;

    LevelStat(
        int userLevel,
        double avgDurationMs,
        double errorRatePercent,
        Double degradationVsBaseline,
        StatusLabelClassifier.Label statusLabel) {
      this.userLevel = userLevel;
      this.avgDurationMs = avgDurationMs;
      this.errorRatePercent = errorRatePercent;
      this.degradationVsBaseline = degradationVsBaseline;
      this.statusLabel = statusLabel;
    }
  }

  private CapacityTableStatistics() {
    // Utility class
  }

  /**
   * Computes capacity table statistics from performance metrics and optional analysis window.
   *
   * <p>For each level, computes:
   *
   * <ul>
   *   <li>Degradation ratio vs baseline response time (if baseline available)
   *   <li>Status classification label using error rate and overload boundaries
   * </ul>
   *
   * @param orderedMetrics list of level metrics in ascending order by user level
   * @param window optional analysis window for baseline and overload annotation
   * @param classifier the status label classifier to use
   * @return list of computed statistics in the same order as input levels
   */
  public static List<LevelStat> computeFromInputs(
      List<LevelMetric> orderedMetrics,
      AnalysisWindowResolver.AnalysisWindow window,
      StatusLabelClassifier classifier) {
    // Null or empty input gives an immutable empty list, never null.
    if (orderedMetrics == null || orderedMetrics.isEmpty()) {
      return Collections.emptyList();
    }

    // Resolve baseline response time from the window's baselineLevelUsers
    Double baselineDurationMs = null;
    if (window != null) {
      // The baseline is the first metric whose user count equals the window's baseline. A baseline
      // average of zero or less is skipped, which avoids dividing by zero, so in that case no
      // level gets a ratio.
      for (LevelMetric m : orderedMetrics) {
        if (m.userLevel == window.baselineLevelUsers && m.avgDurationMs > 0) {
          baselineDurationMs = m.avgDurationMs;
          break;
        }
      }
    }

    // Determine overload boundary from window
    Integer overloadBoundaryUsers = (window == null) ? null : window.firstFailingLevelUsers;

    // Compute statistics for each level
    List<LevelStat> stats = new ArrayList<>(orderedMetrics.size());
    for (LevelMetric metric : orderedMetrics) {
      // Compute degradation ratio vs baseline
      Double degradationRatio = null;
      if (baselineDurationMs != null) {
        // For example, a level averaging 450 ms against a 300 ms baseline gives a ratio of 1.5.
        degradationRatio = metric.avgDurationMs / baselineDurationMs;
      }

      // Determine if this level is in overload range
      boolean isInOverloadRange = overloadBoundaryUsers != null && metric.userLevel > overloadBoundaryUsers;

      // Compute status label — use degradation ratio if available, otherwise fall back to ratio=1.0
      double effectiveRatio = (degradationRatio == null) ? 1.0 : degradationRatio;
      StatusLabelClassifier.Label statusLabel = classifier.classify(effectiveRatio, metric.errorRatePercent, isInOverloadRange);

      stats.add(new LevelStat(metric.userLevel, metric.avgDurationMs, metric.errorRatePercent, degradationRatio, statusLabel));
    }

    // The result list is read-only and has one entry per input metric, in the same order.
    return Collections.unmodifiableList(stats);
  }
}
