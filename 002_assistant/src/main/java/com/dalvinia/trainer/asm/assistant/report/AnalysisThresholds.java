package com.dalvinia.trainer.asm.assistant.report;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;

/**
 * Duration and error-rate thresholds taken from a test's analysis settings.
 */
public class AnalysisThresholds {
  public final int durationThresholdMs;
  public final double errorThresholdPercent;

  AnalysisThresholds(int durationThresholdMs, double errorThresholdPercent) {
    this.durationThresholdMs = durationThresholdMs;
    this.errorThresholdPercent = errorThresholdPercent;
  }

  /**
   * The error threshold in the settings is a fraction, for example 0.02, which becomes 2.0
   * percent. A zero or negative setting falls back to 1 percent for errors and 3000 ms for
   * duration.
   */
  public static AnalysisThresholds fromTestResult(final LoadtestResult testResult) {
    final LoadtestAnalysisSettings settings = testResult.getAnalysisSettings();
    int durationMs = settings.getDurationThreshold();
    double errorPct = settings.getErrorThreshold() * 100.0;
    // Fall back to defaults when the settings hold no positive threshold
    if (errorPct <= 0.0) {
      errorPct = 1.0;
    }
    if (durationMs <= 0) {
      durationMs = 3000;
    }
    return new AnalysisThresholds(durationMs, errorPct);
  }
}
