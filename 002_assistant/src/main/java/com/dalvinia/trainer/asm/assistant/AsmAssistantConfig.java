package com.dalvinia.trainer.asm.assistant;

import com.aldelix.util.Debug;

public final class AsmAssistantConfig {


    public static final String KEY_BUDGET_ITERATIONS = "AsmAssistant.budget.iterations";

    public static final String KEY_BUDGET_TOOL_CALLS = "AsmAssistant.budget.toolCalls";

    public static final String KEY_BUDGET_TOOL_RESULT_BYTES = "AsmAssistant.budget.toolResultBytes";

    public static final String KEY_CACHE_ENABLED = "AsmAssistant.cache.enabled";

    public static final String KEY_CACHE_EXTENDED_TTL = "AsmAssistant.cache.extendedTtl";


    public static final int DEFAULT_BUDGET_ITERATIONS = 30;

    public static final int DEFAULT_BUDGET_TOOL_CALLS = 40;

    public static final long DEFAULT_BUDGET_TOOL_RESULT_BYTES = 200_000L;

    public static final boolean DEFAULT_CACHE_ENABLED = true;

    public static final boolean DEFAULT_CACHE_EXTENDED_TTL = true;

    private AsmAssistantConfig() {
    }


    public static boolean isCacheEnabled() {
        return readBoolean(KEY_CACHE_ENABLED, DEFAULT_CACHE_ENABLED);
    }

    public static boolean isExtendedTtlEnabled() {
        return readBoolean(KEY_CACHE_EXTENDED_TTL, DEFAULT_CACHE_EXTENDED_TTL);
    }

    public static int getBudgetIterations() {
        return readInt(KEY_BUDGET_ITERATIONS, DEFAULT_BUDGET_ITERATIONS);
    }

    public static int getBudgetToolCalls() {
        return readInt(KEY_BUDGET_TOOL_CALLS, DEFAULT_BUDGET_TOOL_CALLS);
    }

    public static long getBudgetToolResultBytes() {
        return readLong(KEY_BUDGET_TOOL_RESULT_BYTES, DEFAULT_BUDGET_TOOL_RESULT_BYTES);
    }


    private static int readInt(String key, int defaultValue) {
        String raw = System.getProperty(key);
        if (raw == null || raw.isEmpty()) {
            return defaultValue;
        }
        try {
            int parsed = Integer.parseInt(raw.trim());
            if (parsed <= 0) {
                Debug.log.out("AsmAssistantConfig: " + key + "=" + raw
                        + " is non-positive; using default " + defaultValue);
                return defaultValue;
            }
            return parsed;
        } catch (NumberFormatException nfe) {
            Debug.log.out("AsmAssistantConfig: " + key + "=" + raw
                    + " is not a valid integer; using default " + defaultValue);
            return defaultValue;
        }
    }

    private static boolean readBoolean(String key, boolean defaultValue) {
        String raw = System.getProperty(key);
        if (raw == null || raw.isEmpty()) {
            return defaultValue;
        }
        String trimmed = raw.trim();
        if ("true".equalsIgnoreCase(trimmed)) {
            return true;
        }
        if ("false".equalsIgnoreCase(trimmed)) {
            return false;
        }
        Debug.log.out("AsmAssistantConfig: " + key + "=" + raw
                + " is not a valid boolean; using default " + defaultValue);
        return defaultValue;
    }

    private static long readLong(String key, long defaultValue) {
        String raw = System.getProperty(key);
        if (raw == null || raw.isEmpty()) {
            return defaultValue;
        }
        try {
            long parsed = Long.parseLong(raw.trim());
            if (parsed <= 0L) {
                Debug.log.out("AsmAssistantConfig: " + key + "=" + raw
                        + " is non-positive; using default " + defaultValue);
                return defaultValue;
            }
            return parsed;
        } catch (NumberFormatException nfe) {
            Debug.log.out("AsmAssistantConfig: " + key + "=" + raw
                    + " is not a valid long; using default " + defaultValue);
            return defaultValue;
        }
    }
}
