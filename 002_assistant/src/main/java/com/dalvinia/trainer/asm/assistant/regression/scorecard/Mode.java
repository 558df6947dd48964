package com.dalvinia.trainer.asm.assistant.regression.scorecard;

/**
 * How a corpus case is scored: {@code comparison} cases compare the AI-configured test case with
 * the known-good one, {@code live-replay} cases replay it against the case's demo backend. The wire
 * name is the manifest's {@code mode} value and the name of the case's parent directory.
 */
public enum Mode {
  COMPARISON("comparison"),
  LIVE_REPLAY("live-replay");

  private final String wireName;

  Mode(String wireName) { this.wireName = wireName; }

  public String wireName() { return wireName; }

  /** The mode with the given wire name; {@link IllegalArgumentException} for any other value. */
  public static Mode fromWire(String wireName) {
    for (Mode m : values()) {
      if (m.wireName.equals(wireName)) {
        return m;
      }
    }
    throw new IllegalArgumentException("unknown mode: " + wireName);
  }
}
