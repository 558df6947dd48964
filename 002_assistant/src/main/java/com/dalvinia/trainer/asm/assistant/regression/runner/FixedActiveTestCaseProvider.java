/*
 * Supplies an ActiveTestCaseProvider whose test case and repository are set once in the
 * constructor and returned unchanged by both getters, so code that asks for the active test case
 * always gets this preselected one.
 */
package com.dalvinia.trainer.asm.assistant.regression.runner;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;

/**
 * {@code ActiveTestCaseProvider} that always returns a single fixed
 * {@link HTTPTestCase} and {@link Repository}, independent of any
 * selection state.
 */
public final class FixedActiveTestCaseProvider extends ActiveTestCaseProvider {

    private final HTTPTestCase testCase;
    private final Repository repository;

    public FixedActiveTestCaseProvider(HTTPTestCase testCase, Repository repository) {
        // Nulls are rejected here, and both fields are final, so neither getter can ever return
        // null.
        if (testCase == null) throw new IllegalArgumentException("testCase required");
        if (repository == null) throw new IllegalArgumentException("repository required");
        this.testCase = testCase;
        this.repository = repository;
    }

    @Override
    public HTTPTestCase getActiveTestCase() {
        return testCase;
    }

    @Override
    public Repository getActiveRepository() {
        return repository;
    }
}
