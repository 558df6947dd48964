/*
 * Answers manual-lookup calls from the model: execute trims the query, clamps the requested result
 * count, asks the shared ManualIndex for matching sections and returns them as title, url and
 * snippet rows. The result always carries status, results and the echoed query. A note is added
 * when the index cannot be loaded or nothing matches, and it tells the model how to respond. The
 * name, description and input schema tell the model how to call the tool and how to cite what it
 * gets back.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.trainer.asm.assistant.manual.ManualIndex;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-text search over the indexed Load Tester user manual. Lets the model answer "how do I do X"
 * and concept questions from the documentation, backed by {@link ManualIndex}.
 */
public class ManualSearchTool implements McpTool {

    /**
     * Used when the caller omits maxResults. The schema description states the same default of 5
     * and cap of 10, so these constants and that text must change together.
     */
    private static final int DEFAULT_MAX_RESULTS = 5;
    private static final int MAX_RESULTS_CAP = 10;

    @Override
    public String getName() {
        return "search_manual";
    }

    @Override
    public String getDescription() {
        return "Search the WebPerformance Load Tester user manual (full-text BM25 search over docs.product-manual.example) "
                + "for how to do something in the product, where a feature lives, whether a capability exists, or a "
                + "conceptual explanation. Use this for ANY documentation or how-to question about the product. "
                + "Answer only from the returned sections and cite each one as a markdown link using its 'title' as the "
                + "link text and its 'url' as the target, e.g. [Section Title](url); do not paste bare URLs and do not "
                + "answer product-documentation questions from memory.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            JSONObject properties = new JSONObject();

            JSONObject query = new JSONObject();
            query.put("type", "string");
            query.put("description", "What to look up in the manual, in natural language "
                    + "(e.g. 'how to upload a different file per virtual user').");
            properties.put("query", query);

            JSONObject maxResults = new JSONObject();
            maxResults.put("type", "integer");
            maxResults.put("description", "Maximum manual sections to return (default 5, max 10).");
            properties.put("maxResults", maxResults);

            schema.put("properties", properties);
            schema.put("required", new JSONArray().put("query"));
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        // A missing query becomes an empty string rather than null, so later isEmpty checks are
        // enough. Because of the trim, a query of only spaces also counts as empty.
        String query = args.optString("query", "").trim();
        int maxResults = args.optInt("maxResults", DEFAULT_MAX_RESULTS);
        // Clamps the count into 1..10: a request of 0 or -3 becomes 1, 25 becomes 10, and an
        // omitted value gives 5.
        if (maxResults < 1) {
            maxResults = 1;
        } else if (maxResults > MAX_RESULTS_CAP) {
            maxResults = MAX_RESULTS_CAP;
        }

        JSONObject result = new JSONObject();
        result.put("query", query);

        ManualIndex index = ManualIndex.getInstance();
        // This branch returns before any search. The query is echoed but results stay empty, and
        // the status value tells this case apart from a plain miss.
        if (!index.isAvailable()) {
            // Report the index as unavailable instead of failing the call.
            result.put("status", "unavailable");
            result.put("results", new JSONArray());
            result.put("note", "The manual search index could not be loaded (offline or the docs site is "
                    + "unreachable). Tell the user documentation search is temporarily unavailable; only "
                    + "answer from your own knowledge if you are confident.");
            return result;
        }

        JSONArray results = new JSONArray();
        // An empty query skips the search entirely but still reports status ok, then falls through
        // to the no-match note below.
        if (!query.isEmpty()) {
            List<ManualIndex.Hit> hits = index.search(query, maxResults);
            for (ManualIndex.Hit hit : hits) {
                JSONObject row = new JSONObject();
                row.put("title", hit.getTitle());
                row.put("url", hit.getUrl());
                row.put("snippet", hit.getSnippet());
                results.put(row);
            }
        }
        result.put("status", "ok");
        result.put("results", results);
        if (results.length() == 0) {
            result.put("note", "No matching manual sections. Do not invent an answer; tell the user you "
                    + "couldn't find it in the manual and suggest rephrasing.");
        }
        return result;
    }
}
