/*
 * Immutable value holding three token counts: cache creation, cache reads and uncached input. The
 * constructor clamps each count to zero or more, and NONE is the shared all-zero instance.
 */
package com.dalvinia.trainer.asm.assistant.core;

public final class CacheUsage {

    public static final CacheUsage NONE = new CacheUsage(0, 0, 0);

    private final int cacheCreationTokens;
    private final int cacheReadTokens;
    private final int uncachedInputTokens;

    public CacheUsage(int cacheCreationTokens, int cacheReadTokens, int uncachedInputTokens) {
        // Negative inputs become 0, so new CacheUsage(-5, 3, 0) stores created=0 and read=3.
        this.cacheCreationTokens = Math.max(0, cacheCreationTokens);
        this.cacheReadTokens = Math.max(0, cacheReadTokens);
        this.uncachedInputTokens = Math.max(0, uncachedInputTokens);
    }

    public int cacheCreationTokens() {
        return cacheCreationTokens;
    }

    public int cacheReadTokens() {
        return cacheReadTokens;
    }

    public int uncachedInputTokens() {
        return uncachedInputTokens;
    }

    @Override
    public String toString() {
        return "CacheUsage{created=" + cacheCreationTokens
                + ", read=" + cacheReadTokens
                + ", uncachedInput=" + uncachedInputTokens
                + "}";
    }
}
