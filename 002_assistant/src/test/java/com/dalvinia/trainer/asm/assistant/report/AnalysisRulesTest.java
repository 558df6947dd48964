package com.dalvinia.trainer.asm.assistant.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.aldelix.trainer.model.LoadProfile;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.trainer.asm.assistant.report.StatusLabelClassifier.Label;

/**
 * The rules the load-test statistics rest on: the thresholds a level passes, the analysis
 * window they give, and the status labels.
 */
class AnalysisRulesTest {

    private static CapacityThresholdEvaluator.LevelResult level(int users, double durationMs, double errorPct) {
        return CapacityThresholdEvaluator.evaluate(users, durationMs, errorPct, 3000, 1.0);
    }

    @Test
    void thresholdsComeFromTheSettingsWithDefaults() {
        LoadtestResult result = new LoadtestResult(new LoadProfile("Shop load"));
        AnalysisThresholds thresholds = AnalysisThresholds.fromTestResult(result);
        assertEquals(3000, thresholds.durationThresholdMs);
        assertEquals(1.0, thresholds.errorThresholdPercent, 0.0001);

        LoadtestAnalysisSettings settings = new LoadtestAnalysisSettings(result.getAnalysisSettings());
        settings.setDurationThreshold(0);
        settings.setErrorThreshold(0.05f);
        result.setAnalysisSettings(settings);
        thresholds = AnalysisThresholds.fromTestResult(result);
        assertEquals(3000, thresholds.durationThresholdMs);
        assertEquals(5.0, thresholds.errorThresholdPercent, 0.0001);
    }

    @Test
    void theWindowEndsAtTheFirstFailingLevel() {
        AnalysisWindowResolver.AnalysisWindow window = AnalysisWindowResolver.computeFromInputs(Arrays.asList(
            level(5, 400, 0), level(10, 2900, 1.0), level(15, 3100, 0), level(20, 1000, 0)));
        assertEquals(AnalysisWindowResolver.CapacityStatus.WITHIN_RANGE, window.capacityStatus);
        assertEquals(Integer.valueOf(10), window.capacityCeilingUsers);
        assertEquals(Integer.valueOf(15), window.firstFailingLevelUsers);
        assertEquals(Arrays.asList(0, 1, 2), window.normalWindowOrdinals);
        assertEquals(Arrays.asList(3), window.overloadOrdinals);

        window = AnalysisWindowResolver.computeFromInputs(Arrays.asList(level(5, 3500, 0), level(10, 400, 1.5)));
        assertEquals(AnalysisWindowResolver.CapacityStatus.BELOW_LOWEST_TESTED, window.capacityStatus);
        assertNull(window.capacityCeilingUsers);
        assertEquals(AnalysisWindowResolver.CapacityStatus.EXCEEDED_MAX_TESTED,
            AnalysisWindowResolver.computeFromInputs(Arrays.asList(level(5, 400, 0), level(10, 500, 0))).capacityStatus);
    }

    @Test
    void statusLabelsTakeTheWorseOfDegradationAndErrors() {
        StatusLabelClassifier classifier = new StatusLabelClassifier(StatusLabelClassifier.Bands.defaults());
        assertEquals(Label.OK, classifier.classify(1.25, 0.5, false));
        assertEquals(Label.WARNING, classifier.classify(1.3, 0, false));
        assertEquals(Label.SLOW, classifier.classify(1.0, 3.0, false));
        assertEquals(Label.CRITICAL, classifier.classify(5.1, 0, false));
        assertEquals(Label.CRITICAL, classifier.classify(1.0, 0, true));
        assertEquals(Label.CRITICAL, classifier.classify(Double.NaN, 0, false));
    }
}
