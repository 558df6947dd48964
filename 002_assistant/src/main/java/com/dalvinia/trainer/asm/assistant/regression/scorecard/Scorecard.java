/*
 * Holds one run's results for JSON output: the run instance, the per-attempt execution records,
 * the aggregates, the exit code and the diagnostics. Instances come only from Builder. The builder
 * keeps entries in the order they are added and rejects null entries as they arrive. Its build
 * method checks that the run instance and exit code were set. The constructor then copies each
 * builder list into an unmodifiable list, so a builder can keep growing or build again without
 * changing scorecards already built.
 */
package com.dalvinia.trainer.asm.assistant.regression.scorecard;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Per-invocation scorecard. Immutable root object emitted as the top-level JSON document. Schema
 * version is constant {@link #CURRENT_SCHEMA_VERSION} = 1.
 */
public final class Scorecard {

  /** Current scorecard schema version. */
  public static final int CURRENT_SCHEMA_VERSION = 1;

  private final int                          schemaVersion;
  private final RunInstance                  runInstance;
  private final List<ExecutionRecord>        executionRecords;
  private final List<AggregateRecord>        aggregates;
  private final int                          exitCode;
  private final List<Diagnostic>             diagnostics;

  private Scorecard(Builder b) {
    // Taken from the constant rather than the builder, so every scorecard reports version 1.
    this.schemaVersion = CURRENT_SCHEMA_VERSION;
    this.runInstance = b.runInstance;
    // Copying before wrapping means records added to the builder after build do not show up in
    // this scorecard.
    this.executionRecords = Collections.unmodifiableList(new ArrayList<ExecutionRecord>(b.executionRecords));
    this.aggregates = Collections.unmodifiableList(new ArrayList<AggregateRecord>(b.aggregates));
    this.exitCode = b.exitCode;
    this.diagnostics = Collections.unmodifiableList(new ArrayList<Diagnostic>(b.diagnostics));
  }

  public int                   getSchemaVersion() { return schemaVersion; }
  public RunInstance           getRunInstance() { return runInstance; }
  public List<ExecutionRecord> getExecutionRecords() { return executionRecords; }
  public List<AggregateRecord> getAggregates() { return aggregates; }
  public int                   getExitCode() { return exitCode; }
  public List<Diagnostic>      getDiagnostics() { return diagnostics; }

  public static final class Builder {
    private RunInstance                  runInstance;
    private final List<ExecutionRecord>  executionRecords = new ArrayList<ExecutionRecord>();
    private final List<AggregateRecord>  aggregates = new ArrayList<AggregateRecord>();
    /**
     * Boxed so that build can tell an unset exit code from an explicit 0, which it accepts.
     */
    private Integer                      exitCode;
    private final List<Diagnostic>       diagnostics = new ArrayList<Diagnostic>();

    /**
     * Null is accepted here; a missing run instance is reported only when build runs.
     */
    public Builder runInstance(RunInstance v) { this.runInstance = v; return this; }

    public Builder addExecutionRecord(ExecutionRecord r) {
      if (r == null) {
        throw new IllegalArgumentException("record required");
      }
      this.executionRecords.add(r);
      return this;
    }

    /**
     * Each element goes through addExecutionRecord, so a null element throws after the elements
     * before it have already been kept. addAggregates behaves the same way.
     */
    public Builder addExecutionRecords(List<ExecutionRecord> rs) {
      for (ExecutionRecord r : rs) { addExecutionRecord(r); }
      return this;
    }

    public Builder addAggregate(AggregateRecord a) {
      if (a == null) {
        throw new IllegalArgumentException("aggregate required");
      }
      this.aggregates.add(a);
      return this;
    }

    public Builder addAggregates(List<AggregateRecord> as) {
      for (AggregateRecord a : as) { addAggregate(a); }
      return this;
    }

    public Builder exitCode(int v) { this.exitCode = v; return this; }

    public Builder addDiagnostic(Diagnostic d) {
      if (d == null) {
        throw new IllegalArgumentException("diagnostic required");
      }
      this.diagnostics.add(d);
      return this;
    }

    public Scorecard build() {
      if (runInstance == null) {
        throw new IllegalStateException("runInstance required");
      }
      if (exitCode == null) {
        throw new IllegalStateException("exitCode required");
      }
      return new Scorecard(this);
    }
  }
}
