package com.dalvinia.trainer.asm.assistant.report;

import java.util.List;

/**
 * Detects analysis windows from test data by identifying the leading user levels whose error rates
 * stay below a threshold.
 *
 */
public class AnalysisWindowDetector {

  /**
   * This value is compared directly with UserLevelPoint.errorRate, so it must use the same unit as
   * that field.
   */
  private static final double DEFAULT_ERROR_THRESHOLD = 0.05;

  /**
   * Detects the analysis window from report data using the default error rate threshold.
   *
   * <p>The window spans the user levels whose error rate remains below the threshold, up to the
   * first level that reaches it.
   *
   * @param data report data containing user-level metrics
   * @return detected analysis window, or null if there are no user-level metrics
   */
  public static AnalysisWindow detect(ReportData data) {
    return detect(data, DEFAULT_ERROR_THRESHOLD);
  }

  /**
   * Detects the analysis window from report data using a custom error rate threshold.
   *
   * @param data report data containing user-level metrics
   * @param errorThreshold error rate at or above which a level ends the window
   * @return detected analysis window, or null if there are no user-level metrics
   */
  public static AnalysisWindow detect(ReportData data, double errorThreshold) {
    List<ReportData.UserLevelPoint> levels = data.getUserLevelMetrics();
    if (levels == null || levels.isEmpty()) {
      return null;
    }

    int boundaryIndex = -1;
    // The scan stops at the first level at or above the threshold. Later levels are ignored even
    // if their error rate falls back below it.
    for (int i = 0; i < levels.size(); i++) {
      ReportData.UserLevelPoint level = levels.get(i);
      if (level.errorRate >= errorThreshold) {
        break;
      }
      boundaryIndex = i;
    }

    // When the very first level already fails, the window shrinks to that single level, so
    // minUsers equals maxUsers.
    if (boundaryIndex < 0) {
      boundaryIndex = 0;
    }

    // The levels are assumed to be in ascending user order. Otherwise maxUsers could be smaller
    // than minUsers, and the AnalysisWindow constructor would throw.
    int minUsers = levels.get(0).users;
    int maxUsers = levels.get(boundaryIndex).users;
    long startTimeMs = 0;
    // A non-positive test duration leaves the end of the window open by using Long.MAX_VALUE.
    long endTimeMs = (data.getTestDurationMs() > 0) ? data.getTestDurationMs() : Long.MAX_VALUE;

    return new AnalysisWindow(
        startTimeMs, endTimeMs, minUsers, maxUsers, AnalysisWindow.DetectionMethod.AUTO);
  }
}
