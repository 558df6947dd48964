package com.dalvinia.trainer.asm.assistant.mcp;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

/**
 * Presents one HTTP transaction. Callers must accept a null result, which the no-op view always
 * returns.
 */
public interface TransactionSelectionView {

    /**
     * Display (and optionally block on user interaction for) a single transaction.
     */
    String show(HttpTransaction transaction, HTTPTestCase testCase, WebPage webPage,
                boolean includeContent, String highlightText, String highlightType) throws Exception;

    /**
     * Advisory: {@code true} for views that block on user/dialog interaction.
     */
    boolean isInteractive();
}
