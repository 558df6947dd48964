package com.dalvinia.trainer.asm.assistant.regression.engine;

import com.aldelix.trainer.model.HTTPTestCase;

/**
 * Scores a comparison-mode case: compares the test case the AI configured with the case's
 * known-good configured test case, using the case's samples, and says whether they are equivalent.
 * The engine's id and version are recorded with every verdict.
 */
public interface ComparisonEngine {

    String getEngineId();

    String getEngineVersion();

    ComparisonVerdict compare(HTTPTestCase aiConfigured, HTTPTestCase knownGood, CaseSamples caseSamples);
}
