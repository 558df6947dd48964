/*
 * Collects every HTTP transaction from every page of every profile entry in the active load test
 * and merges instances that share a URL into one TransactionHolder. Each holder keeps the largest
 * average duration and largest recorded size, sums the positive completion and failure counts, and
 * keeps the first total duration and first facade it saw. Holders are sorted slowest first and cut
 * to the limit. Only the kept holders then get baseline, capacity and degradation stats from
 * PageDegradationStatistics and a per-user-level duration curve, and everything is returned as
 * JSON. A missing test or missing profile entries come back as a JSON object with an "error" key
 * instead of an exception.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.TransactionAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.report.AnalysisWindowJson;
import com.dalvinia.trainer.asm.assistant.report.AnalysisWindowResolver;
import com.dalvinia.trainer.asm.assistant.report.PageDegradationStatistics;
import com.dalvinia.trainer.asm.assistant.report.StatusLabelClassifier;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool to get HTTP transactions within pages (finer-grained than page-level).
 * 
 * Extracts individual HTTP transactions from profile entry pages, deduplicates
 * by URL, and returns sorted by max average duration.
 * 
 * HTTP transactions are found on the PageAnalysisFacades of each profile entry.
 * Uses TransactionAnalysisFacade:
 * - getUrl(), getTestcase(), getPage() for context
 * - getAverageDuration() for timing stats
 * - getCompletionsValue(), getFailuresValue() for success/failure counts
 * - getRecordedSize() for payload size
 */
public class GetLoadTestHttpTransactionsTool implements McpTool {
    
    /**
     * May be null; execute then answers with the "No load test available" error instead of
     * failing.
     */
    private final ActiveLoadTestResultProvider resultProvider;
    
    public GetLoadTestHttpTransactionsTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }
    
    @Override
    public String getName() {
        return "get_load_test_http_transactions";
    }
    
    @Override
    public String getDescription() {
        return "Get individual HTTP transaction (API endpoint) performance data. " +
               "Shows the slowest individual HTTP requests within each page \u2014 e.g., UPSERT, GET_BY_ID, SEARCH_BROKERS. " +
               "This is finer-grained than page metrics: each page contains multiple HTTP transactions. " +
               "Returns name, URL, testcase, page, avg duration, completions, failures, and recorded size " +
               "for the top transactions sorted by average duration (slowest first).";
    }
    
    @Override
    public JSONObject getInputSchema() {
        // The only input is the optional limit, declared as 1 to 50 with default 15, the same
        // default execute falls back to.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            
            JSONObject properties = new JSONObject();
            
            JSONObject limitProp = new JSONObject();
            limitProp.put("type", "integer");
            limitProp.put("description", "Maximum number of transactions to return (default 15)");
            limitProp.put("default", 15);
            limitProp.put("minimum", 1);
            limitProp.put("maximum", 50);
            properties.put("limit", limitProp);
            
            schema.put("properties", properties);
            schema.put("required", new JSONArray());
            
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }
    
    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // optInt returns 15 when the argument is absent or cannot be read as a number.
            int limit = args.optInt("limit", 15);
            
            // A null provider, a null context and a context without a result all end in the same
            // error object.
            ActiveLoadTestResultProvider.LoadTestContext context = resultProvider != null 
                ? resultProvider.getActiveLoadTestContext() : null;
            LoadtestResult testResult = context != null ? context.getResult() : null;
            
            if (testResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
                return error;
            }
            
            // Extract all transactions from profile entries
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(testResult);
            List<ProfileEntryAnalysisFacade> entries = analysis.getProfileEntries();
            
            if (entries == null || entries.isEmpty()) {
                JSONObject error = new JSONObject();
                error.put("error", "No profile entries found");
                error.put("message", "The load test has no profile entry data to analyze");
                return error;
            }
            
            // Collect holders across all entries, deduping by URL
            Map<String, TransactionHolder> holdersByUrl = new HashMap<>();
            
            // Only steps that are PageAnalysisFacade instances carry transactions, so other page
            // step types are skipped.
            for (ProfileEntryAnalysisFacade entry : entries) {
                for (PageStepAnalysisFacade pageStep : entry.getPages()) {
                    if (!(pageStep instanceof PageAnalysisFacade)) continue;
                    PageAnalysisFacade page = (PageAnalysisFacade) pageStep;
                    
                    List<TransactionAnalysisFacade> txns = page.getTransactions();
                    for (TransactionAnalysisFacade txn : txns) {
                        String url = txn.getUrl();
                        // The URL is the merge key, so transactions without one cannot be merged
                        // and are dropped.
                        if (url == null || url.isEmpty()) continue;
                        
                        TransactionHolder holder = holdersByUrl.get(url);
                        // Only the first instance of a URL sets name, testcase, page and facade;
                        // later instances from other pages or testcases add metrics only, so these
                        // fields describe whichever page was met first.
                        if (holder == null) {
                            holder = new TransactionHolder();
                            holder.url = url;
                            holder.name = txn.getName();
                            holder.testcase = txn.getTestcase();
                            holder.page = txn.getPage();
                            // Keep a representative facade for user-level extraction
                            holder.facade = txn;
                            holdersByUrl.put(url, holder);
                        }
                        
                        // Analyze duration metrics from this instance
                        txn.analyzeDurations();
                        String avgDurStr = txn.getAverageDuration();
                        long avgDurMs = parseDurationMs(avgDurStr);
                        // The holder keeps the largest average over its instances, not a mean;
                        // averages of 1.2 s and 0.8 s leave 1200 ms.
                        if (avgDurMs > holder.maxAvgDurationMs) {
                            holder.maxAvgDurationMs = avgDurMs;
                        }
                        
                        // Accumulate completions and failures
                        long completions = txn.getCompletionsValue();
                        // Only positive counts are added, so zero or negative values from an
                        // instance leave the totals unchanged.
                        if (completions > 0) holder.totalCompletions += completions;
                        
                        long failures = txn.getFailuresValue();
                        if (failures > 0) holder.totalFailures += failures;
                        
                        // Use the largest recorded size
                        String sizeStr = txn.getRecordedSize();
                        long sizeBytes = parseSizeBytes(sizeStr);
                        // The size is the largest of any single instance, not a sum over
                        // instances.
                        if (sizeBytes > holder.recordedSizeBytes) {
                            holder.recordedSizeBytes = sizeBytes;
                        }
                        
                        // Capture cumulative time if not yet set
                        if (holder.cumulativeTime == null) {
                            holder.cumulativeTime = txn.getTotalDuration();
                        }
                    }
                }
            }
            
            // Profile entries that yield no usable transactions give a normal result with an empty
            // array, not an error object.
            if (holdersByUrl.isEmpty()) {
                JSONObject result = new JSONObject();
                result.put("testName", testResult.getName());
                result.put("transactions", new JSONArray());
                result.put("message", "No HTTP transaction data found. Transaction-level metrics may not be available for this test.");
                return result;
            }
            
            // Sort by max average duration descending
            List<TransactionHolder> sorted = new ArrayList<>(holdersByUrl.values());
            // Descending by maxAvgDurationMs; ties keep the order of the HashMap values, which is
            // not defined.
            Collections.sort(sorted, new Comparator<TransactionHolder>() {
                @Override
                public int compare(TransactionHolder a, TransactionHolder b) {
                    return Long.compare(b.maxAvgDurationMs, a.maxAvgDurationMs);
                }
            });
            
            // Apply limit
            if (sorted.size() > limit) {
                sorted = sorted.subList(0, limit);
            }
            
            // Resolve the analysis window once for this test
            AnalysisWindowResolver.AnalysisWindow window =
                AnalysisWindowResolver.compute(analysis, testResult);

            // Compute per-endpoint baseline/capacity/degradation via shared helper
            List<PageDegradationStatistics.PageStat> endpointStats = computeEndpointStats(sorted, window);
            // computeEndpointStats puts the URL in pageName, so this map can be read with h.url.
            Map<String, PageDegradationStatistics.PageStat> statsByUrl = new HashMap<>();
            for (PageDegradationStatistics.PageStat ps : endpointStats) {
                statsByUrl.put(ps.pageName, ps);
            }

            // Build result
            JSONObject result = new JSONObject();
            result.put("testName", testResult.getName());
            
            JSONArray txnArray = new JSONArray();
            for (TransactionHolder h : sorted) {
                JSONObject txnJson = new JSONObject();
                txnJson.put("name", h.name);
                txnJson.put("url", h.url);
                txnJson.put("testcase", h.testcase);
                txnJson.put("page", h.page);
                txnJson.put("avgDurationMs", h.maxAvgDurationMs);
                // Converts to seconds with two decimals: 1234 ms becomes 123.4, rounds to 123 and
                // gives 1.23.
                txnJson.put("avgDurationSec", Math.round(h.maxAvgDurationMs / 10.0) / 100.0);
                txnJson.put("completions", h.totalCompletions);
                txnJson.put("failures", h.totalFailures);
                txnJson.put("recordedSizeBytes", h.recordedSizeBytes);
                
                if (h.totalCompletions + h.totalFailures > 0) {
                    // A percentage with two decimals: 3 failures out of 400 give 0.0075, then 75
                    // after scaling and rounding, then 0.75.
                    double failureRate = (double) h.totalFailures / (h.totalCompletions + h.totalFailures);
                    txnJson.put("failureRate", Math.round(failureRate * 10000.0) / 100.0);
                }
                
                if (h.cumulativeTime != null) {
                    // Parsed the same way as average durations, so the string is read as seconds.
                    long cumulativeMs = parseDurationMs(h.cumulativeTime);
                    txnJson.put("cumulativeTimeMs", cumulativeMs);
                }
                // Holds the same value as recordedSizeBytes, which is the largest single-instance
                // size rather than a total.
                txnJson.put("cumulativeBytes", h.recordedSizeBytes);
                
                // Per-transaction capacity curve (from metric set if available)
                if (h.facade != null) {
                    // The curve comes only from the first facade seen for the URL, not from all
                    // merged instances.
                    JSONArray userLevelData = extractTransactionUserLevelData(h.facade);
                    if (userLevelData.length() > 0) {
                        txnJson.put("userLevelData", userLevelData);
                    }
                }

                // Baseline / capacity / degradation (via PageDegradationStatistics stats map)
                PageDegradationStatistics.PageStat stat = statsByUrl.get(h.url);
                if (stat != null) {
                    // Null stats are written as JSONObject.NULL so that the key still appears in
                    // the output.
                    txnJson.put("baselineDurationMs", stat.baselineDurationMs == null
                        ? JSONObject.NULL : stat.baselineDurationMs);
                    txnJson.put("capacityDurationMs", stat.capacityDurationMs == null
                        ? JSONObject.NULL : stat.capacityDurationMs);
                    txnJson.put("degradationVsBaseline", stat.degradationVsBaseline == null
                        ? JSONObject.NULL : Math.round(stat.degradationVsBaseline * 100.0) / 100.0);
                    txnJson.put("statusLabel", stat.statusLabel.name());
                }

                txnArray.put(txnJson);
            }
            
            result.put("transactions", txnArray);
            result.put("count", txnArray.length());
            result.put("analysisWindow", AnalysisWindowJson.build(window));
            
            return result;
            
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }
    
    /**
     * Helper class to collect transaction data (deduped by URL).
     */
    private static class TransactionHolder {
        String name;
        String url;
        String testcase;
        String page;
        /**
         * Largest average duration, in milliseconds, over all instances of the URL.
         */
        long maxAvgDurationMs;
        long totalCompletions;
        long totalFailures;
        long recordedSizeBytes;
        String cumulativeTime;
        TransactionAnalysisFacade facade; // Representative facade for user-level extraction
    }
    
    /**
     * Parse a formatted duration string in seconds to milliseconds.
     */
    private static long parseDurationMs(String durationStr) {
        // Blank, null and "n/a" give 0, as does any string that fails to parse after cleaning.
        if (durationStr == null || durationStr.isEmpty() || "n/a".equals(durationStr)) {
            return 0;
        }
        try {
            // Keeps only digits, dots and commas, then drops commas as thousands separators, so
            // "1,234.5 s" becomes "1234.5" and 1234500 ms. The number is read as seconds whatever
            // unit text followed it.
            String cleaned = durationStr.trim().replaceAll("[^0-9.,]", "").replace(",", "");
            if (cleaned.isEmpty()) return 0;
            double seconds = Double.parseDouble(cleaned);
            return Math.round(seconds * 1000.0);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    
    /**
     * Parse a recorded size string (e.g., "1.23 KB", "69.92 K") to bytes.
     */
    private static long parseSizeBytes(String sizeStr) {
        // Blank, null and "n/a" give 0, and so does any first token that is not a number.
        if (sizeStr == null || sizeStr.isEmpty() || "n/a".equals(sizeStr)) {
            return 0;
        }
        try {
            // Non-breaking spaces become plain spaces so the split below can separate the number
            // from its unit.
            sizeStr = sizeStr.trim().replace("\u00A0", " "); // Handle non-breaking spaces
            String[] parts = sizeStr.split("\\s+");
            if (parts.length < 1) return 0;
            
            // An all-whitespace input leaves the single token "", and parseDouble on it throws, so
            // the result is 0.
            double value = Double.parseDouble(parts[0].replace(",", ""));
            if (parts.length >= 2) {
                // Only the first letter of the unit counts, with binary multiples: "69.92 K" gives
                // 69.92 × 1024 = 71598.08, which rounds to 71598. A missing or unknown unit leaves
                // the value as bytes.
                String unit = parts[1].toUpperCase();
                if (unit.startsWith("K")) value *= 1024;
                else if (unit.startsWith("M")) value *= 1024 * 1024;
                else if (unit.startsWith("G")) value *= 1024 * 1024 * 1024;
            }
            return Math.round(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Convert deduped transaction holders into the PageMetric shape expected by
     * PageDegradationStatistics and compute baseline/capacity/degradation stats,
     * using the window baseline level.
     */
    private List<PageDegradationStatistics.PageStat> computeEndpointStats(
            List<TransactionHolder> holders,
            AnalysisWindowResolver.AnalysisWindow window) {

        // Builds one PageMetric per holder, in the sorted order, from the facade's user-level
        // durations.
        java.util.List<PageDegradationStatistics.PageMetric> metrics =
            new java.util.ArrayList<PageDegradationStatistics.PageMetric>(holders.size());
        for (TransactionHolder h : holders) {
            Map<Integer, Double> durationByLevel = extractTransactionUserLevelMap(h.facade);
            // Error percentage from 0 to 100, not rounded, and 0 when there were neither
            // completions nor failures.
            double errorPct = (h.totalCompletions + h.totalFailures) > 0
                ? (double) h.totalFailures / (h.totalCompletions + h.totalFailures) * 100.0
                : 0.0;
            // The PageMetric name is the URL, which is the dedupe key
            metrics.add(new PageDegradationStatistics.PageMetric(
                h.url, h.testcase, durationByLevel, errorPct));
        }

        // A window whose capacity is below the lowest tested level passes no capacity level, so
        // capacity figures can come back null.
        Integer capacityUsers = window.capacityStatus
            == AnalysisWindowResolver.CapacityStatus.BELOW_LOWEST_TESTED
            ? null : window.capacityCeilingUsers;

        // A new classifier with the default bands is built on each call.
        StatusLabelClassifier classifier =
            new StatusLabelClassifier(StatusLabelClassifier.Bands.defaults());

        return PageDegradationStatistics.computeFromInputs(
            metrics, window.baselineLevelUsers, capacityUsers, classifier);
    }

    /**
     * Extract a HashMap&lt;userLevel, avgDurationMs&gt; from a transaction's
     * user-level metric set. Returns an empty map if anything is missing.
     */
    private static Map<Integer, Double> extractTransactionUserLevelMap(
            TransactionAnalysisFacade txn) {
        // Returns an empty map when txn is null, when the metric set or its definition is missing,
        // or when either metric index is absent. An exception ends the scan and returns whatever
        // entries were added before it.
        Map<Integer, Double> out = new HashMap<Integer, Double>();
        if (txn == null) return out;
        try {
            IMetricSet ulSet = txn.getUserLevelMetricSet();
            MetricSetDefinition ulDef = txn.getUserLevelMetricSetDefinition();
            if (ulSet == null || ulDef == null) return out;
            int avgDurIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
            int userLevelIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
            if (avgDurIdx < 0 || userLevelIdx < 0) return out;

            for (ISample sample : ulSet.getSampleList()) {
                Object ulObj = sample.getMetric(userLevelIdx);
                int users;
                // The user level may be stored as a UserLevel or as a plain Number; samples
                // holding anything else are skipped.
                if (ulObj instanceof UserLevel) {
                    users = ((UserLevel) ulObj).getValue().intValue();
                } else if (ulObj instanceof Number) {
                    users = ((Number) ulObj).intValue();
                } else {
                    continue;
                }
                Object durObj = sample.getMetric(avgDurIdx);
                // Non-numeric or non-positive durations are skipped. The value is truncated to a
                // long before it is stored as a double, and a later sample with the same user
                // level replaces an earlier one.
                long avgDur = durObj instanceof Number ? ((Number) durObj).longValue() : 0L;
                if (avgDur <= 0) continue;
                out.put(users, (double) avgDur);
            }
        } catch (Exception e) {
            // leave out empty
        }
        return out;
    }

    /**
     * Extract user level data from a single TransactionAnalysisFacade's metric set.
     */
    private static JSONArray extractTransactionUserLevelData(TransactionAnalysisFacade txn) {
        // Reads the samples the same way as extractTransactionUserLevelMap but keeps every valid
        // sample in list order, duplicates included. txn must not be null; execute checks it
        // before calling. Any exception ends the scan and returns the points gathered so far.
        JSONArray arr = new JSONArray();
        try {
            IMetricSet ulSet = txn.getUserLevelMetricSet();
            MetricSetDefinition ulDef = txn.getUserLevelMetricSetDefinition();
            if (ulSet == null || ulDef == null) return arr;
            
            int avgDurIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
            int userLevelIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);
            if (avgDurIdx < 0 || userLevelIdx < 0) return arr;
            
            for (ISample sample : ulSet.getSampleList()) {
                Object ulObj = sample.getMetric(userLevelIdx);
                int users;
                if (ulObj instanceof UserLevel) {
                    users = ((UserLevel) ulObj).getValue().intValue();
                } else if (ulObj instanceof Number) {
                    users = ((Number) ulObj).intValue();
                } else {
                    continue;
                }
                
                Object durObj = sample.getMetric(avgDurIdx);
                long avgDur = durObj instanceof Number ? ((Number) durObj).longValue() : 0L;
                if (avgDur <= 0) continue;
                
                JSONObject pt = new JSONObject();
                pt.put("userLevel", users);
                pt.put("avgDurationMs", avgDur);
                // Seconds with two decimals, the same conversion as avgDurationSec in execute.
                pt.put("avgDurationSec", Math.round(avgDur / 10.0) / 100.0);
                arr.put(pt);
            }
        } catch (Exception e) {
            // Silently ignore - user level data is optional
        }
        return arr;
    }
}
