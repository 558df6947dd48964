package com.dalvinia.trainer.asm.assistant.mcp;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;

import java.util.Enumeration;
import java.util.List;

/**
 * Estimates how expensive it will be to run a test case.
 * 
 * This is a pure byte-based threshold: any test case whose total
 * response content exceeds the threshold is considered "expensive".
 * 
 * The threshold is a JVM system property so it can be tuned without a rebuild,
 * e.g. -Dwpi.asm.cost.bytes.threshold=10485760 (10 MB).
 */
public final class AsmCostEstimator {

    /** System property holding the byte threshold; read once per call. */
    public static final String THRESHOLD_PROPERTY = "wpi.asm.cost.bytes.threshold";
    
    /** Default threshold: 10 MB of total response content. */
    public static final long DEFAULT_EXPENSIVE_BYTES_THRESHOLD = 10L * 1024 * 1024;
    
    private AsmCostEstimator() {
        // Static utility class
    }

    /**
     * @return the current byte threshold the estimator uses to decide
     *         whether a test case is expensive.
     */
    public static long getExpensiveBytesThreshold() {
        // Read on every call, so System.setProperty takes effect immediately; a missing or
        // unparsable value falls back to the default.
        return Long.getLong(THRESHOLD_PROPERTY, DEFAULT_EXPENSIVE_BYTES_THRESHOLD);
    }
    
    /**
     * Computes whether running the given test case is expensive, based on
     * the total response bytes it would fetch.
     *
     * @param testCase The test case to evaluate
     * @return true if the estimated total response bytes exceed the configured threshold
     */
    public static boolean isExpensive(HTTPTestCase testCase) {
        if (testCase == null) {
            return false;
        }
        long bytes = totalResponseBytes(testCase);
        // Strictly greater: exactly 10485760 bytes with the default threshold is not expensive.
        return bytes > getExpensiveBytesThreshold();
    }
    
    /**
     * Renders a short, human-readable summary of the cost of running a test case.
     * 
     * @param testCase The test case to describe
     * @return A sentence like "approximately 47.0 MB of response data, expected runtime several minutes"
     */
    public static String formatHumanCostSummary(HTTPTestCase testCase) {
        if (testCase == null) {
            return "an unknown amount of response data";
        }
        long bytes = totalResponseBytes(testCase);
        // The runtime wording is fixed and does not depend on the byte count.
        return "approximately " + formatBytes(bytes)
                + " of response data, expected runtime several minutes";
    }
    
    /**
     * Sums the response content length across every transaction on every
     * page of the test case. Transactions without a positive content length
     * contribute zero to the total.
     *
     * @param testCase The test case to total
     * @return Total response bytes the test case would fetch
     */
    private static long totalResponseBytes(HTTPTestCase testCase) {
        long total = 0L;
        // Children are cast to WebPage; any other child type throws ClassCastException, which is
        // not caught here.
        for (Enumeration<?> pageEnum = testCase.getChildren(); pageEnum.hasMoreElements();) {
            WebPage page = (WebPage) pageEnum.nextElement();
            List<?> transactions = page.getTransactions();
            if (transactions == null) {
                continue;
            }
            for (Object txnObj : transactions) {
                HttpTransaction txn = (HttpTransaction) txnObj;
                if (txn == null) {
                    continue;
                }
                HttpResponse response = txn.getResponse();
                if (response == null) {
                    continue;
                }
                // Non-positive lengths add nothing; summing int lengths into a long keeps large
                // totals from overflowing int.
                int len = response.getContentLength();
                if (len > 0) {
                    total += len;
                }
            }
        }
        return total;
    }
    
    /**
     * Formats a byte count as a short, human-readable string (bytes, KB, MB, GB).
     *
     * @param bytes Raw byte count
     * @return A short string like "47.1 MB"
     */
    private static String formatBytes(long bytes) {
        // Binary units: 1536 bytes gives "1.5 KB", 49283072 bytes gives "47.0 MB". String.format
        // uses the default locale, so the decimal separator may be a comma.
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        if (bytes < 1024L * 1024 * 1024) {
            return String.format("%.1f MB", bytes / (1024.0 * 1024));
        }
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
