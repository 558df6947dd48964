package com.dalvinia.trainer.asm.assistant.report;

import com.webperformance.metrics.analysis.ScalingAnalysisService;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * Resolves the analysis window from a sequence of per-user-level pass/fail evaluations.
 *
 * <p>The window identifies:
 *
 * <ul>
 *   <li>The highest user level that met both thresholds before the first failure (the capacity
 *       ceiling).
 *   <li>The first user level where any threshold was exceeded (the first failing user level).
 *   <li>The ordinal positions segregating user levels into a "Normal Window" (levels up to and
 *       including the first failing level) and an "Overload" range (the levels after the first
 *       failing level).
 * </ul>
 *
 * <p>The window resolution in {@link #computeFromInputs(List)} is deterministic and depends only
 * on the pass/fail sequence.
 *
 * @see CapacityThresholdEvaluator for level evaluation logic
 */
public class AnalysisWindowResolver {

  /**
   * Result of resolving the capacity analysis window.
   *
   * <p>This is an immutable value type that captures the capacity boundaries and prescriptive
   * recommendations for a sequence of load test user levels.
   */
  public static final class AnalysisWindow {

    /** Capacity status classification. See {@link CapacityStatus}. */
    public final CapacityStatus capacityStatus;

    /**
     * The highest user level that met both thresholds before the first failure.
     *
     * <p>Null if all levels failed (below-lowest-tested case).
     */
    public final Integer capacityCeilingUsers;

    /**
     * The first user level where any threshold was exceeded.
     *
     * <p>Null if no levels failed (exceeded-max-tested case).
     */
    public final Integer firstFailingLevelUsers;

    /**
     * The ordinal index (0-based) of the first data point in the analysis window.
     *
     * <p>This identifies which user level to use as the baseline for degradation ratios.
     */
    public final int baselineLevelOrdinal;

    /**
     * The user count of the baseline ordinal.
     */
    public final int baselineLevelUsers;

    /**
     * The ordinal positions (0-based indices) of user levels that fall within the normal window.
     *
     * <p>These are the levels up to and including the first failing level, or all levels when none
     * failed.
     */
    public final List<Integer> normalWindowOrdinals;

    /**
     * The ordinal positions (0-based indices) of user levels that fall in the overload range.
     *
     * <p>These are the levels after the first failing level, or all levels when none passed.
     */
    public final List<Integer> overloadOrdinals;

    /**
     * The prescribed retest target number of users for a focused re-test.
     *
     * <p>Set to {@code ceil(capacityCeilingUsers * RETEST_MULTIPLIER)}. Null if no capacity
     * ceiling exists.
     */
    public final Integer retestTargetUsers;

    /**
     * The lists are stored as given. computeFromInputs and emptyWindow always pass unmodifiable
     * lists.
     */
    AnalysisWindow(
        CapacityStatus capacityStatus,
        Integer capacityCeilingUsers,
        Integer firstFailingLevelUsers,
        int baselineLevelOrdinal,
        int baselineLevelUsers,
        List<Integer> normalWindowOrdinals,
        List<Integer> overloadOrdinals,
        Integer retestTargetUsers) {
      this.capacityStatus = capacityStatus;
      this.capacityCeilingUsers = capacityCeilingUsers;
      this.firstFailingLevelUsers = firstFailingLevelUsers;
      this.baselineLevelOrdinal = baselineLevelOrdinal;
      this.baselineLevelUsers = baselineLevelUsers;
      this.normalWindowOrdinals = normalWindowOrdinals;
      this.overloadOrdinals = overloadOrdinals;
      this.retestTargetUsers = retestTargetUsers;
    }

    /**
     * The lists are compared by content, so two windows resolved from the same pass/fail sequence
     * are equal.
     */
    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (!(o instanceof AnalysisWindow)) return false;
      AnalysisWindow that = (AnalysisWindow) o;
      return baselineLevelOrdinal == that.baselineLevelOrdinal
          && baselineLevelUsers == that.baselineLevelUsers
          && capacityStatus == that.capacityStatus
          && Objects.equals(capacityCeilingUsers, that.capacityCeilingUsers)
          && Objects.equals(firstFailingLevelUsers, that.firstFailingLevelUsers)
          && Objects.equals(normalWindowOrdinals, that.normalWindowOrdinals)
          && Objects.equals(overloadOrdinals, that.overloadOrdinals)
          && Objects.equals(retestTargetUsers, that.retestTargetUsers);
    }

    @Override
    public int hashCode() {
      return Objects.hash(
          capacityStatus,
          capacityCeilingUsers,
          firstFailingLevelUsers,
          baselineLevelOrdinal,
          baselineLevelUsers,
          normalWindowOrdinals,
          overloadOrdinals,
          retestTargetUsers);
    }
  }

  /**
   * Classification of the capacity boundary.
   */
  public enum CapacityStatus {
    /**
     * All tested levels exceeded thresholds.
     *
     * <p>The lowest tested level is below measurable operating range.
     */
    BELOW_LOWEST_TESTED,

    /**
     * Some levels passed and some failed.
     *
     * <p>The capacity ceiling is the highest passing level before the first failure.
     */
    WITHIN_RANGE,

    /**
     * All tested levels passed thresholds.
     *
     * <p>The highest tested level remains within the measurable operating range.
     */
    EXCEEDED_MAX_TESTED
  }

  /**
   * The retest target is the ceiling rounded up after multiplying by this value, for example a
   * ceiling of 7 users gives ceil(8.4) = 9.
   */
  private static final double RETEST_MULTIPLIER = 1.2;

  private AnalysisWindowResolver() {
    // Utility class
  }

  /**
   * Computes the analysis window from load test metrics and test analysis settings.
   *
   * <p>It derives per-level metrics via {@link ScalingAnalysisService}, runs per-level evaluation
   * via {@link CapacityThresholdEvaluator}, and resolves the window via
   * {@link #computeFromInputs(List)}.
   *
   * @param breakdownProvider facade for data access
   * @param testResult test result containing analysis settings (SLO thresholds)
   * @return analysis window, or empty window model if data is empty
   */
  public static AnalysisWindow compute(
      final LoadtestAnalysisFacade breakdownProvider,
      final LoadtestResult testResult) {

    // This applies the defaults of 3000 ms and 1 percent when the test's settings hold no positive
    // threshold.
    final AnalysisThresholds thr = AnalysisThresholds.fromTestResult(testResult);

    // Derive per-level metrics using ScalingAnalysisService
    final ScalingAnalysisService service = new ScalingAnalysisService();
    final ScalingAnalysisService.ScalingAnalysisResult sa = service.analyze(breakdownProvider, testResult, null);

    // With no metrics, the result is emptyWindow(): BELOW_LOWEST_TESTED with a baseline of 0 users
    // and no ordinals.
    if (sa == null || sa.userLevelMetrics == null || sa.userLevelMetrics.isEmpty()) {
      return emptyWindow();
    }

    // Run per-level evaluation
    final List<CapacityThresholdEvaluator.LevelResult> levels =
        new ArrayList<>(sa.userLevelMetrics.size());
    for (final ScalingAnalysisService.UserLevelMetrics m : sa.userLevelMetrics) {
      // Convert the failure rate fraction to a percentage rounded to 2 decimal places
      // before passing it to the evaluator.
      final double errorPct = Math.round(m.failureRate * 10000.0) / 100.0;
      levels.add(
          CapacityThresholdEvaluator.evaluate(
              m.userLevel,
              m.avgDurationMs,
              errorPct,
              thr.durationThresholdMs,
              thr.errorThresholdPercent));
    }

    return computeFromInputs(levels);
  }

  /**
   * Resolves the analysis window from CapacityThresholdEvaluator results.
   *
   * @param orderedLevels list of level evaluation results in ascending order by user level
   * @return resolved analysis window
   */
  public static AnalysisWindow computeFromInputs(List<CapacityThresholdEvaluator.LevelResult> orderedLevels) {
    // Null or empty input gives the same empty window as compute.
    if (orderedLevels == null || orderedLevels.isEmpty()) {
      return emptyWindow();
    }

    // This stays -1 when every level passed.
    int firstFailingOrdinal = -1;
    for (int i = 0; i < orderedLevels.size(); i++) {
      if (!orderedLevels.get(i).passed) {
        firstFailingOrdinal = i;
        break;
      }
    }

    // This looks at every level, not only those before the first failure. So with [fail, pass],
    // the status is WITHIN_RANGE, ordinal 0 is normal and ordinal 1 is overload.
    boolean anyPassed = false;
    for (CapacityThresholdEvaluator.LevelResult r : orderedLevels) {
      if (r.passed) {
        anyPassed = true;
        break;
      }
    }

    final CapacityStatus status;
    if (!anyPassed) {
      status = CapacityStatus.BELOW_LOWEST_TESTED;
    } else if (firstFailingOrdinal < 0) {
      status = CapacityStatus.EXCEEDED_MAX_TESTED;
    } else {
      status = CapacityStatus.WITHIN_RANGE;
    }

    Integer capacityCeilingUsers = null;
    // Every level before the first failure has passed, so the ceiling is the highest user count
    // among them. For example, with users 10, 20, 30, 40 and results pass, pass, fail, pass, the
    // ceiling is 20, the first failing level is 30, the normal ordinals are [0, 1, 2], the
    // overload ordinals are [3], and the retest target is 24. When the first level fails, this
    // loop does not run and the ceiling stays null.
    final int prefailureEnd = (firstFailingOrdinal < 0) ? orderedLevels.size() : firstFailingOrdinal;
    for (int i = 0; i < prefailureEnd; i++) {
      CapacityThresholdEvaluator.LevelResult r = orderedLevels.get(i);
      if (r.passed && (capacityCeilingUsers == null || r.userLevel > capacityCeilingUsers)) {
        capacityCeilingUsers = r.userLevel;
      }
    }

    final Integer firstFailingLevelUsers =
        (firstFailingOrdinal < 0) ? null : orderedLevels.get(firstFailingOrdinal).userLevel;

    final List<Integer> normalWindowOrdinals = new ArrayList<>();
    final List<Integer> overloadOrdinals = new ArrayList<>();

    // The first failing level is counted in the normal window, not in overload.
    // CapacityTableStatistics relies on the same boundary by treating only users strictly above it
    // as overload.
    switch (status) {
      case BELOW_LOWEST_TESTED:
        for (int i = 0; i < orderedLevels.size(); i++) overloadOrdinals.add(i);
        break;
      case WITHIN_RANGE:
        for (int i = 0; i <= firstFailingOrdinal; i++) normalWindowOrdinals.add(i);
        for (int i = firstFailingOrdinal + 1; i < orderedLevels.size(); i++) overloadOrdinals.add(i);
        break;
      case EXCEEDED_MAX_TESTED:
        for (int i = 0; i < orderedLevels.size(); i++) normalWindowOrdinals.add(i);
        break;
    }

    final Integer retestTargetUsers = (capacityCeilingUsers == null)
        ? null
        : (int) Math.ceil(capacityCeilingUsers * RETEST_MULTIPLIER);

    // The baseline is always ordinal 0, which is the lowest tested level, whatever the status.
    final CapacityThresholdEvaluator.LevelResult baselineLevel = orderedLevels.get(0);

    return new AnalysisWindow(
        status,
        capacityCeilingUsers,
        firstFailingLevelUsers,
        0,
        baselineLevel.userLevel,
        Collections.unmodifiableList(normalWindowOrdinals),
        Collections.unmodifiableList(overloadOrdinals),
        retestTargetUsers);
  }

  /**
   * The baseline user count of 0 matches no real level. CapacityTableStatistics then finds no
   * baseline and leaves the degradation ratios null.
   */
  private static AnalysisWindow emptyWindow() {
    return new AnalysisWindow(
        CapacityStatus.BELOW_LOWEST_TESTED,
        null,
        null,
        0,
        0,
        Collections.<Integer>emptyList(),
        Collections.<Integer>emptyList(),
        null);
  }
}
