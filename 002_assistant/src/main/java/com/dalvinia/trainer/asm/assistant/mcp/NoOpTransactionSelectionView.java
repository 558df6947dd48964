/*
 * A non-interactive TransactionSelectionView that displays nothing: show ignores every argument
 * and returns null, and isInteractive reports false.
 */
package com.dalvinia.trainer.asm.assistant.mcp;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

public final class NoOpTransactionSelectionView implements TransactionSelectionView {

    @Override
    public String show(final HttpTransaction transaction,
                       final HTTPTestCase testCase,
                       final WebPage webPage,
                       final boolean includeContent,
                       final String highlightText,
                       final String highlightType) {
        // Returns null rather than any text, so callers receive no view output.
        return null;
    }

    @Override
    public boolean isInteractive() {
        return false;
    }
}
