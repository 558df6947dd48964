/*
 * Answers a tool request for load test metrics by reading the currently active LoadtestResult and
 * building a JSON reply. execute checks that a result is loaded, reads the arguments and
 * dispatches on metricCategory to the summary, server or timeseries builder. Each builder lists
 * the metric names its set definition holds, adds computed or latest values, and may call the
 * shared routine that thins one metric's samples to a bounded series. Caller metric names are
 * mapped to definition indices by keyword matching, and untyped sample values are coerced to
 * numbers by helpers. Missing data is reported as fields in the returned JSON, while JSON building
 * failures become RuntimeExceptions.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool: get_test_result_metrics
 *
 * <p>Retrieves detailed performance metrics from a load test result. Allows filtering by metric
 * category (summary, server, timeseries) and specific metrics.</p>
 */
public class GetTestResultMetricsTool implements McpTool {

  /**
   * Source of the result to inspect; may be null, which execute treats the same as no loaded
   * result.
   */
  private final ActiveLoadTestResultProvider resultProvider;

  /**
   * Creates a new GetTestResultMetricsTool.
   *
   * @param resultProvider provider for accessing the active load test result
   */
  public GetTestResultMetricsTool(ActiveLoadTestResultProvider resultProvider) {
    this.resultProvider = resultProvider;
  }

  @Override
  public String getName() {
    // Identifier the tool is registered and invoked under; changing it changes what callers must
    // request.
    return "get_test_result_metrics";
  }

  @Override
  public String getDescription() {
    // Text given to the calling model to decide how to fill the arguments; keep it consistent with
    // the schema and the category names execute accepts.
    return "Get detailed performance metrics from a load test result. Use 'metricCategory' to specify: "
        + "'summary' for overall test metrics, 'server' for server monitoring (CPU, memory), "
        + "or 'timeseries' for time-based data. Optionally specify 'serverName' when category is 'server', "
        + "and 'metric' for specific metric name.";
  }

  @Override
  public JSONObject getInputSchema() {
    try {
      // Builds a JSON Schema object describing the four accepted arguments; only metricCategory is
      // declared required.
      JSONObject schema = new JSONObject();
      schema.put("type", "object");

      JSONObject properties = new JSONObject();

      // metricCategory property
      JSONObject categoryProp = new JSONObject();
      categoryProp.put("type", "string");
      categoryProp.put("description", "Category of metrics to retrieve: 'summary', 'server', or 'timeseries'");
      // The enum lists exactly the three strings execute compares against, so a new category needs
      // adding both here and in the dispatch.
      JSONArray categoryEnum = new JSONArray();
      categoryEnum.put("summary");
      categoryEnum.put("server");
      categoryEnum.put("timeseries");
      categoryProp.put("enum", categoryEnum);
      properties.put("metricCategory", categoryProp);

      // serverName property
      JSONObject serverProp = new JSONObject();
      serverProp.put("type", "string");
      serverProp.put("description", "Name of server to get metrics for (only used with 'server' category)");
      properties.put("serverName", serverProp);

      // metric property
      JSONObject metricProp = new JSONObject();
      metricProp.put("type", "string");
      metricProp.put("description", "Specific metric name to retrieve (e.g., 'responseTime', 'hitsPerSec', 'cpu', 'memory')");
      properties.put("metric", metricProp);

      // limit property
      JSONObject limitProp = new JSONObject();
      limitProp.put("type", "integer");
      // The default stated here matches the fallback of 20 that execute passes to optInt.
      limitProp.put("description", "Maximum number of time series samples to return (default: 20)");
      properties.put("limit", limitProp);

      schema.put("properties", properties);

      JSONArray required = new JSONArray();
      required.put("metricCategory");
      schema.put("required", required);

      return schema;
    } catch (JSONException e) {
      // JSONException is checked in this JSON library, so it is rethrown unchecked to fit the
      // interface signature.
      throw new RuntimeException("Failed to create input schema", e);
    }
  }

  @Override
  public JSONObject execute(JSONObject args) throws Exception {
    try {
      // A missing provider or a provider with nothing open both produce the same error object
      // instead of an exception.
      LoadtestResult testResult = resultProvider != null ? resultProvider.getActiveLoadTestResult() : null;
      if (testResult == null) {
        JSONObject error = new JSONObject();
        error.put("error", "No test result loaded");
        error.put("message", "Please open a load test result (.wpt file) before using this tool");
        return error;
      }

      // Although the schema requires metricCategory, an absent value falls back to the summary
      // category.
      String metricCategory = args.optString("metricCategory", "summary");
      // Passing null as the default makes an absent argument null, which the builders test for to
      // skip optional output.
      String serverName = args.optString("serverName", null);
      String metricName = args.optString("metric", null);
      // The limit caps the number of points any timeseries returns; it is forwarded unchanged to
      // each builder.
      int limit = args.optInt("limit", 20);

      JSONObject result = new JSONObject();
      result.put("testName", testResult.getName());
      result.put("category", metricCategory);

      try {
        // One analysis facade is built per call and shared by whichever category builder runs.
        LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(testResult);

        if ("summary".equals(metricCategory)) {
          result.put("metrics", getSummaryMetrics(testResult, analysis, metricName, limit));
        } else if ("server".equals(metricCategory)) {
          result.put("metrics", getServerMetrics(testResult, analysis, serverName, metricName, limit));
        } else if ("timeseries".equals(metricCategory)) {
          result.put("metrics", getTimeseriesMetrics(testResult, analysis, metricName, limit));
        } else {
          // An unrecognised category still returns normally, with the error and the valid category
          // names alongside testName and category.
          result.put("error", "Unknown metric category: " + metricCategory);
          result.put("availableCategories", new JSONArray().put("summary").put("server").put("timeseries"));
        }
      } catch (IndexOutOfBoundsException e) {
        JSONObject emptyMetrics = new JSONObject();
        emptyMetrics.put("note", "No metric samples available");
        emptyMetrics.put("sampleCount", 0);
        result.put("metrics", emptyMetrics);
      }

      return result;
    } catch (JSONException e) {
      // Converts the checked JSONException from building the reply into an unchecked one.
      throw new RuntimeException("Failed to create result JSON", e);
    }
  }

  /**
   * Get summary metrics from test.
   */
  private JSONObject getSummaryMetrics(LoadtestResult testResult, LoadtestAnalysisFacade analysis,
                                      String metricName, int limit) throws JSONException {
    // Builds counts, available metric names and aggregate response figures from the test summary
    // metric set, plus an optional series for one metric.
    JSONObject metrics = new JSONObject();

    MetricSetDefinition summaryDef = testResult.getDefinition().getTestSummaryDefinition();
    IMetricSet summarySet = testResult.getMetricSetMap().getSet(summaryDef.getSetId());

    if (summaryDef == null || summarySet == null) {
      metrics.put("error", "No test summary data available");
      return metrics;
    }

    // Add sample count
    metrics.put("sampleCount", summarySet.getNumberSamples());

    // Add available metrics
    JSONArray availableMetrics = new JSONArray();
    int numDefs = summaryDef.getNumberDefinitions();
    for (int i = 0; i < numDefs; i++) {
      MetricDefinition def = summaryDef.getDefinition(i);
      availableMetrics.put(def.getName());
    }
    metrics.put("availableMetrics", availableMetrics);

    // Calculate basic metrics
    JSONObject values = new JSONObject();
    // maxUsers comes straight from the analysis facade; totalHits and totalFailures arrive as
    // strings and are parsed, with 0 used when they are blank or not plain integers.
    values.put("maxUsers", analysis.getMaxUsersValue());
    values.put("totalHits", parseNumeric(analysis.getTotalHits(), 0));
    values.put("totalFailures", parseNumeric(analysis.getTotalFailures(), 0));

    // Try to get average metrics from the set
    int avgDurIndex = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR);
    int maxDurIndex = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.MAX_PAGE_DUR);
    int minDurIndex = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.MIN_PAGE_DUR);
    int hitsSecIndex = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.HITS_SEC);

    if (summarySet.getNumberSamples() > 0) {
      List<ISample> samples = summarySet.getSampleList();
      // minDur starts at Double.MAX_VALUE so the first positive value replaces it; maxDur starts
      // at 0, so only positive maxima are ever reported.
      double sumAvgDur = 0, maxDur = 0, minDur = Double.MAX_VALUE, sumHitsSec = 0;
      int validSamples = 0;

      for (ISample sample : samples) {
        if (avgDurIndex != -1) {
          double val = convertMetricToDouble(sample.getMetric(avgDurIndex));
          // Only positive averages are summed and counted, so samples with zero duration do not
          // pull the mean down; for values 0, 100 and 300 the average is 400 / 2 = 200.
          if (val > 0) {
            sumAvgDur += val;
            validSamples++;
          }
        }
        if (maxDurIndex != -1) {
          double val = convertMetricToDouble(sample.getMetric(maxDurIndex));
          if (val > maxDur) maxDur = val;
        }
        if (minDurIndex != -1) {
          double val = convertMetricToDouble(sample.getMetric(minDurIndex));
          // Non-positive minimum values are ignored, so zero-duration samples cannot become the
          // reported minimum.
          if (val > 0 && val < minDur) minDur = val;
        }
        if (hitsSecIndex != -1) {
          sumHitsSec += convertMetricToDouble(sample.getMetric(hitsSecIndex));
        }
      }

      if (validSamples > 0) {
        values.put("avgResponseTimeMs", sumAvgDur / validSamples);
      }
      if (maxDur > 0) {
        values.put("maxResponseTimeMs", maxDur);
      }
      if (minDur < Double.MAX_VALUE) {
        values.put("minResponseTimeMs", minDur);
      }
      if (hitsSecIndex != -1) {
        // Unlike the response time average, this divides by every sample including zeros;
        // per-second values 0, 10 and 20 give 30 / 3 = 10.
        values.put("avgHitsPerSec", sumHitsSec / samples.size());
      }
    }

    metrics.put("values", values);

    // Add specific metric timeseries if requested
    if (metricName != null) {
      // The series is taken from the same summary set and definition, so the requested name is
      // resolved against summary metrics only.
      JSONArray timeseries = getTimeseriesForMetric(testResult, summarySet, summaryDef, metricName, limit);
      metrics.put("timeseries", timeseries);
    }

    return metrics;
  }

  /**
   * Get server metrics (CPU, memory, etc.).
   */
  private JSONObject getServerMetrics(LoadtestResult testResult, LoadtestAnalysisFacade analysis,
                                     String serverName, String metricName, int limit) throws JSONException {
    // Lists monitored servers and, once one is chosen, its metric names, the values from its last
    // sample and an optional metric series.
    JSONObject metrics = new JSONObject();

    List<ServerAnalysisFacade> servers = analysis.getServers();

    if (servers == null || servers.isEmpty()) {
      metrics.put("error", "No server monitoring data available");
      metrics.put("message", "No servers were monitored during this test");
      return metrics;
    }

    // List available servers
    JSONArray serverList = new JSONArray();
    for (ServerAnalysisFacade server : servers) {
      serverList.put(server.getName());
    }
    metrics.put("availableServers", serverList);

    // If no specific server requested, return a message along with the available servers
    if (serverName == null || serverName.isEmpty()) {
      metrics.put("message", "Specify 'serverName' to get detailed metrics for a server");
      return metrics;
    }

    // Find the requested server
    ServerAnalysisFacade targetServer = null;
    for (ServerAnalysisFacade server : servers) {
      // Matching accepts an exact name or any server name containing the argument, and the first
      // server in list order wins; for example "web" selects "web-01" if it appears before
      // "web-02".
      if (server.getName().equals(serverName) || server.getName().contains(serverName)) {
        targetServer = server;
        break;
      }
    }

    if (targetServer == null) {
      metrics.put("error", "Server not found: " + serverName);
      return metrics;
    }

    metrics.put("serverName", targetServer.getName());

    IMetricSet metricSet = targetServer.getMetricSet();
    MetricSetDefinition setDef = targetServer.getSetDefinition();

    if (metricSet == null || setDef == null) {
      metrics.put("error", "No metrics available for server: " + serverName);
      return metrics;
    }

    metrics.put("sampleCount", metricSet.getNumberSamples());

    // Add available metrics
    JSONArray availableMetrics = new JSONArray();
    int numDefs = setDef.getNumberDefinitions();
    for (int i = 0; i < numDefs; i++) {
      MetricDefinition def = setDef.getDefinition(i);
      availableMetrics.put(def.getName());
    }
    metrics.put("availableMetrics", availableMetrics);

    // Get latest sample values
    if (metricSet.getNumberSamples() > 0) {
      // Only the last sample is read, giving the most recent value of each metric.
      ISample lastSample = metricSet.getSample(metricSet.getNumberSamples() - 1);
      JSONObject latestValues = new JSONObject();

      for (int i = 0; i < numDefs; i++) {
        MetricDefinition def = setDef.getDefinition(i);
        String name = def.getName();
        // Values are read by definition position i, which relies on sample metric order matching
        // the definition order.
        Object value = lastSample.getMetric(i);

        if (value != null) {
          if (value instanceof Number) {
            // Keys are normalised names, so two definitions that normalise to the same key leave
            // only the later value, because put replaces an existing key.
            latestValues.put(convertMetricNameToKey(name), ((Number) value).doubleValue());
          } else {
            latestValues.put(convertMetricNameToKey(name), value.toString());
          }
        }
      }
      metrics.put("latestValues", latestValues);
    }

    // Add specific metric timeseries if requested
    if (metricName != null) {
      // Name resolution here runs against the server's own definition, so keywords such as cpu or
      // memory find server metrics.
      JSONArray timeseries = getTimeseriesForMetric(testResult, metricSet, setDef, metricName, limit);
      metrics.put("timeseries", timeseries);
    }

    return metrics;
  }

  /**
   * Get timeseries metrics.
   */
  private JSONObject getTimeseriesMetrics(LoadtestResult testResult, LoadtestAnalysisFacade analysis,
                                         String metricName, int limit) throws JSONException {
    JSONObject metrics = new JSONObject();

    // Reads the same summary set as the summary category but returns only metric names, the sample
    // total and one series.
    MetricSetDefinition summaryDef = testResult.getDefinition().getTestSummaryDefinition();
    IMetricSet summarySet = testResult.getMetricSetMap().getSet(summaryDef.getSetId());

    if (summaryDef == null || summarySet == null) {
      metrics.put("error", "No time series data available");
      return metrics;
    }

    // Add available metrics
    JSONArray availableMetrics = new JSONArray();
    int numDefs = summaryDef.getNumberDefinitions();
    for (int i = 0; i < numDefs; i++) {
      MetricDefinition def = summaryDef.getDefinition(i);
      availableMetrics.put(def.getName());
    }
    metrics.put("availableMetrics", availableMetrics);
    metrics.put("totalSamples", summarySet.getNumberSamples());

    // Default to response time if no metric specified
    String targetMetric = metricName != null ? metricName : "responseTime";
    JSONArray timeseries = getTimeseriesForMetric(testResult, summarySet, summaryDef, targetMetric, limit);
    metrics.put("metric", targetMetric);
    metrics.put("timeseries", timeseries);

    return metrics;
  }

  /**
   * Get timeseries data for a specific metric, sampled down to at most {@code limit} points.
   */
  private JSONArray getTimeseriesForMetric(LoadtestResult testResult, IMetricSet metricSet,
                                           MetricSetDefinition setDef, String metricName, int limit) throws JSONException {
    JSONArray timeseries = new JSONArray();

    // An unresolvable name yields an empty array rather than an error, so callers see an empty
    // timeseries.
    int metricIndex = getMetricIndexForName(setDef, metricName);
    if (metricIndex == -1) {
      return timeseries;
    }

    // Find elapsed time and users metrics
    int elapsedIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
    int usersIndex = setDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);

    // Samples are taken every step positions and the loop stops once limit points are collected;
    // with 100 samples and limit 20, step is 5 and indices 0, 5, ..., 95 give 20 points.
    int numSamples = metricSet.getNumberSamples();
    int step = 1;
    if (numSamples > limit) {
      // Integer division can leave step too small to spread over the whole set; with 45 samples
      // and limit 20, step is 2 and the length check stops the loop after index 38.
      step = numSamples / limit;
    }

    long testStartTime = testResult.getStartTime();

    for (int i = 0; i < numSamples && timeseries.length() < limit; i += step) {
      ISample sample = metricSet.getSample(i);
      JSONObject point = new JSONObject();

      if (elapsedIndex != -1) {
        // Elapsed time since test start, in milliseconds
        Object elapsedObj = sample.getMetric(elapsedIndex);
        // Elapsed values that are not numbers count as 0, which makes the timestamp equal to the
        // test start time.
        long elapsedMs = (elapsedObj instanceof Long) ? (Long) elapsedObj :
                         (elapsedObj instanceof Number) ? ((Number) elapsedObj).longValue() : 0;
        // Include both absolute timestamp and relative elapsed time
        point.put("timestamp", testStartTime + elapsedMs);
        point.put("elapsedMs", elapsedMs);
      }
      if (usersIndex != -1) {
        Object usersObj = sample.getMetric(usersIndex);
        // A non-numeric user count becomes 0, and fractional counts are truncated by intValue.
        int users = (usersObj instanceof Integer) ? (Integer) usersObj :
                   (usersObj instanceof Number) ? ((Number) usersObj).intValue() : 0;
        point.put("users", users);
      }

      Object valueObj = sample.getMetric(metricIndex);
      // A missing or unsupported value type becomes 0.0, so it is indistinguishable from a real
      // zero in the series.
      double value = convertMetricToDouble(valueObj);
      point.put("value", value);

      timeseries.put(point);
    }

    return timeseries;
  }

  /**
   * Get metric index by name.
   */
  private int getMetricIndexForName(MetricSetDefinition setDef, String metricName) {
    // Keyword checks run in a fixed order and the first match wins; "responseTime" contains "time"
    // but maps to the average page duration because that branch is tested before the elapsed one,
    // and "errorRate" maps to the page failure rate.
    PredefinedMetricDefinition metricDef = null;

    String lowerName = metricName.toLowerCase();
    if (lowerName.contains("responsetime") || lowerName.contains("duration") || lowerName.contains("avgdur")) {
      metricDef = PredefinedMetricDefinition.AVG_PAGE_DUR;
    } else if (lowerName.contains("hitspersec") || lowerName.contains("hitssec")) {
      metricDef = PredefinedMetricDefinition.HITS_SEC;
    } else if (lowerName.contains("pagespersec")) {
      metricDef = PredefinedMetricDefinition.PAGES_PER_SEC;
    } else if (lowerName.contains("bandwidth") || lowerName.contains("network")) {
      metricDef = PredefinedMetricDefinition.BANDWIDTH_OUT;
    } else if (lowerName.contains("error") || lowerName.contains("failure")) {
      metricDef = PredefinedMetricDefinition.PAGE_FAILURE_RATE;
    } else if (lowerName.contains("cpu")) {
      metricDef = PredefinedMetricDefinition.CPU_PCT;
    } else if (lowerName.contains("memory")) {
      metricDef = PredefinedMetricDefinition.MEMORY_PCT;
    } else if (lowerName.contains("users")) {
      metricDef = PredefinedMetricDefinition.TOTAL_USERS;
    } else if (lowerName.contains("elapsed") || lowerName.contains("time")) {
      metricDef = PredefinedMetricDefinition.ELAPSED_TIME;
    }

    // Once a keyword matched, its lookup result is returned as is, even when the set lacks that
    // definition, and the name search below is not tried.
    if (metricDef != null) {
      return setDef.findDefinitionIndex(metricDef);
    }

    // Fallback: search by name
    int numDefs = setDef.getNumberDefinitions();
    // Fallback returns the first definition whose lowercased name contains the lowercased
    // argument, so a short argument may match an unintended earlier definition.
    for (int i = 0; i < numDefs; i++) {
      MetricDefinition def = setDef.getDefinition(i);
      if (def.getName().toLowerCase().contains(lowerName)) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Convert metric name to standardized key format.
   */
  private String convertMetricNameToKey(String metricName) {
    // A null name still yields a usable JSON key.
    if (metricName == null) {
      return "unknown";
    }

    // Handle special cases with units
    switch (metricName) {
      case "CPU %":
        return "cpu";
      case "OS Memory %":
        return "memory";
      case "Bandwidth In":
        return "bandwidthIn";
      case "Bandwidth Out":
        return "bandwidthOut";
    }

    // Remove % signs and units
    String cleaned = metricName.replace("%", "").replace("/sec", "").trim();

    // Split on spaces and camelCase it
    String[] words = cleaned.split("\\s+");
    StringBuilder result = new StringBuilder();

    for (int i = 0; i < words.length; i++) {
      String word = words[i].trim();
      if (word.isEmpty()) continue;

      // The first word is fully lowercased and each later word gets an uppercase first letter with
      // the rest lowercased, producing camelCase.
      if (i == 0) {
        result.append(word.toLowerCase());
      } else {
        // First letter uppercase, rest lowercase
        result.append(word.substring(0, 1).toUpperCase());
        if (word.length() > 1) {
          result.append(word.substring(1).toLowerCase());
        }
      }
    }

    return result.toString();
  }

  /**
   * Convert metric value to double safely.
   */
  private double convertMetricToDouble(Object value) {
    // Only Double, Float, Long and Integer are converted; null, other Number subclasses and
    // non-numeric objects all give 0.0.
    if (value == null) {
      return 0.0;
    }
    if (value instanceof Double) {
      return (Double) value;
    }
    if (value instanceof Float) {
      return ((Float) value).doubleValue();
    }
    if (value instanceof Long) {
      return ((Long) value).doubleValue();
    }
    if (value instanceof Integer) {
      return ((Integer) value).doubleValue();
    }
    return 0.0;
  }

  /**
   * Parse a numeric string (potentially with commas) to long, or return fallback if parsing fails.
   *
   * @param value the string value to parse (may contain commas)
   * @param fallback the fallback value if parsing fails
   * @return the parsed long value or fallback
   */
  private long parseNumeric(String value, long fallback) {
    // Returns the fallback for null, blank input, or anything Long.parseLong rejects after commas
    // are removed; "1,234" parses to 1234 while "12.5" returns the fallback.
    if (value == null || value.trim().isEmpty()) {
      return fallback;
    }
    try {
      String cleaned = value.replace(",", "").trim();
      return Long.parseLong(cleaned);
    } catch (NumberFormatException e) {
      return fallback;
    }
  }
}
