package com.dalvinia.trainer.asm.assistant.mcp;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.realbrowsers.model.testcase.BrowserTestcase;
import com.dalvinia.repository.Repository;

/**
 * Abstract base class for providing access to the currently active test case.
 */
public abstract class ActiveTestCaseProvider {

    /**
     * Gets the currently active test case in the Trainer editor.
     * 
     * @return The active HTTPTestCase, or null if no test case is open
     */
    public abstract HTTPTestCase getActiveTestCase();
    
    /**
     * Gets the currently active BrowserTestcase (real-browser test case) in the Trainer editor.
     *
     * Default implementation returns null (no active browser test case).
     *
     * @return The active BrowserTestcase, or null if none is open
     */
    public BrowserTestcase getActiveBrowserTestcase() {
        // Subclasses that don't track browser test cases inherit this null, so null means "none or
        // not supported".
        return null;
    }

    /**
     * Gets the {@link Repository} containing the currently active test case, or null.
     *
     * @return The active Repository, or null
     */
    public Repository getActiveRepository() {
        // Same rule as getActiveBrowserTestcase: null means "none or not supported".
        return null;
    }

    /**
     * Gets a description of what context is currently active in the Trainer.
     * 
     * @return A human-readable description of the active context
     */
    public String getActiveContextDescription() {
        HTTPTestCase tc = getActiveTestCase();
        if (tc == null) {
            return "No test case is currently open in the editor";
        }
        // Only the HTTP test case is described; an active browser test case is not mentioned.
        return "Active test case: " + tc.getName();
    }

    /**
     * Requests a refresh of any opened UI views bound to the in-memory test case.
     * Default implementation does nothing.
     */
    public void refreshUI() {
        // No-op default
    }
    
    /**
     * Requests a refresh of specific elements in opened UI views.
     * Default implementation does nothing.
     * 
     * @param elements Array of elements that need updating
     * @param properties The changed properties of the elements
     */
    public void updateViewerElements(Object[] elements, String[] properties) {
        // No-op default
    }
}
