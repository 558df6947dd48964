/*
 * Summarizes the errors of whichever load test a provider reports as active, whether it is running
 * live or opened from a saved result, as JSON for an assistant tool call. execute copies the
 * in-memory error list and filters it by time, warning flag and text. It then groups the entries
 * by warning flag plus description and emits the most frequent groups, each with per-transaction
 * counts, deduplicated URLs and any status code parsed from the text. When a stopped test holds no
 * errors in memory, getErrorsFromFacade reads counted error models through an analysis facade
 * instead and builds a similar but simpler response. Both paths share the two static helpers and
 * the two nested aggregate classes.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.report.failures.ErrorModel;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool: Get detailed errors from the active load test.
 */
public class GetLoadTestErrorsTool implements McpTool {

    /**
     * May be null; execute then sees no context and returns the "No load test available" object
     * instead of throwing.
     */
    private final ActiveLoadTestResultProvider resultProvider;

    public GetLoadTestErrorsTool(ActiveLoadTestResultProvider resultProvider) {
        this.resultProvider = resultProvider;
    }

    @Override
    public String getName() {
        // Tool name under which callers invoke this tool, so changing it changes the call
        // contract.
        return "get_load_test_errors";
    }

    @Override
    public String getDescription() {
        // The defaults quoted here (limit 20, includeWarnings false) must stay in step with the
        // optInt and optBoolean defaults read in execute.
        return "Get detailed errors from a running or completed load test with aggregation. " +
               "Works with both live running tests and saved test results open in the editor. " +
               "Returns unique errors grouped by type and message, sorted by frequency. " +
               "Response includes 'isRunning' to indicate if errors are from a live test. " +
               "Use 'limit' to control how many unique errors to return (default 20). " +
               "Use 'since' to only get errors after a specific timestamp (for polling live tests). " +
               "Use 'includeWarnings' to also include warning messages (default false).";
    }

    @Override
    public JSONObject getInputSchema() {
        // Builds a JSON Schema object with four properties; a JSONException raised here is
        // rethrown unchecked as a RuntimeException.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();
            
            JSONObject limitProp = new JSONObject();
            limitProp.put("type", "integer");
            limitProp.put("description", "Maximum number of unique errors to return (default: 20)");
            properties.put("limit", limitProp);

            JSONObject warningsProp = new JSONObject();
            warningsProp.put("type", "boolean");
            warningsProp.put("description", "Include warning messages in results (default: false)");
            properties.put("includeWarnings", warningsProp);

            JSONObject filterProp = new JSONObject();
            filterProp.put("type", "string");
            filterProp.put("description", "Filter to only show errors containing this text in the description");
            properties.put("filter", filterProp);

            JSONObject sinceProp = new JSONObject();
            sinceProp.put("type", "integer");
            sinceProp.put("description", "Only return errors that occurred after this timestamp (milliseconds since epoch). Useful for polling live tests - use lastOccurrence from previous call.");
            properties.put("since", sinceProp);

            schema.put("properties", properties);
            // An empty required list makes every argument optional, so execute must supply a
            // default for each one.
            schema.put("required", new JSONArray());

            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // A null provider and a null context both lead to a null testResult and isRunning
            // false, which ends in the error object below.
            ActiveLoadTestResultProvider.LoadTestContext context = 
                    resultProvider != null ? resultProvider.getActiveLoadTestContext() : null;
            LoadtestResult testResult = context != null ? context.getResult() : null;
            boolean isRunning = context != null && context.isRunning();

            // Returns a structured reason rather than throwing, so the caller still receives valid
            // JSON.
            if (testResult == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test available");
                error.put("message", "No load test is currently running and no load test result (.wpt file) is open in the editor");
                return error;
            }

            // Defaults: limit 20, no warnings, no text filter, and since 0, which turns the time
            // filter off. A limit of zero or less yields an empty errors array, but the totals and
            // uniqueErrors are still reported.
            int limit = args.optInt("limit", 20);
            boolean includeWarnings = args.optBoolean("includeWarnings", false);
            String filter = args.optString("filter", null);
            long since = args.optLong("since", 0L);

            // Get errors from the test result
            List<com.aldelix.util.Error> liveErrors = testResult.getErrors();
            
            // Copy to avoid concurrent modification (errors may be added while we read)
            List<com.aldelix.util.Error> allErrors;
            // A null list is treated as an empty one, so a stopped test with no list falls through
            // to the facade path.
            if (liveErrors == null) {
                allErrors = new ArrayList<>();
            } else {
                // The copy is taken while holding the list's monitor, so the loop below iterates a
                // private snapshot instead of the live list.
                synchronized (liveErrors) {
                    allErrors = new ArrayList<>(liveErrors);
                }
            }

            JSONObject result = new JSONObject();
            result.put("testName", testResult.getName());
            result.put("isRunning", isRunning);

            // If no errors in memory and the test is not running, read them via LoadtestAnalysisFacade
            if (allErrors.isEmpty() && !isRunning) {
                // For a stopped test with nothing in memory, such as a saved result, the facade
                // path builds the whole response and the result object above is discarded.
                return getErrorsFromFacade(testResult, limit, filter);
            }

            // Reaching this point with an empty list means the test is running, so the response
            // reports "no errors yet" instead of consulting the facade.
            if (allErrors.isEmpty()) {
                result.put("totalErrors", 0);
                result.put("totalWarnings", 0);
                result.put("uniqueErrors", 0);
                result.put("errors", new JSONArray());
                result.put("message", "No errors yet in this running load test");
                return result;
            }

            // Aggregate errors by description + isWarning type
            Map<String, AggregatedError> aggregated = new HashMap<>();
            // Both totals are counted after the time filter but before the text filter, so the
            // percentages below are taken relative to all matching-time entries, not just the
            // filtered ones.
            int totalErrors = 0;
            int totalWarnings = 0;
            int filteredByTime = 0;
            // Stays 0 when no entry is aggregated; in that case no latestErrorTimestamp or 'since'
            // hint is emitted.
            long maxTimestamp = 0;

            for (com.aldelix.util.Error err : allErrors) {
                // Filter by timestamp if 'since' is specified
                if (since > 0 && err.getTime() <= since) {
                    // The comparison is exclusive: an error stamped exactly at since is dropped,
                    // so passing back latestErrorTimestamp does not repeat the newest error
                    // already returned.
                    filteredByTime++;
                    continue;
                }

                // Skip warnings unless requested
                if (err.isWarningOnly()) {
                    // Warnings are counted even when they are excluded, so totalWarnings is
                    // reported whether or not includeWarnings is set.
                    totalWarnings++;
                    if (!includeWarnings) {
                        continue;
                    }
                } else {
                    totalErrors++;
                }

                String desc = err.getDescription();
                String longDesc = err.getLongDescription();
                // Prefers the long text when it is non-empty; for example, short "HTTP error" with
                // long "(500) did not match 200" gives fullDesc "(500) did not match 200".
                String fullDesc = longDesc != null && !longDesc.isEmpty() ? longDesc : desc;
                
                // Apply filter if specified (check both short and long descriptions)
                if (filter != null && !filter.isEmpty()) {
                    // Case-insensitive substring match against either text; for example, filter
                    // "Timeout" matches "read timeout" even if only the long description contains
                    // it.
                    boolean matchesShort = desc != null && desc.toLowerCase().contains(filter.toLowerCase());
                    boolean matchesLong = longDesc != null && longDesc.toLowerCase().contains(filter.toLowerCase());
                    if (!matchesShort && !matchesLong) {
                        continue;
                    }
                }

                // Create aggregation key from warning status and full description
                // This ensures errors with same short desc but different long desc are grouped separately
                String key = (err.isWarningOnly() ? "W:" : "E:") + 
                            (fullDesc != null ? fullDesc : "Unknown error");
                
                // The key separates warnings from errors with identical text, e.g. "E:(500) did
                // not match 200" and "W:(500) did not match 200" form two groups.
                AggregatedError agg = aggregated.get(key);
                if (agg == null) {
                    agg = new AggregatedError();
                    // Store the full description (long desc preferred) for display and matching
                    agg.description = fullDesc;
                    // Taken raw from the first entry of the group, so it may be null or equal to
                    // description; the output only adds details when it differs.
                    agg.longDescription = err.getLongDescription();
                    agg.isWarning = err.isWarningOnly();
                    // Seeded from the first entry; the min/max updates below then widen the range
                    // with every later entry of the group.
                    agg.firstOccurrence = err.getTime();
                    agg.lastOccurrence = err.getTime();
                    aggregated.put(key, agg);
                }
                agg.count++;
                
                // For PlaybackErrors, track per-transaction (metricSetId) counts with title and URL
                if (err instanceof com.aldelix.trainer.model.PlaybackError) {
                    com.aldelix.trainer.model.PlaybackError pe = 
                        (com.aldelix.trainer.model.PlaybackError) err;
                    // Transactions are keyed by metricSetId; title and URL are resolved once, on
                    // the first entry for that id, and later entries only increment the count.
                    int metricId = pe.getMetricSetId();
                    TransactionAggregate txn = agg.transactions.get(metricId);
                    if (txn == null) {
                        txn = new TransactionAggregate();
                        // Resolve title and URL from the load test result
                        txn.title = pe.getTxnTitle(testResult);
                        txn.url = pe.getURL(testResult);
                        txn.count = 0;
                        agg.transactions.put(metricId, txn);
                    }
                    txn.count++;
                }
                // Update first occurrence if this one is earlier
                long errorTime = err.getTime();
                if (errorTime < agg.firstOccurrence) {
                    agg.firstOccurrence = errorTime;
                }
                // Update last occurrence if this one is later
                if (errorTime > agg.lastOccurrence) {
                    agg.lastOccurrence = errorTime;
                }
                // Track overall max timestamp for next poll
                if (errorTime > maxTimestamp) {
                    // Only entries that pass every filter raise this value, so with a text filter
                    // the polling hint tracks just the matching errors.
                    maxTimestamp = errorTime;
                }
            }

            // Sort by count descending
            List<AggregatedError> sorted = new ArrayList<>(aggregated.values());
            // Orders groups by count, descending; groups with equal counts keep HashMap iteration
            // order, which is not fixed.
            Collections.sort(sorted, new Comparator<AggregatedError>() {
                @Override
                public int compare(AggregatedError a, AggregatedError b) {
                    return Integer.compare(b.count, a.count);
                }
            });

            result.put("totalErrors", totalErrors);
            result.put("totalWarnings", totalWarnings);
            result.put("uniqueErrors", sorted.size());
            // Equals the length of the errors array built below when limit is positive.
            result.put("showingTop", Math.min(limit, sorted.size()));

            // Build unique errors array
            JSONArray errorsArray = new JSONArray();
            int count = 0;
            for (AggregatedError agg : sorted) {
                // Only the first limit groups are emitted, i.e. the most frequent ones after
                // sorting.
                if (count >= limit) break;

                JSONObject errObj = new JSONObject();
                errObj.put("description", agg.description != null ? agg.description : "Unknown error");
                // Because description already prefers the long text, details appears only when the
                // stored long text differs from the displayed description.
                if (agg.longDescription != null && !agg.longDescription.equals(agg.description)) {
                    errObj.put("details", agg.longDescription);
                }
                errObj.put("count", agg.count);
                errObj.put("isWarning", agg.isWarning);
                errObj.put("firstOccurrence", agg.firstOccurrence);
                errObj.put("lastOccurrence", agg.lastOccurrence);

                // Calculate percentage of total
                int total = agg.isWarning ? totalWarnings : totalErrors;
                if (total > 0) {
                    double pct = (double) agg.count / total * 100.0;
                    errObj.put("percentageOfTotal", String.format("%.1f%%", pct));
                }

                // Add transaction info for errors (helps identify which transactions have errors)
                if (!agg.transactions.isEmpty()) {
                    // Lists each contributing transaction with its resolved title, URL and count,
                    // ordered by count descending.
                    JSONArray txnArray = new JSONArray();
                    // Sort transactions by count descending
                    List<Map.Entry<Integer, TransactionAggregate>> txnSorted = 
                        new ArrayList<>(agg.transactions.entrySet());
                    Collections.sort(txnSorted, new Comparator<Map.Entry<Integer, TransactionAggregate>>() {
                        @Override
                        public int compare(Map.Entry<Integer, TransactionAggregate> a, 
                                         Map.Entry<Integer, TransactionAggregate> b) {
                            return Integer.compare(b.getValue().count, a.getValue().count);
                        }
                    });
                    for (Map.Entry<Integer, TransactionAggregate> txnEntry : txnSorted) {
                        JSONObject txnObj = new JSONObject();
                        txnObj.put("metricSetId", txnEntry.getKey());
                        txnObj.put("title", txnEntry.getValue().title);
                        txnObj.put("url", txnEntry.getValue().url);
                        txnObj.put("count", txnEntry.getValue().count);
                        txnArray.put(txnObj);
                    }
                    errObj.put("transactions", txnArray);
                }

                // Top-level summary of every distinct URL these errors fired
                // against, across all metricSetIds.
                errObj.put("urls", new JSONArray(dedupedUrls(agg.transactions)));

                // Pull the "(NNN) did not match <expected status>" code out of
                // the error string so the assistant doesn't have to regex it
                // from the long description.
                Integer observedStatus = parseObservedStatusCode(agg.description);
                // Falls back to the long text when the displayed description does not contain the
                // "(NNN) did not match" pattern.
                if (observedStatus == null && agg.longDescription != null) {
                    observedStatus = parseObservedStatusCode(agg.longDescription);
                }
                // JSONObject.NULL keeps the key present with a JSON null, whereas putting a Java
                // null would leave the key out.
                errObj.put("observedStatusCode", observedStatus == null ? JSONObject.NULL : observedStatus);

                errorsArray.put(errObj);
                count++;
            }

            result.put("errors", errorsArray);

            // Add info message
            StringBuilder note = new StringBuilder();
            // The note is built from up to three independent sentences, each ending in a space.
            if (sorted.size() > limit) {
                note.append("Showing top ").append(limit).append(" of ").append(sorted.size())
                    .append(" unique error types. ");
            }
            // Reports how many entries the 'since' cutoff removed, only when the cutoff was active
            // and dropped something.
            if (since > 0 && filteredByTime > 0) {
                note.append("Filtered out ").append(filteredByTime).append(" older errors")
                    .append(" (before timestamp ").append(since).append("). ");
            }
            if (isRunning) {
                note.append("Test is running - call again to see new errors. ");
                if (maxTimestamp > 0) {
                    // Lets a polling caller pass this value as 'since' on its next call to receive
                    // only newer errors.
                    result.put("latestErrorTimestamp", maxTimestamp);
                    note.append("Use 'since': ").append(maxTimestamp)
                        .append(" to get only newer errors on next call.");
                }
            }
            if (note.length() > 0) {
                // trim removes the trailing space left by the last appended sentence.
                result.put("note", note.toString().trim());
            }

            return result;

        } catch (JSONException e) {
            // JSON build failures surface as an unchecked RuntimeException rather than as a
            // partial result.
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }
    
    /**
     * Get errors from the LoadtestAnalysisFacade for saved test results.
     * This is used when no errors are held in memory for a test that is not running.
     */
    private JSONObject getErrorsFromFacade(LoadtestResult testResult, int limit, String filter) throws Exception {
        // Reads errors through the analysis facade; each ErrorModel carries its own count instead
        // of being one occurrence.
        LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(testResult);
        List<ErrorModel> errorModels = analysis.getErrors();
        
        // ErrorModel doesn't have isWarningOnly - all errors from this source are reported as errors
        
        JSONObject result = new JSONObject();
        result.put("testName", testResult.getName());
        result.put("isRunning", false);
        // Marks this response as coming from the facade path; unlike the live path it has no
        // occurrence times, details, showingTop or polling hint.
        result.put("source", "wpt_facade");
        
        // A null or empty model list yields a zeroed response with the same keys as the live empty
        // case.
        if (errorModels == null || errorModels.isEmpty()) {
            result.put("totalErrors", 0);
            result.put("totalWarnings", 0);
            result.put("uniqueErrors", 0);
            result.put("errors", new JSONArray());
            result.put("message", "No errors found in this load test result");
            return result;
        }
        
        // Aggregate by description
        Map<String, AggregatedError> aggregated = new java.util.LinkedHashMap<>();
        // Unlike the live path, this total is summed after the text filter, so the percentages
        // here are relative to the filtered set.
        int totalCount = 0;
        
        for (ErrorModel model : errorModels) {
            String desc = model.getDescription();
            // Null or empty descriptions are grouped under "Unknown error", and the text filter is
            // then applied to that label.
            if (desc == null || desc.isEmpty()) {
                desc = "Unknown error";
            }
            
            // Apply filter if specified
            if (filter != null && !filter.isEmpty()) {
                if (!desc.toLowerCase().contains(filter.toLowerCase())) {
                    continue;
                }
            }
            
            int count = model.getCount();
            // A non-positive count is taken as one occurrence; for example, count 0 adds 1 to both
            // totals.
            if (count <= 0) {
                count = 1; // Default to 1 if not specified
            }
            totalCount += count;
            
            // The grouping key is the description alone, with no warning prefix, because every
            // entry here is treated as an error.
            AggregatedError agg = aggregated.get(desc);
            if (agg == null) {
                agg = new AggregatedError();
                agg.description = desc;
                agg.isWarning = false; // Facade ErrorModel doesn't distinguish; treat as error
                agg.count = 0;
                aggregated.put(desc, agg);
            }
            agg.count += count;
            
            // For PlaybackErrors, track per-transaction (metricSetId) counts with title and URL
            com.aldelix.util.Error rawError = model.getError();
            // When the model wraps a PlaybackError, its whole count is credited to that
            // metricSetId, so the transaction counts add up to the group count.
            if (rawError instanceof com.aldelix.trainer.model.PlaybackError) {
                com.aldelix.trainer.model.PlaybackError pe = 
                    (com.aldelix.trainer.model.PlaybackError) rawError;
                int metricId = pe.getMetricSetId();
                TransactionAggregate txn = agg.transactions.get(metricId);
                if (txn == null) {
                    txn = new TransactionAggregate();
                    txn.title = pe.getTxnTitle(testResult);
                    txn.url = pe.getURL(testResult);
                    txn.count = 0;
                    agg.transactions.put(metricId, txn);
                }
                txn.count += count;
            }
        }
        
        // Sort by count descending
        List<Map.Entry<String, AggregatedError>> sorted = new ArrayList<>(aggregated.entrySet());
        // List.sort is stable and the map is a LinkedHashMap, so groups with equal counts keep the
        // facade's order.
        sorted.sort(new Comparator<Map.Entry<String, AggregatedError>>() {
            @Override
            public int compare(Map.Entry<String, AggregatedError> a, Map.Entry<String, AggregatedError> b) {
                return Integer.compare(b.getValue().count, a.getValue().count);
            }
        });
        
        result.put("totalErrors", totalCount);
        result.put("totalWarnings", 0);
        result.put("uniqueErrors", sorted.size());
        
        JSONArray errorsArray = new JSONArray();
        int idx = 0;
        for (Map.Entry<String, AggregatedError> entry : sorted) {
            if (idx >= limit) break;
            AggregatedError agg = entry.getValue();
            
            JSONObject errObj = new JSONObject();
            errObj.put("description", entry.getKey());
            errObj.put("count", agg.count);
            errObj.put("isWarning", false);
            // Numeric percentage rounded to two decimals: 1 of 3 gives round(3333.33) = 3333, then
            // 33.33. Note the key differs from the live path's string "percentageOfTotal".
            errObj.put("percentage", totalCount > 0 ? 
                Math.round((agg.count * 10000.0) / totalCount) / 100.0 : 0);
            
            // Add transaction info for errors (helps identify which transactions have errors)
            if (!agg.transactions.isEmpty()) {
                JSONArray txnArray = new JSONArray();
                // Sort transactions by count descending
                List<Map.Entry<Integer, TransactionAggregate>> txnSorted = 
                    new ArrayList<>(agg.transactions.entrySet());
                Collections.sort(txnSorted, new Comparator<Map.Entry<Integer, TransactionAggregate>>() {
                    @Override
                    public int compare(Map.Entry<Integer, TransactionAggregate> a, 
                                     Map.Entry<Integer, TransactionAggregate> b) {
                        return Integer.compare(b.getValue().count, a.getValue().count);
                    }
                });
                for (Map.Entry<Integer, TransactionAggregate> txnEntry : txnSorted) {
                    JSONObject txnObj = new JSONObject();
                    txnObj.put("metricSetId", txnEntry.getKey());
                    txnObj.put("title", txnEntry.getValue().title);
                    txnObj.put("url", txnEntry.getValue().url);
                    txnObj.put("count", txnEntry.getValue().count);
                    txnArray.put(txnObj);
                }
                errObj.put("transactions", txnArray);
            }

            // Top-level summary of every distinct URL these errors fired against.
            errObj.put("urls", new JSONArray(dedupedUrls(agg.transactions)));

            // Pull the "(NNN) did not match <expected status>" code out of the
            // error string so the assistant doesn't have to regex it.
            Integer observedStatus = parseObservedStatusCode(entry.getKey());
            // Here only the description key is parsed, since the facade path stores no long
            // description.
            errObj.put("observedStatusCode", observedStatus == null ? JSONObject.NULL : observedStatus);

            errorsArray.put(errObj);
            idx++;
        }
        
        result.put("errors", errorsArray);
        
        // Only the truncation sentence is ever added as a note on this path.
        if (sorted.size() > limit) {
            result.put("note", "Showing top " + limit + " of " + sorted.size() + " unique error types.");
        }
        
        return result;
    }
    
    /**
     * Matches a status code mismatch such as {@code "(302) did not match ..."}.
     * Captures the 3-digit number inside the parens.
     */
    private static final java.util.regex.Pattern STATUS_MISMATCH_PATTERN =
            java.util.regex.Pattern.compile("\\((\\d{3})\\)\\s+did\\s+not\\s+match");

    /**
     * Finds the first "(ddd) did not match" anywhere in the text; for example, "Status (302) did
     * not match 200" yields 302. Returns null for null input or when there is no match.
     */
    public static Integer parseObservedStatusCode(String description) {
        if (description == null) return null;
        java.util.regex.Matcher m = STATUS_MISMATCH_PATTERN.matcher(description);
        if (!m.find()) return null;
        try {
            return Integer.valueOf(m.group(1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Return a sorted, de-duplicated list of every non-null, non-empty URL across the
     * supplied transactions map.
     */
    public static List<String> dedupedUrls(Map<Integer, TransactionAggregate> transactions) {
        // A TreeSet both removes duplicates and sorts naturally; for example, URLs "/b", "/a",
        // "/b" give ["/a", "/b"]. A null map yields a new empty list, never null.
        SortedSet<String> uniq = new TreeSet<>();
        if (transactions != null) {
            for (TransactionAggregate t : transactions.values()) {
                if (t != null && t.url != null && !t.url.isEmpty()) {
                    uniq.add(t.url);
                }
            }
        }
        return new ArrayList<>(uniq);
    }

    /**
     * Per-transaction-per-error aggregation data for tracking which transactions
     * contributed to each error type. metricSetId is the map key in AggregatedError.
     */
    public static class TransactionAggregate {
        /**
         * Public mutable fields; callers fill title and url once and accumulate count, which may
         * add more than one per error on the facade path.
         */
        public String title;
        public String url;
        public int count;
    }

    /**
     * Internal class for aggregating errors.
     */
    static class AggregatedError {
        /**
         * Text shown as the group's description; on the live path it is the long text when
         * present, on the facade path the grouping key.
         */
        String description;
        String longDescription;
        boolean isWarning;
        int count;
        long firstOccurrence;
        long lastOccurrence;
        /**
         * A HashMap, so transaction order in the output comes only from the count sort applied
         * when the JSON is built.
         */
        Map<Integer, TransactionAggregate> transactions = new HashMap<>();  // metricSetId -> TransactionAggregate
    }
}
