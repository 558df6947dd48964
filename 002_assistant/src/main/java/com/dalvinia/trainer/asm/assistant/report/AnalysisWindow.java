package com.dalvinia.trainer.asm.assistant.report;

import java.io.Serializable;

/**
 * Represents a detected analysis region within test data. Captures the temporal and user-level bounds
 * of the region.
 *
 */
public final class AnalysisWindow implements Serializable {

  /**
   * This class is listed in AiReportEnvelope's decodable classes, so its serialized fields must
   * stay compatible with stored envelopes.
   */
  private static final long serialVersionUID = 1L;

  /** Indicates how the analysis window was detected. */
  public enum DetectionMethod {
    /** Window boundaries were automatically detected from error rate. */
    AUTO,
    /** Window boundaries were manually specified. */
    MANUAL
  }

  private final long _startTimeMs;
  private final long _endTimeMs;
  private final int _minUsers;
  private final int _maxUsers;
  private final DetectionMethod _detectionMethod;

  /**
   * Creates a new analysis window.
   *
   * @param startTimeMs start time in milliseconds from test start
   * @param endTimeMs end time in milliseconds from test start
   * @param minUsers minimum concurrent users during window
   * @param maxUsers maximum concurrent users during window
   * @param detectionMethod how the window was detected
   */
  public AnalysisWindow(
      long startTimeMs, long endTimeMs, int minUsers, int maxUsers, DetectionMethod detectionMethod) {
    // Equal bounds are allowed, so a zero-length window, or one where minUsers equals maxUsers, is
    // valid.
    if (endTimeMs < startTimeMs) {
      throw new IllegalArgumentException("endTimeMs must be >= startTimeMs");
    }
    if (maxUsers < minUsers) {
      throw new IllegalArgumentException("maxUsers must be >= minUsers");
    }
    if (detectionMethod == null) {
      throw new IllegalArgumentException("detectionMethod must not be null");
    }
    _startTimeMs = startTimeMs;
    _endTimeMs = endTimeMs;
    _minUsers = minUsers;
    _maxUsers = maxUsers;
    _detectionMethod = detectionMethod;
  }

  public long getStartTimeMs() {
    return _startTimeMs;
  }

  public long getEndTimeMs() {
    return _endTimeMs;
  }

  public int getMinUsers() {
    return _minUsers;
  }

  public int getMaxUsers() {
    return _maxUsers;
  }

  public DetectionMethod getDetectionMethod() {
    return _detectionMethod;
  }

  /**
   * This is never negative, because the constructor rejects an end before the start. A window
   * ending at Long.MAX_VALUE and starting at 0 returns Long.MAX_VALUE.
   */
  public long getDurationMs() {
    return _endTimeMs - _startTimeMs;
  }

  @Override
  public String toString() {
    return new StringBuilder("AnalysisWindow[")
        .append(_minUsers)
        .append("-")
        .append(_maxUsers)
        .append(" users, ")
        .append(_startTimeMs)
        .append("-")
        .append(_endTimeMs)
        .append("ms, ")
        .append(_detectionMethod)
        .append("]")
        .toString();
  }
}
