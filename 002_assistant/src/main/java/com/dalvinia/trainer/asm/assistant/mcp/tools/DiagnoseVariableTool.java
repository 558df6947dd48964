package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.JsonArrayCollectorExtractor;
import com.dalvinia.net.http.extractor.ScriptedExtractor;
import com.dalvinia.net.http.filter.HttpFilter;
import com.dalvinia.net.http.filter.HttpFilterList;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.Enumeration;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Diagnose why a user variable is not available at replay time. Given a
 * variable name, scan the test case for every extractor that can populate it
 * and every Filter-API binding that references it. Returns the matches
 * together with context-sensitive suggestions.
 *
 * <p>
 * Three lookup strategies are applied to each extractor:
 * <ol>
 * <li><b>Exact</b>: the extractor's {@code getUserVariableNames()} includes the
 * requested name verbatim.</li>
 * <li><b>Array-collector family</b>: the extractor is a
 * {@link JsonArrayCollectorExtractor} whose {@code variableBaseName} is a
 * prefix of the requested name AND the suffix is a non-negative integer or the
 * literal string {@code count}.</li>
 * <li><b>Scripted wildcard</b>: the extractor is a
 * {@link ScriptedExtractor}. Script output is not statically introspectable, so
 * these are flagged as POSSIBLE producers rather than positive matches.</li>
 * </ol>
 *
 * <p>
 * Two invocation modes:
 * <ul>
 * <li><b>Whole-case scan</b> (default): {@code diagnose_variable(variableName)}
 * -- scans every page's extractors and filter bindings.</li>
 * <li><b>Scoped scan</b>: {@code diagnose_variable(variableName, pageIndex)} or
 * {@code (variableName, pageIndex, transactionIndex)} -- narrows the scan to a
 * single page or transaction.</li>
 * </ul>
 *
 * <p>
 * <b>Consumer-context mode</b>: pass {@code consumerPageIndex} +
 * {@code consumerTransactionIndex} (independent of the scan-scope
 * {@code pageIndex} / {@code transactionIndex}) to rank producers by wire-time
 * validity for a specific target. Adds runsBeforeConsumer on each declaration,
 * validProducersForConsumer (filtered to producers that run before the
 * consumer), and suggestedWireTarget (the last-valid producer). When the
 * requested name is an ASM equivalency family member ({@code # BASE [N]}) and
 * no producer of it is wire-valid, familyAlternatives lists wire-valid
 * neighbors in the same family.
 */
public class DiagnoseVariableTool implements McpTool {

    /**
     * Matches the "# VARNAME [N]" pattern used by ASM-generated variables.
     */
    private static final Pattern ASM_PATTERN = Pattern.compile("^#\\s.+\\[\\d+\\]$");

    /**
     * Matches the {@code baseName_N} family used by
     * {@link JsonArrayCollectorExtractor} (e.g., {@code bookingIds_0},
     * {@code bookingIds_1}, {@code bookingIds_count}). Requires an underscore
     * separator followed by a non-negative integer OR the literal
     * {@code count} suffix.
     *
     * <p>
     * The capture group is the prefix before {@code _<digits|count>}. We then
     * check that an array-collector extractor actually declares that prefix
     * as its {@code variableBaseName} before claiming a match -- without
     * that second gate, the regex alone would produce false positives.
     */
    private static final Pattern NUMBERED_FAMILY = Pattern.compile("^(.+?)_(\\d+|count)$");

    /**
     * Matches ASM's rowset-equivalency name pattern {@code # BASE [N]}, e.g.,
     * {@code # HOTEL_REFERENCE [7]}. The base name (without the leading
     * {@code # } or trailing {@code [N]}) identifies a family shared across
     * pages.
     */
    private static final Pattern ASM_EQUIVALENCY_FAMILY = Pattern.compile("^#\\s+(.+?)\\s+\\[(\\d+)\\]$");

    private final ActiveTestCaseProvider testCaseProvider;

    public DiagnoseVariableTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "diagnose_variable";
    }

    @Override
    public String getDescription() {
        return "Trace a user-variable name to the extractor(s) that should produce it and any Filter-API bindings "
                + "that reference it. Use this when replay reports 'Missing user variable: X' to find who declares "
                + "X (or confirm nobody does). Handles ASM-generated '# NAME [N]' orphans, JsonArrayCollector "
                + "numbered families (baseName_0, _1, ..., _count), and scripted extractors (flagged as wildcard "
                + "producers since script output is not statically knowable). Returns declaring extractors, filter "
                + "bindings, and context-sensitive suggestions.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            JSONObject properties = new JSONObject();

            JSONObject varName = new JSONObject();
            varName.put("type", "string");
            varName.put("description",
                    "Exact variable name to diagnose (case-sensitive). ASM-generated names use the "
                    + "form '# NAME [N]'.");
            // minLength only documents the rule for clients; execute enforces it on its own.
            varName.put("minLength", 1);
            properties.put("variableName", varName);

            JSONObject pageIndex = new JSONObject();
            pageIndex.put("type", "integer");
            pageIndex.put("description",
                    "Optional: narrow search to a single page (1-based). Defaults to scanning every "
                    + "page of the test case.");
            pageIndex.put("minimum", 1);
            properties.put("pageIndex", pageIndex);

            JSONObject transactionIndex = new JSONObject();
            transactionIndex.put("type", "integer");
            transactionIndex.put("description",
                    "Optional: narrow search to a single transaction (1-based, requires pageIndex). "
                    + "Defaults to scanning every transaction on the page.");
            transactionIndex.put("minimum", 1);
            properties.put("transactionIndex", transactionIndex);

            JSONObject testCaseName = new JSONObject();
            testCaseName.put("type", "string");
            testCaseName.put("description",
                    "Name of the test case to inspect. Optional; defaults to the active test case.");
            properties.put("testCaseName", testCaseName);

            JSONObject consumerPageIndex = new JSONObject();
            consumerPageIndex.put("type", "integer");
            consumerPageIndex.put("description",
                    "Optional: consumer's page (1-based). When set together with consumerTransactionIndex, "
                    + "each declaring extractor is annotated with runsBeforeConsumer (true if producer "
                    + "cursor < consumer cursor). The tool also emits validProducersForConsumer, "
                    + "suggestedWireTarget, and familyAlternatives. Distinct from the existing pageIndex "
                    + "(which narrows the scan scope); consumer-context fields rank producers by validity "
                    + "for a specific wire target.");
            consumerPageIndex.put("minimum", 1);
            properties.put("consumerPageIndex", consumerPageIndex);

            JSONObject consumerTransactionIndex = new JSONObject();
            consumerTransactionIndex.put("type", "integer");
            consumerTransactionIndex.put("description",
                    "Optional: consumer's transaction (1-based). Pair with consumerPageIndex. See "
                    + "consumerPageIndex for full semantics.");
            consumerTransactionIndex.put("minimum", 1);
            properties.put("consumerTransactionIndex", consumerTransactionIndex);

            JSONArray required = new JSONArray();
            // Only variableName is required; every index and the test case name are optional.
            required.put("variableName");

            schema.put("required", required);
            schema.put("properties", properties);
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            final String variableName = args.getString("variableName");
            final String testCaseName = args.optString("testCaseName", null);
            // getInt throws JSONException for a non-integer value, which the catch below turns
            // into a RuntimeException instead of an error result.
            final Integer pageIndex = args.has("pageIndex") ? args.getInt("pageIndex") : null;
            final Integer transactionIndex =
                    args.has("transactionIndex") ? args.getInt("transactionIndex") : null;
            final Integer consumerPageIndex =
                    args.has("consumerPageIndex") ? args.getInt("consumerPageIndex") : null;
            final Integer consumerTransactionIndex =
                    args.has("consumerTransactionIndex") ? args.getInt("consumerTransactionIndex") : null;

            // getString throws when the key is absent, so in practice this check rejects the empty
            // string.
            if (variableName == null || variableName.isEmpty()) {
                return errorResult("invalid_variable_name", "variableName must not be empty.");
            }

            final HTTPTestCase testCase = resolveTestCase(testCaseName);
            if (testCase == null) {
                // A blank testCaseName is treated as absent, the same rule resolveTestCase uses.
                // So "not found" is only reported for a real name.
                if (testCaseName != null && !testCaseName.trim().isEmpty()) {
                    return errorResult("test_case_not_found",
                            "Test case '" + testCaseName + "' not found in any loaded repository.");
                }
                return errorResult("no_test_case", "No test case is currently open. Open one or pass testCaseName.");
            }

            // Consumer-context takes precedence: it ranks producers for a specific
            // wire target but still emits the declaringExtractors list for completeness.
            // The pageIndex/transactionIndex scope is ignored in this branch.
            // When consumer coords are absent, fall through to the scope-based behavior.
            if (consumerPageIndex != null && consumerTransactionIndex != null) {
                return diagnoseVariable(testCase, variableName,
                        consumerPageIndex, consumerTransactionIndex);
            }

            // transactionIndex without pageIndex is ignored here and a whole-case scan runs.
            if (pageIndex == null) {
                // Whole-case scan.
                return diagnoseVariable(testCase, variableName);
            }

            // Scoped scan: validate the page / transaction up-front so the
            // operator gets a crisp error if the caller misstated the index.
            final WebPage page = McpToolUtils.findPage(testCase, pageIndex);
            if (page == null) {
                return errorResult("invalid_page_index",
                        McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
            }
            if (transactionIndex == null) {
                return diagnoseInPage(testCase, variableName, pageIndex, page);
            }

            // The transaction is looked up again from the test case by index. The page above only
            // serves the error message's size.
            final HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
            if (txn == null) {
                return errorResult("invalid_transaction_index",
                        McpToolUtils.invalidTransactionMessage(
                                pageIndex, transactionIndex, page.getCompositeSize()));
            }

            return diagnoseInTransaction(testCase, variableName, pageIndex, transactionIndex, txn);
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Produce the full whole-case diagnosis for {@code variableName}.
     */
    public static JSONObject diagnoseVariable(HTTPTestCase testCase, String variableName) {
        // Null consumer coordinates skip enrichment entirely.
        return diagnoseVariable(testCase, variableName, null, null);
    }

    /**
     * Consumer-context-aware variant of {@link #diagnoseVariable(HTTPTestCase, String)}.
     * When {@code consumerPageIndex} and {@code consumerTransactionIndex} are both
     * non-null, the returned JSON gains the following fields:
     *
     * <ul>
     *   <li>{@code runsBeforeConsumer} on each declaringExtractor -- a boolean
     *       indicating whether the extractor's (pageIndex, transactionIndex) cursor
     *       is strictly earlier than the consumer cursor.</li>
     *   <li>{@code validProducersForConsumer} -- filtered copy of
     *       {@code declaringExtractors} containing only wire-valid entries.</li>
     *   <li>{@code suggestedWireTarget} -- the wire-valid producer whose cursor
     *       is the LATEST (omitted when no valid producer exists).</li>
     *   <li>{@code familyAlternatives} -- present only when the requested name
     *       is a member of an ASM rowset-equivalency family
     *       ({@code # BASE [N]}), no producer of it is wire-valid, AND at least
     *       one sibling in the same family is wire-valid for the consumer.</li>
     * </ul>
     */
    public static JSONObject diagnoseVariable(HTTPTestCase testCase, String variableName,
            Integer consumerPageIndex, Integer consumerTransactionIndex) {
        try {
            JSONObject result = baseResult(testCase, variableName);
            JSONArray declarations = new JSONArray();
            JSONArray filters = new JSONArray();

            int pageIdx = 1;
            // Page numbers are 1-based and follow enumeration order, matching the 1-based
            // pageIndex in the input schema and findPage.
            for (Enumeration<WebPage> pages = testCase.getChildren(); pages.hasMoreElements();) {
                WebPage page = pages.nextElement();
                scanPage(variableName, pageIdx, page, declarations, filters);
                pageIdx++;
            }

            result.put("declaringExtractors", declarations);
            result.put("filterBindings", filters);
            result.put("suggestions", suggestionsFor(variableName, declarations, filters));

            // Enrichment runs after suggestions are built, so the suggestion text never depends on
            // the consumer cursor.
            if (consumerPageIndex != null && consumerTransactionIndex != null) {
                enrichWithConsumerContext(testCase, result, variableName, declarations,
                        consumerPageIndex, consumerTransactionIndex);
            }
            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create diagnose JSON", e);
        }
    }

    /**
     * Extract the ASM rowset-equivalency base name from a variable name of
     * the form {@code # BASE [N]}. Returns {@code null} when the name is not
     * an ASM family member. Whitespace around the base name is trimmed.
     */
    public static String extractBaseName(String variableName) {
        if (variableName == null) {
            return null;
        }
        // Trimming first lets leading or trailing blanks still match. The lazy group stops at the
        // last whitespace run before the bracket, so "# HOTEL_REFERENCE [7]" yields
        // "HOTEL_REFERENCE" and "# A B [7]" yields "A B".
        Matcher m = ASM_EQUIVALENCY_FAMILY.matcher(variableName.trim());
        return m.matches() ? m.group(1) : null;
    }

    /**
     * Decorate {@code result} with consumer-context fields.
     */
    private static void enrichWithConsumerContext(HTTPTestCase testCase, JSONObject result,
            String variableName, JSONArray declarations, int consumerPageIdx, int consumerTxnIdx)
            throws JSONException {
        result.put("consumerPageIndex", consumerPageIdx);
        result.put("consumerTransactionIndex", consumerTxnIdx);

        JSONArray valid = new JSONArray();
        JSONObject suggested = null;
        // Starting at MIN_VALUE lets any valid producer's rank win the first comparison, including
        // rank 0.
        int suggestedRank = Integer.MIN_VALUE;

        for (int i = 0; i < declarations.length(); i++) {
            JSONObject decl = declarations.getJSONObject(i);
            // Missing coordinates become -1, which isBefore always rejects, so such an entry can
            // never be wire-valid.
            final int prodPage = decl.optInt("pageIndex", -1);
            final int prodTxn = decl.optInt("transactionIndex", -1);
            boolean before = isBefore(prodPage, prodTxn, consumerPageIdx, consumerTxnIdx);
            // This mutates the same JSONObject that sits in declaringExtractors, and valid and
            // suggested hold that same object. So runsBeforeConsumer also appears in
            // declaringExtractors, and all three views stay consistent.
            decl.put("runsBeforeConsumer", before);
            if (before) {
                valid.put(decl);
                int rank = rankFor(prodPage, prodTxn);
                // Strict greater-than keeps the first declaration among equal ranks, so when
                // several extractors on one transaction qualify, the lowest extractorIndex becomes
                // suggestedWireTarget.
                if (rank > suggestedRank) {
                    suggestedRank = rank;
                    suggested = decl;
                }
            }
        }

        result.put("validProducersForConsumer", valid);
        if (suggested != null) {
            result.put("suggestedWireTarget", suggested);
        }

        // Family alternatives: only surface when the requested name belongs to
        // an ASM rowset-equivalency family, no exact-wire-valid producer was
        // found, and we can locate sibling extractors. If none are found, the
        // familyAlternatives array stays empty and we omit the field entirely.
        JSONArray familyAlternatives = new JSONArray();
        String baseName = extractBaseName(variableName);
        // Siblings are searched only when the requested name has an ASM family base and nothing
        // that declares it runs before the consumer.
        if (baseName != null && valid.length() == 0) {
            findFamilyAlternatives(testCase, variableName, baseName,
                    consumerPageIdx, consumerTxnIdx, familyAlternatives);
        }
        // The field is omitted rather than emitted empty, so callers test for its presence.
        if (familyAlternatives.length() > 0) {
            result.put("familyAlternatives", familyAlternatives);
        }
    }

    /**
     * True when the producer cursor is strictly earlier than the consumer cursor
     * in (pageIndex, transactionIndex) lexicographic order. Cross-page: earlier
     * pageIndex wins regardless of transactionIndex. Same page: earlier txn wins.
     */
    private static boolean isBefore(int producerPage, int producerTxn, int consumerPage, int consumerTxn) {
        // Negative cursors are the "unknown position" sentinel from optInt and are never treated
        // as earlier than the consumer.
        if (producerPage < 0 || producerTxn < 0) {
            return false;
        }
        if (producerPage != consumerPage) {
            return producerPage < consumerPage;
        }
        return producerTxn < consumerTxn;
    }

    /** Rank producers for the suggestedWireTarget choice: most-recent wins. */
    private static int rankFor(int page, int txn) {
        // Packs the cursor into one int so that a larger value means a later cursor. For example,
        // page 2 / txn 3 gives (2 << 16) | 3 = 131075, which beats page 1 / txn 65535 = 131071.
        // The order agrees with isBefore only while transaction indexes stay below 65536 and page
        // indexes below 32768.
        return (page << 16) | (txn & 0xFFFF);
    }

    /**
     * Walk every transaction before the consumer cursor, collecting declared
     * variable names that share the same ASM equivalency base name as
     * {@code requestedVariable} (excluding the requested name itself).
     */
    private static void findFamilyAlternatives(HTTPTestCase testCase,
            String requestedVariable, String baseName,
            int consumerPage, int consumerTxn, JSONArray out) throws JSONException {
        int pageIdx = 1;
        for (Enumeration<WebPage> pages = testCase.getChildren(); pages.hasMoreElements();) {
            WebPage page = pages.nextElement();
            List<HttpTransaction> txns = page.getTransactions();
            if (txns != null) {
                int txnIdx = 1;
                for (HttpTransaction txn : txns) {
                    // Only transactions strictly before the consumer can hold alternatives. The
                    // index still advances before skipping, so the numbering stays positional and
                    // matches scanPage.
                    if (!isBefore(pageIdx, txnIdx, consumerPage, consumerTxn)) {
                        txnIdx++;
                        continue;
                    }
                    // A null transaction still consumes an index, which keeps
                    // pageIndex/transactionIndex identical to those produced by scanTransaction.
                    if (txn == null) {
                        txnIdx++;
                        continue;
                    }
                    HttpExtractorList extractors = txn.getExtractors();
                    if (extractors != null) {
                        for (int i = 0; i < extractors.size(); i++) {
                            HttpExtractor ex = extractors.get(i);
                            if (ex == null) {
                                continue;
                            }
                            Set<String> declared = ex.getUserVariableNames();
                            if (declared == null) {
                                continue;
                            }
                            for (String declaredVar : declared) {
                                // Every ASM family member shares the base, so the requested name
                                // would otherwise list itself as its own alternative.
                                if (declaredVar.equals(requestedVariable)) {
                                    // The requested name itself is not an alternative.
                                    continue;
                                }
                                String otherBase = extractBaseName(declaredVar);
                                // Compares the trimmed base from the same pattern used for the
                                // request, so whitespace differences around the base do not split
                                // a family.
                                if (otherBase != null && otherBase.equals(baseName)) {
                                    JSONObject alt = new JSONObject();
                                    alt.put("variableName", declaredVar);
                                    alt.put("pageIndex", pageIdx);
                                    alt.put("transactionIndex", txnIdx);
                                    alt.put("extractorIndex", i + 1);
                                    // Records the concrete class so callers can tell scripted and
                                    // array-collector siblings apart.
                                    alt.put("type", ex.getClass().getSimpleName());
                                    // This note restates the isBefore result for the sibling's own
                                    // cursor, which the skip above has already guaranteed.
                                    alt.put("note", "wire-valid because Page " + pageIdx
                                            + " / Transaction " + txnIdx
                                            + " runs before consumer Page " + consumerPage
                                            + " / Transaction " + consumerTxn);
                                    out.put(alt);
                                }
                            }
                        }
                    }
                    txnIdx++;
                }
            }
            pageIdx++;
        }
    }

    private static JSONObject diagnoseInPage(HTTPTestCase testCase, String variableName,
            int pageIdx, WebPage page) throws JSONException {
        JSONObject result = baseResult(testCase, variableName);
        // scopedTo tells callers that empty results cover only this page, not the whole case.
        result.put("scopedTo", "page " + pageIdx);
        JSONArray declarations = new JSONArray();
        JSONArray filters = new JSONArray();
        scanPage(variableName, pageIdx, page, declarations, filters);
        result.put("declaringExtractors", declarations);
        result.put("filterBindings", filters);
        result.put("suggestions", suggestionsFor(variableName, declarations, filters));
        return result;
    }

    private static JSONObject diagnoseInTransaction(HTTPTestCase testCase, String variableName,
            int pageIdx, int txnIdx, HttpTransaction txn) throws JSONException {
        JSONObject result = baseResult(testCase, variableName);
        // Same as the page scope, narrowed to one transaction.
        result.put("scopedTo", "page " + pageIdx + " transaction " + txnIdx);
        JSONArray declarations = new JSONArray();
        JSONArray filters = new JSONArray();
        scanTransaction(variableName, pageIdx, txnIdx, txn, declarations, filters);
        result.put("declaringExtractors", declarations);
        result.put("filterBindings", filters);
        result.put("suggestions", suggestionsFor(variableName, declarations, filters));
        return result;
    }

    private static JSONObject baseResult(HTTPTestCase testCase, String variableName) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("testCaseName", testCase.getName());
        result.put("variableName", variableName);
        // ASM_PATTERN needs only one whitespace after '#' and no space before '['. So "# X[1]"
        // counts as ASM-generated here, yet extractBaseName returns null for it because the family
        // pattern needs whitespace before the bracket. The name is also tested untrimmed here.
        result.put("isAsmGenerated", ASM_PATTERN.matcher(variableName).matches());
        return result;
    }

    private static void scanPage(String variableName, int pageIdx, WebPage page,
            JSONArray declarations, JSONArray filters) throws JSONException {
        int txnIdx = 1;
        List<HttpTransaction> txns = page.getTransactions();
        if (txns == null) {
            return;
        }
        for (HttpTransaction txn : txns) {
            // scanTransaction ignores null entries, but txnIdx still advances here, so reported
            // indexes are positions in getTransactions().
            scanTransaction(variableName, pageIdx, txnIdx, txn, declarations, filters);
            txnIdx++;
        }
    }

    private static void scanTransaction(String variableName, int pageIdx, int txnIdx,
            HttpTransaction txn, JSONArray declarations, JSONArray filters)
            throws JSONException {
        if (txn == null) {
            return;
        }
        HttpExtractorList extractors = txn.getExtractors();
        if (extractors != null) {
            for (int i = 0; i < extractors.size(); i++) {
                HttpExtractor ex = extractors.get(i);
                if (ex == null) {
                    continue;
                }
                JSONObject match = matchExtractor(variableName, ex);
                if (match != null) {
                    match.put("pageIndex", pageIdx);
                    match.put("transactionIndex", txnIdx);
                    match.put("extractorIndex", i + 1);
                    declarations.put(match);
                }
            }
        }
        HttpFilterList filterList = txn.getFilters();
        if (filterList == null) {
            return;
        }
        for (int i = 0; i < filterList.size(); i++) {
            HttpFilter f = filterList.getFilter(i);
            if (f == null) {
                continue;
            }
            // Calling equals on variableName tolerates filters whose variable name is null.
            if (variableName.equals(f.getVariableName())) {
                JSONObject b = new JSONObject();
                b.put("pageIndex", pageIdx);
                b.put("transactionIndex", txnIdx);
                b.put("filterIndex", i + 1);
                b.put("className", f.getClass().getSimpleName());
                // Description is optional; the key is left out when the filter has none.
                CharSequence d = f.getDescription();
                if (d != null) {
                    b.put("description", d.toString());
                }
                filters.put(b);
            }
        }
    }

    /**
     * Identify whether this extractor can produce the requested variable, and
     * if so how we arrived at that conclusion. Returns {@code null} when the
     * extractor has nothing to do with the requested name.
     *
     * <p>
     * For every match we annotate the decl with the facts callers need to
     * reason about wire-time behavior:
     * <ul>
     * <li>{@code requiresContent} / {@code phase} -- whether the extractor
     * reads the content, from {@link HttpExtractor#requiresContent()}.</li>
     * <li>{@code extractionSource} -- for {@link EditableHttpExtractor} matches
     * with a configured filter only, the lower-cased
     * {@link HttpMessageFilter#uniqueIdentifier()} of that filter.</li>
     * </ul>
     */
    private static JSONObject matchExtractor(String variableName, HttpExtractor extractor)
            throws JSONException {
        JSONObject info = new JSONObject();
        info.put("type", extractor.getClass().getSimpleName());

        Set<String> declared = extractor.getUserVariableNames();
        // Exact is tested first, so an array collector or scripted extractor that lists the name
        // verbatim is reported as "exact". Only exact matches carry declaredVariables.
        if (declared != null && declared.contains(variableName)) {
            info.put("matchKind", "exact");
            populateDeclared(info, declared);
            populatePhase(info, extractor);
            return info;
        }

        if (extractor instanceof JsonArrayCollectorExtractor) {
            JsonArrayCollectorExtractor jace = (JsonArrayCollectorExtractor) extractor;
            String base = jace.getVariableBaseName();
            // Without a base name the collector cannot produce a numbered family, so it falls
            // through to the scripted check and then to null.
            if (base != null) {
                Matcher m = NUMBERED_FAMILY.matcher(variableName);
                // The lazy group takes the shortest prefix that leaves a trailing _digits or
                // _count. For example, "bookingIds_12" gives "bookingIds", and "a_1_2" gives
                // "a_1". The suffix must be the lowercase literal "count".
                if (m.matches() && base.equals(m.group(1))) {
                    info.put("matchKind", "numbered_family");
                    info.put("variableBaseName", base);
                    // Path fields are added only when set, so their absence means unconfigured
                    // rather than empty.
                    if (jace.getJsonArrayPath() != null) {
                        info.put("jsonArrayPath", jace.getJsonArrayPath());
                    }
                    if (jace.getJsonFieldPath() != null) {
                        info.put("jsonFieldPath", jace.getJsonFieldPath());
                    }
                    populatePhase(info, extractor);
                    return info;
                }
            }
        }

        // Any ScriptedExtractor that failed the exact check lands here whatever the requested name
        // is. So every scripted extractor in scope is reported, and its presence alone makes
        // hasDeclaration true in suggestionsFor.
        if (extractor instanceof ScriptedExtractor) {
            // Cannot prove a positive match -- script could write any name.
            ScriptedExtractor se = (ScriptedExtractor) extractor;
            info.put("matchKind", "scripted_wildcard");
            info.put("note",
                    "Scripted extractors may produce any variable name at runtime; "
                            + "match is inferred, not proved.");
            String primary = se.getVariableName();
            // primaryVariableName is informational only and is not compared against the requested
            // name.
            if (primary != null) {
                info.put("primaryVariableName", primary);
            }
            populatePhase(info, extractor);
            return info;
        }

        return null;
    }

    private static void populateDeclared(JSONObject info, Set<String> declared) throws JSONException {
        // Using a JSONArray rather than a single "variableName" field because one
        // extractor can declare several names.
        JSONArray arr = new JSONArray();
        // Iteration order follows the extractor's Set, so the array order is not guaranteed to be
        // stable.
        for (String v : declared) {
            arr.put(v);
        }
        info.put("declaredVariables", arr);
    }

    /**
     * Record whether the extractor requires content and which phase it runs in.
     * For {@link EditableHttpExtractor} subclasses with a configured
     * {@link HttpMessageFilter}, also record the extraction source.
     */
    private static void populatePhase(JSONObject info, HttpExtractor extractor) throws JSONException {
        info.put("requiresContent", extractor.requiresContent());
        // phase is derived from the same requiresContent value, so the two fields never disagree.
        info.put("phase", extractor.requiresContent() ? "content" : "not_content");
        if (extractor instanceof EditableHttpExtractor) {
            HttpMessageFilter filter = ((EditableHttpExtractor) extractor).getHttpMessageFilter();
            if (filter != null) {
                // Lower-casing lets callers compare the source without caring about the
                // identifier's case.
                info.put("extractionSource", filter.uniqueIdentifier().toLowerCase());
            }
        }
    }

    private static JSONArray suggestionsFor(String variableName, JSONArray declarations,
            JSONArray filters) throws JSONException {
        JSONArray suggestions = new JSONArray();
        boolean asmGenerated = ASM_PATTERN.matcher(variableName).matches();
        boolean hasDeclaration = declarations.length() > 0;
        boolean hasFilterBinding = filters.length() > 0;

        // The ASM branch wins even when filter bindings exist. The legacy-binding note below is
        // still appended in that case.
        if (!hasDeclaration && asmGenerated) {
            suggestions.put("Variable is ASM-generated (# prefix with [N] suffix) but no "
                    + "current extractor declares it. It was likely captured on a deleted "
                    + "page. Either (a) create a new extractor that produces this name, "
                    + "(b) rebind the fields that reference it to a different variable, "
                    + "or (c) if it is a constant (like a row index), use a scripted "
                    + "extractor that returns the literal value.");
        } else if (!hasDeclaration && !hasFilterBinding) {
            suggestions.put("No extractor declares this variable and no Filter-API binding "
                    + "references it. Check the exact spelling (case-sensitive) or confirm "
                    + "the extractor was actually created.");
        } else if (!hasDeclaration) {
            suggestions.put("Filter-API bindings reference this variable but no extractor "
                    + "declares it. If these bindings are orphans from a deleted page, use "
                    + "clear_filter_binding to remove them.");
        }

        // Phase-ordering advisory for header-phase scripted extractors.
        checkPhaseOrdering(declarations, suggestions);

        // This is added independently of the branches above, so a name with bindings can receive
        // two suggestions about them.
        if (hasFilterBinding) {
            suggestions.put("Legacy Filter-API binding(s) exist. The Filter API is invisible "
                    + "to list_header_datasources / list_field_datasources. Use "
                    + "clear_filter_binding to remove orphaned bindings and "
                    + "configure_header_datasource / configure_field_datasource for new "
                    + "substitutions.");
        }
        return suggestions;
    }

    /**
     * Warn about the first {@link ScriptedExtractor} match with
     * {@code requiresContent=false}: it runs in the header phase, before
     * body-reading extractors on the same transaction, so a script that
     * depends on their variables will not see them.
     */
    private static void checkPhaseOrdering(JSONArray declarations, JSONArray suggestions)
            throws JSONException {
        // Find any scripted_wildcard match with requiresContent=false.
        JSONObject headerScripted = null;
        // Only the first header-phase scripted match produces a hint; later ones on other
        // transactions are not reported.
        for (int i = 0; i < declarations.length(); i++) {
            JSONObject d = declarations.getJSONObject(i);
            if ("scripted_wildcard".equals(d.optString("matchKind"))
                    && !d.optBoolean("requiresContent", false)) {
                headerScripted = d;
                break;
            }
        }
        if (headerScripted == null) {
            return;
        }
        // The hint is generic but self-identifies the (pageIndex, transactionIndex)
        // of the suspicious match.
        int pageIndex = headerScripted.getInt("pageIndex");
        int txnIndex = headerScripted.getInt("transactionIndex");
        suggestions.put("Scripted extractor at page " + pageIndex + " transaction " + txnIndex
                + " has requiresContent=false, so it runs in the header phase BEFORE "
                + "body-reading extractors on the same transaction. If the script reads "
                + "variables set by another extractor on this transaction, recreate it "
                + "with requiresBody=true.");
    }

    private HTTPTestCase resolveTestCase(String testCaseName) {
        // A non-blank name resolves across loaded repositories; otherwise the provider's active
        // test case is used, which may be null.
        if (testCaseName != null && !testCaseName.trim().isEmpty()) {
            return ListPagesTool.resolveTestCase(testCaseName);
        }
        return testCaseProvider.getActiveTestCase();
    }

    private JSONObject errorResult(String error, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error", error);
            result.put("message", message);
        } catch (JSONException e) {
            // Should not happen with well-formed keys.
        }
        return result;
    }
}
