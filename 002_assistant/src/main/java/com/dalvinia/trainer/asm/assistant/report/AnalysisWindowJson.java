package com.dalvinia.trainer.asm.assistant.report;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class for serializing {@link AnalysisWindowResolver.AnalysisWindow} to JSON.
 */
public class AnalysisWindowJson {

  private AnalysisWindowJson() {
    // Utility class
  }

  /**
   * Builds a JSON representation of an AnalysisWindow.
   *
   * @param window the analysis window to serialize
   * @return JSONObject representation of the window
   * @throws JSONException if serialization fails
   */
  public static JSONObject build(AnalysisWindowResolver.AnalysisWindow window) throws JSONException {
    final JSONObject out = new JSONObject();

    // The status is written as its enum constant name, so renaming a CapacityStatus constant
    // changes the JSON output.
    out.put("capacityStatus", window.capacityStatus.name());

    // Null values are written as JSONObject.NULL so the key stays present. With org.json, putting
    // a plain null removes the key instead.
    out.put("capacityCeilingUsers",
        (window.capacityCeilingUsers == null) ? JSONObject.NULL : window.capacityCeilingUsers);
    out.put("firstFailingLevelUsers",
        (window.firstFailingLevelUsers == null) ? JSONObject.NULL : window.firstFailingLevelUsers);

    out.put("baselineLevelOrdinal", window.baselineLevelOrdinal);
    out.put("baselineLevelUsers", window.baselineLevelUsers);

    // These arrays hold 0-based positions in the ordered level list, not user counts.
    out.put("normalWindowOrdinals", new JSONArray(window.normalWindowOrdinals));
    out.put("overloadOrdinals", new JSONArray(window.overloadOrdinals));

    out.put("retestTargetUsers",
        (window.retestTargetUsers == null) ? JSONObject.NULL : window.retestTargetUsers);

    return out;
  }
}
