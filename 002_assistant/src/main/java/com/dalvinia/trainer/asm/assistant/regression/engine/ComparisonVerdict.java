package com.dalvinia.trainer.asm.assistant.regression.engine;

/**
 * Verdict of a {@link ComparisonEngine}: PASS, or FAIL with a {@link DivergenceSummary} naming
 * the equivalence class that diverged, the offending element if known, and a summary.
 */
public final class ComparisonVerdict {

    public enum Verdict {
        PASS,
        FAIL
    }

    /** The kind of configuration item two test cases were compared on. */
    public enum EquivalenceClass {
        STRUCTURAL("structural"),
        REGEX("regex"),
        DETECTION_RULE("detection_rule"),
        CORRELATION_EXTRACTOR("correlation_extractor");

        private final String wireName;
        EquivalenceClass(String wireName) { this.wireName = wireName; }
        public String wireName() { return wireName; }
    }

    /** Where and how the AI's configuration diverged from the known-good one. */
    public static final class DivergenceSummary {
        private final EquivalenceClass equivalenceClass;
        private final String offendingElementId;
        private final String summary;

        public DivergenceSummary(EquivalenceClass equivalenceClass, String offendingElementId, String summary) {
            if (equivalenceClass == null) throw new IllegalArgumentException("equivalenceClass required");
            this.equivalenceClass = equivalenceClass;
            this.offendingElementId = offendingElementId;
            this.summary = summary;
        }

        public EquivalenceClass getEquivalenceClass() { return equivalenceClass; }
        public String getOffendingElementId()         { return offendingElementId; }
        public String getSummary()                    { return summary; }
    }

    private final Verdict verdict;
    private final String engineId;
    private final String engineVersion;
    private final DivergenceSummary divergenceSummary;

    private ComparisonVerdict(Verdict verdict, String engineId, String engineVersion,
                              DivergenceSummary divergenceSummary) {
        this.verdict = verdict;
        this.engineId = engineId;
        this.engineVersion = engineVersion;
        this.divergenceSummary = divergenceSummary;
    }

    public static ComparisonVerdict pass(String engineId, String engineVersion) {
        return new ComparisonVerdict(Verdict.PASS, engineId, engineVersion, null);
    }

    public static ComparisonVerdict fail(String engineId, String engineVersion, DivergenceSummary divergence) {
        if (divergence == null) throw new IllegalArgumentException("divergence summary required for FAIL");
        return new ComparisonVerdict(Verdict.FAIL, engineId, engineVersion, divergence);
    }

    public Verdict getVerdict()                     { return verdict; }
    public String getEngineId()                     { return engineId; }
    public String getEngineVersion()                { return engineVersion; }
    public DivergenceSummary getDivergenceSummary() { return divergenceSummary; }
}
