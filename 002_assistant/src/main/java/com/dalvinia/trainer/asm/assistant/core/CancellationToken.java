/*
 * Single-method interface that callers poll to learn whether work was canceled.
 */
package com.dalvinia.trainer.asm.assistant.core;

public interface CancellationToken {

    boolean isCanceled();
}
