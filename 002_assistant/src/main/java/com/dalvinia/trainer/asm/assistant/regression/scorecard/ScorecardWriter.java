/*
 * Turns a Scorecard into a pretty-printed UTF-8 JSON file. Callers use write with an explicit
 * directory, or writeWithSystemPropertyDefault, which resolves a directory and delegates to write.
 * write checks or creates the directory, derives a file name from the current UTC time and the
 * run-instance id, and writes the output of toJson. toJson builds the root object through private
 * builders, one per nested record kind; these keep list order and leave out optional fields that
 * are null or empty. Free-text values such as messages, summaries and error texts go through the
 * CredentialRedactor, while ids, codes and enum names are written unchanged.
 */
package com.dalvinia.trainer.asm.assistant.regression.scorecard;

import com.dalvinia.trainer.asm.assistant.regression.engine.ComparisonVerdict;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes {@link Scorecard} to JSON and writes a file to an output directory.
 *
 * <p>{@link #writeWithSystemPropertyDefault(Scorecard)} resolves the output directory from the
 * {@code wpi.ai-regression.scorecard.path} Java system property, falling back to
 * {@code ai-regression-scorecards} relative to the working directory. {@link #write(Scorecard, File)}
 * writes to the supplied directory.</p>
 *
 * <p>Free-text JSON strings pass through {@link CredentialRedactor} before being emitted.</p>
 */
public final class ScorecardWriter {

  /** System-property override for the output directory. */
  public static final String OUTPUT_PATH_PROPERTY = "wpi.ai-regression.scorecard.path";

  /** Default output directory name when the system property is not set. */
  public static final String DEFAULT_OUTPUT_DIR = "ai-regression-scorecards";

  /**
   * SimpleDateFormat keeps mutable state, so each thread gets its own instance. Locale.US keeps
   * the digits ASCII, and the UTC zone makes the literal Z suffix accurate.
   */
  private static final ThreadLocal<SimpleDateFormat> FILENAME_TS = new ThreadLocal<SimpleDateFormat>() {
    @Override
    protected SimpleDateFormat initialValue() {
      SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
      f.setTimeZone(TimeZone.getTimeZone("UTC"));
      return f;
    }
  };

  private final CredentialRedactor redactor;

  public ScorecardWriter() {
    this(new CredentialRedactor());
  }

  public ScorecardWriter(CredentialRedactor redactor) {
    if (redactor == null) {
      throw new IllegalArgumentException("redactor required");
    }
    this.redactor = redactor;
  }

  /**
   * Write the scorecard to a file under the directory named by the system property, or the default
   * directory when the property is unset or empty. Returns the written file.
   */
  public File writeWithSystemPropertyDefault(Scorecard scorecard) throws IOException {
    String configured = System.getProperty(OUTPUT_PATH_PROPERTY);
    // A relative configured path resolves against the working directory, just as the default does.
    File dir = (configured != null && !configured.isEmpty())
        ? new File(configured)
        : new File(DEFAULT_OUTPUT_DIR);
    return write(scorecard, dir);
  }

  public File write(Scorecard scorecard, File outputDir) throws IOException {
    if (scorecard == null) {
      throw new IllegalArgumentException("scorecard required");
    }
    if (outputDir == null) {
      throw new IllegalArgumentException("outputDir required");
    }
    // The directory checks run before the stream opens, so a bad path fails without creating a
    // file. A path that exists as a regular file passes this check and is rejected by the
    // isDirectory test below.
    if (!outputDir.exists() && !outputDir.mkdirs()) {
      throw new IOException("could not create output directory: " + outputDir);
    }
    if (!outputDir.isDirectory()) {
      throw new IOException("output path is not a directory: " + outputDir);
    }
    // FileOutputStream truncates an existing file. Two writes in the same second for ids that
    // share their first eight characters therefore leave only the later content.
    File out = new File(outputDir, filenameFor(scorecard));
    try (Writer w = new OutputStreamWriter(new FileOutputStream(out), StandardCharsets.UTF_8)) {
      // toJson already turns its own JSONException into an IllegalStateException, which write does
      // not catch, so this catch only covers toString(2). When it fires, the file has already been
      // created and is left in place.
      try {
        JSONObject root = toJson(scorecard);
        String json = root.toString(2); // pretty-print for human-readability.
        w.write(json);
      } catch (JSONException e) {
        throw new IOException("failed to serialize scorecard", e);
      }
      // Written after the JSON so the file ends with a newline; it is skipped when serialization
      // throws.
      w.write('\n');
    }
    return out;
  }

  /** Serialize the scorecard to a {@link JSONObject}. */
  public JSONObject toJson(Scorecard scorecard) {
    // Each top-level array follows the order of the matching scorecard list, which is the order
    // entries were added to the builder.
    try {
      JSONObject root = new JSONObject();
      root.put("schema_version", scorecard.getSchemaVersion());
      root.put("run_instance", runInstanceJson(scorecard.getRunInstance()));
      JSONArray records = new JSONArray();
      for (ExecutionRecord r : scorecard.getExecutionRecords()) {
        records.put(executionRecordJson(r));
      }
      root.put("execution_records", records);
      JSONArray aggs = new JSONArray();
      for (AggregateRecord a : scorecard.getAggregates()) {
        aggs.put(aggregateJson(a));
      }
      root.put("aggregates", aggs);
      root.put("exit_code", scorecard.getExitCode());
      JSONArray diags = new JSONArray();
      for (Diagnostic d : scorecard.getDiagnostics()) {
        diags.put(diagnosticJson(d));
      }
      root.put("diagnostics", diags);
      return root;
    } catch (JSONException e) {
      throw new IllegalStateException("scorecard JSON build failed", e);
    }
  }

  private static String filenameFor(Scorecard scorecard) {
    String ts = FILENAME_TS.get().format(new Date());
    // The run-instance id must have at least eight characters, or substring throws
    // StringIndexOutOfBoundsException. For example, an id starting abcd1234 gives
    // scorecard_<write-time UTC stamp>_abcd1234.json. The stamp is taken when the file is written,
    // not from the run instance's scorecard timestamp.
    String uuidPrefix = scorecard.getRunInstance().getRunInstanceId().substring(0, 8);
    return "scorecard_" + ts + "_" + uuidPrefix + ".json";
  }

  // ------------------------------------------------------------------------------------
  // Sub-object builders.
  // ------------------------------------------------------------------------------------

  private JSONObject runInstanceJson(RunInstance ri) throws JSONException {
    JSONObject o = new JSONObject();
    o.put("run_instance_id", ri.getRunInstanceId());
    o.put("scorecard_timestamp", ri.getScorecardTimestamp());
    o.put("attempts_per_case", ri.getAttemptsPerCase());
    // corpus_filters is left out entirely when the list is empty, rather than written as an empty
    // array; the list itself must be non-null.
    if (!ri.getCorpusFilters().isEmpty()) {
      JSONArray cf = new JSONArray();
      for (String f : ri.getCorpusFilters()) { cf.put(f); }
      o.put("corpus_filters", cf);
    }
    return o;
  }

  private JSONObject executionRecordJson(ExecutionRecord r) throws JSONException {
    JSONObject o = new JSONObject();
    o.put("case_id", r.getCaseId());
    o.put("provider_id", r.getProviderId());
    o.put("model_id", r.getModelId());
    o.put("attempt_index", r.getAttemptIndex());
    // Mode is written through wireName, while outcome and the other enum values use name(), so
    // their spellings follow different rules.
    o.put("mode", r.getMode().wireName());
    o.put("outcome", r.getOutcome().name());
    o.put("started_at", r.getStartedAt());
    o.put("completed_at", r.getCompletedAt());
    o.put("elapsed_wall_clock_ms", r.getElapsedWallClockMs());
    o.put("turn_count", r.getTurnCount());
    o.put("debug_loop_iteration_count", r.getDebugLoopIterationCount());
    o.put("debug_rounds_used", r.getDebugRoundsUsed());
    JSONObject tools = new JSONObject();
    // Each count is unboxed with intValue, so a null count in the map throws NullPointerException.
    for (Map.Entry<String, Integer> e : r.getToolInvocations().entrySet()) {
      tools.put(e.getKey(), e.getValue().intValue());
    }
    o.put("tool_invocations", tools);
    o.put("tokens_in", r.getTokensIn());
    o.put("tokens_out", r.getTokensOut());
    o.put("stage_outcome_map", stageOutcomeMapJson(r.getStageOutcomeMap()));
    // The three optional sub-objects are omitted when null, so readers must treat their keys as
    // possibly absent.
    if (r.getComparisonVerdict() != null) {
      o.put("comparison_verdict", comparisonVerdictJson(r.getComparisonVerdict()));
    }
    if (r.getReplayOutcome() != null) {
      o.put("replay_outcome", replayOutcomeJson(r.getReplayOutcome()));
    }
    if (r.getFailureSummary() != null) {
      o.put("failure_summary", failureSummaryJson(r.getFailureSummary()));
    }
    return o;
  }

  private JSONObject stageOutcomeMapJson(StageOutcomeMap map) throws JSONException {
    JSONObject o = new JSONObject();
    // Every stage is written, keyed by its wire name, because the map starts with all stages set
    // to NOT_REACHED. For example, DEBUG_LOOP interrupted by TIMEOUT becomes debug_loop: {status:
    // interrupted, termination_reason: TIMEOUT}.
    for (StageOutcomeMap.Stage s : StageOutcomeMap.Stage.values()) {
      StageOutcomeMap.StageStatus ss = map.get(s);
      JSONObject one = new JSONObject();
      one.put("status", ss.getStatus().wireName());
      // The reason is read only for INTERRUPTED, the one status whose StageStatus factories
      // require a non-null reason.
      if (ss.getStatus() == StageOutcomeMap.Status.INTERRUPTED) {
        one.put("termination_reason", ss.getTerminationReason().name());
      }
      o.put(s.wireName(), one);
    }
    return o;
  }

  private JSONObject comparisonVerdictJson(ComparisonVerdict cv) throws JSONException {
    JSONObject o = new JSONObject();
    o.put("verdict", cv.getVerdict().name());
    o.put("engine_id", cv.getEngineId());
    o.put("engine_version", cv.getEngineVersion());
    ComparisonVerdict.DivergenceSummary ds = cv.getDivergenceSummary();
    // Engine id and version are written unredacted. Only the offending element id and the summary
    // pass through the redactor, and the element id is omitted when null.
    if (ds != null) {
      JSONObject divergence = new JSONObject();
      divergence.put("equivalence_class", ds.getEquivalenceClass().wireName());
      if (ds.getOffendingElementId() != null) {
        divergence.put("offending_element_id", redactor.redact(ds.getOffendingElementId()));
      }
      divergence.put("summary", redactor.redact(ds.getSummary()));
      o.put("divergence_summary", divergence);
    }
    return o;
  }

  private JSONObject replayOutcomeJson(ReplayOutcome ro) throws JSONException {
    JSONObject o = new JSONObject();
    o.put("outcome", ro.getOutcome().name());
    // replay_errors appears when the count is positive or any first error is recorded; a zero
    // count with an empty list omits it. The baseline block below follows the same rule.
    if (ro.getReplayErrorCount() > 0 || !ro.getFirstErrors().isEmpty()) {
      JSONObject errs = new JSONObject();
      errs.put("count", ro.getReplayErrorCount());
      JSONArray firsts = new JSONArray();
      for (String e : ro.getFirstErrors()) {
        firsts.put(redactor.redact(e));
      }
      errs.put("first_errors", firsts);
      o.put("replay_errors", errs);
    }
    // The baseline object is always written, so every replay outcome must carry a non-null
    // baseline.
    BaselineOutcome b = ro.getBaseline();
    JSONObject bj = new JSONObject();
    bj.put("outcome", b.getOutcome().name());
    bj.put("reused_from_prior_attempt", b.isReusedFromPriorAttempt());
    if (b.getReplayErrorCount() > 0 || !b.getFirstErrors().isEmpty()) {
      JSONObject errs = new JSONObject();
      errs.put("count", b.getReplayErrorCount());
      JSONArray firsts = new JSONArray();
      for (String e : b.getFirstErrors()) {
        firsts.put(redactor.redact(e));
      }
      errs.put("first_errors", firsts);
      bj.put("replay_errors", errs);
    }
    o.put("baseline", bj);
    return o;
  }

  private JSONObject failureSummaryJson(FailureSummary fs) throws JSONException {
    JSONObject o = new JSONObject();
    // Both fields are optional, so a summary with neither still yields an empty object under
    // failure_summary.
    if (fs.getLastToolInvocation() != null) {
      o.put("last_tool_invocation", redactor.redact(fs.getLastToolInvocation()));
    }
    if (fs.getLastErrorText() != null) {
      o.put("last_error_text", redactor.redact(fs.getLastErrorText()));
    }
    return o;
  }

  /**
   * Aggregates hold only ids, counts and enum values, so nothing here goes through the redactor.
   */
  private JSONObject aggregateJson(AggregateRecord a) throws JSONException {
    JSONObject o = new JSONObject();
    o.put("case_id", a.getCaseId());
    o.put("provider_id", a.getProviderId());
    o.put("mode", a.getMode().wireName());
    o.put("aggregate_outcome", a.getAggregateOutcome().name());
    o.put("attempts_in_aggregate", a.getAttemptsInAggregate());
    return o;
  }

  private JSONObject diagnosticJson(Diagnostic d) throws JSONException {
    JSONObject o = new JSONObject();
    o.put("severity", d.getSeverity().wireName());
    o.put("code", d.getCode());
    // Only the message is redacted; the code and the offending ids are written as given, and each
    // id is omitted when null.
    o.put("message", redactor.redact(d.getMessage()));
    if (d.getOffendingCaseId() != null) {
      o.put("offending_case_id", d.getOffendingCaseId());
    }
    if (d.getOffendingProviderId() != null) {
      o.put("offending_provider_id", d.getOffendingProviderId());
    }
    return o;
  }
}
