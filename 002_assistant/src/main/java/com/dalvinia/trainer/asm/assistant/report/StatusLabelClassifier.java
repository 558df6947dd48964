package com.dalvinia.trainer.asm.assistant.report;

/**
 * Classifies a point-in-time segment of a load test into one of four status
 * labels: OK, WARNING, SLOW, or CRITICAL.
 *
 * Segments are compared against a baseline: numeric thresholds are applied
 * to a derived degradation ratio and to the error rate, and the more severe
 * of the two results is returned.
 *
 * The default bands:
 * <pre>
 *   degradationRatio   error%   label
 *     &lt;= 1.25          &lt;= 0.5  OK
 *     1.25 - 2.00       &lt;= 1   WARNING
 *     2.00 - 5.00       &lt;= 5   SLOW
 *     &gt;  5.00            any    CRITICAL
 *     any               any    CRITICAL  (overload_zone override)
 * </pre>
 *
 * Threshold values are configurable via the {@link Bands} constructor;
 * {@link Bands#defaults()} supplies the values above.
 */
public class StatusLabelClassifier {

    /**
     * Output label, declared in increasing severity order.
     */
    public enum Label {
        /**
         * The severity numbers drive max(), so they must keep increasing in this order.
         */
        OK(0),
        WARNING(1),
        SLOW(2),
        CRITICAL(3);

        final int severity;
        Label(int severity) { this.severity = severity; }
    }

    /**
     * Threshold bands for the classifier.
     * <p>
     * Each band is expressed as the inclusive upper bound for that label.
     * Anything greater than the last band's bound is CRITICAL.
     */
    public static final class Bands {
        /**
         * Bounds are assumed to ascend within each set; the constructor does not check this. If
         * they do not ascend, a later band can never be returned.
         */
        public final double okDegradationUpperInclusive;
        public final double warningDegradationUpperInclusive;
        public final double slowDegradationUpperInclusive;

        public final double okErrorRateUpperInclusive;
        public final double warningErrorRateUpperInclusive;
        public final double slowErrorRateUpperInclusive;

        public Bands(double okDegradation, double warningDegradation, double slowDegradation,
                     double okError, double warningError, double slowError) {
            this.okDegradationUpperInclusive = okDegradation;
            this.warningDegradationUpperInclusive = warningDegradation;
            this.slowDegradationUpperInclusive = slowDegradation;
            this.okErrorRateUpperInclusive = okError;
            this.warningErrorRateUpperInclusive = warningError;
            this.slowErrorRateUpperInclusive = slowError;
        }

        public static Bands defaults() {
            return new Bands(
                    1.25,  // OK as long as degradation <= 1.25x
                    2.00,  // up to 2x is WARNING
                    5.00,  // up to 5x is SLOW
                    0.5,   // OK only with error rate <= 0.5%
                    1.0,   // up to 1% is at most WARNING
                    5.0);  // up to 5% is at most SLOW
        }
    }

    private final Bands bands;

    /**
     * bands must be non-null. This is not checked here, so a null fails on the first classify
     * call.
     */
    public StatusLabelClassifier(Bands bands) {
        this.bands = bands;
    }

    /**
     * Classify a single segment.
     *
     * @param degradationRatio  the segment's response time as a multiple of the baseline's.
     *                          {@link Double#NaN} or Infinity ("no baseline available")
     *                          is classified as {@link Label#CRITICAL}.
     * @param errorRatePercent  error rate in percent units (e.g. 5.0 for "5%").
     * @param inOverloadZone    if true, the segment gets CRITICAL unconditionally.
     * @return the most-severe label satisfying the degradation ratio, error rate, and overload-zone
     *         overrides.
     */
    public Label classify(double degradationRatio, double errorRatePercent, boolean inOverloadZone) {
        // The overload override is checked first, so it wins even when the ratio is NaN.
        if (inOverloadZone) {
            return Label.CRITICAL;
        }
        // Only the ratio is checked for NaN. A NaN error rate fails every <= test in
        // classifyErrorRate and also ends up CRITICAL.
        if (Double.isNaN(degradationRatio) || Double.isInfinite(degradationRatio)) {
            return Label.CRITICAL;
        }

        // Each input is classified independently. For example, ratio 1.1 (OK) with 3% errors
        // (SLOW) returns SLOW.
        Label fromDegradation = classifyDegradation(degradationRatio);
        Label fromErrorRate = classifyErrorRate(errorRatePercent);

        return max(fromDegradation, fromErrorRate);
    }

    private Label classifyDegradation(double ratio) {
        // Bounds are inclusive: with the defaults, 1.25 is OK, 5.0 is SLOW and 5.01 is CRITICAL.
        if (ratio <= bands.okDegradationUpperInclusive) return Label.OK;
        if (ratio <= bands.warningDegradationUpperInclusive) return Label.WARNING;
        if (ratio <= bands.slowDegradationUpperInclusive) return Label.SLOW;
        return Label.CRITICAL;
    }

    private Label classifyErrorRate(double errorPct) {
        // The rate is in percent: a fraction such as 0.02 would be read as 0.02%, which is OK.
        // Negative values are also OK.
        if (errorPct <= bands.okErrorRateUpperInclusive) return Label.OK;
        if (errorPct <= bands.warningErrorRateUpperInclusive) return Label.WARNING;
        if (errorPct <= bands.slowErrorRateUpperInclusive) return Label.SLOW;
        return Label.CRITICAL;
    }

    private static Label max(Label a, Label b) {
        // On equal severity both labels are the same, so returning a is correct.
        return a.severity >= b.severity ? a : b;
    }
}
