/*
 * Reads the open test case from the provider on every call and runs two independent scans over it.
 * The first walks each page and transaction and checks the data source behind each request header,
 * form field and query parameter; any variable or auth token reference is looked up through
 * DiagnoseVariableTool, and each one with no declaring extractor is reported with its location.
 * The second reads the detection rule property files and reports each enabled read/sread rule
 * whose search pattern equals no RegExExtractor pattern anywhere in the test case. ready is true
 * only when both lists are empty; verificationCurrent is reported beside it and does not change
 * it.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.filing.PreferenceFolder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.VerificationState;
import com.dalvinia.trainer.asm.assistant.mcp.tools.detectionrules.DetectionRuleStorage;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.BearerTokenValueDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Structural preflight check. Enumerates problems that will cause a replay
 * of the active test case to fail with 'Missing user variable' before the
 * user runs a replay, so the model can declare the test case "configured"
 * only when this tool reports readiness.
 * <p>The tool is scoped to structural issues detectable from the test-case
 * model alone; replay-time errors cannot be caught statically.</p>
 * <p>Two classes of issue are reported:</p>
 * <ol>
 *   <li>${var} / auth_token references in a request whose variable is not
 *       declared by any extractor in the test case.</li>
 *   <li>Enabled variable-producing detection rules that have no matching
 *       RegExExtractor in the test case - typically because run_asm was
 *       not run, or because an ASM-generated extractor was deleted.</li>
 * </ol>
 */
public class CheckTestCaseReadyForReplayTool implements McpTool {

    /**
     * Queried afresh in each execute, so the result always reflects whichever test case is open at
     * call time.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public CheckTestCaseReadyForReplayTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "check_test_case_ready_for_replay";
    }

    @Override
    public String getDescription() {
        return "Call this before declaring a replay-prep task complete, and before " +
               "running a replay if you have made mutations since the last replay. " +
               "Returns a structured list of ${var} references that will cause " +
               "'Missing user variable' errors at replay, and any enabled " +
               "variable-producing detection rules that have no matching extractor " +
               "(typically because run_asm was not called, or an ASM-generated " +
               "extractor was manually deleted). If ready: false, do not claim " +
               "the test case is configured — fix each item or call run_asm and " +
               "re-check. This tool is also the authoritative answer for " +
               "'does extractor X exist on page P transaction T' — do not assert " +
               "extractor existence or absence at a specific location without " +
               "either this tool's output or list_extractors(pageIndex=P, " +
               "transactionIndex=T) in the prior turn.";
    }

    @Override
    public JSONObject getInputSchema() {
        // An empty properties object and an empty required list mean the tool takes no arguments;
        // execute never reads args.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            schema.put("properties", new JSONObject());
            schema.put("required", new JSONArray());
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
        // With nothing open the tool answers with success false and an error code instead of
        // throwing.
        if (testCase == null) {
            return errorResult("no_test_case",
                    "No test case is currently open. Open a test case and try again.");
        }

        JSONObject result = new JSONObject();
        result.put("success", true);
        result.put("testCaseName", testCase.getName());

        // Walk the test case; emit an entry for every ${var} / auth_token whose
        // variable has no declaring extractor anywhere in the test case.
        // Include location info so users can act on it.
        JSONArray unresolved = collectUnresolvedVariableReferences(testCase);
        result.put("unresolvedVariableReferences", unresolved);

        // Enabled variable-producing detection rules with no matching extractor.
        // Compare RegExExtractor.getPattern().pattern() against each enabled
        // read/sread rule's "search.pattern" property.
        JSONArray rulesNotDeployed = collectEnabledRulesWithNoMatchingExtractor(testCase);
        result.put("enabledRulesWithNoMatchingExtractor", rulesNotDeployed);

        // The two arrays describe static structure only; verificationCurrent
        // adds the verification state tracked for this test case.
        boolean ready = unresolved.length() == 0 && rulesNotDeployed.length() == 0;
        // ready depends only on the two arrays, so it can be true while verificationCurrent is
        // false.
        result.put("ready", ready);
        // A null state means nothing is tracked for this test case, and that case is reported as
        // current (true).
        VerificationState vs = VerificationState.peekTestCase(testCase);
        result.put("verificationCurrent",
                vs == null || vs.verificationCurrent());
        return result;
    }

    /**
     * The declared map is shared across every transaction, so each distinct variable is diagnosed
     * at most once per call. Entries are still emitted per location: one undeclared variable used
     * in three headers produces three entries.
     */
    private JSONArray collectUnresolvedVariableReferences(HTTPTestCase testCase) throws JSONException {
        // Cache of variable name -> declared, so each variable is diagnosed once.
        Map<String, Boolean> declared = new LinkedHashMap<>();
        JSONArray unresolved = new JSONArray();

        // Page and transaction indices are 1-based, matching the pageIndex/transactionIndex used
        // by the other tools.
        int pageIdx = 1;
        Enumeration<WebPage> pages = testCase.getChildren();
        while (pages.hasMoreElements()) {
            WebPage page = pages.nextElement();
            int txnIdx = 1;
            List<HttpTransaction> txns = page.getTransactions();
            if (txns != null) {
                // The index advances for every list element, including null ones the scan skips,
                // so it stays aligned with list position; for transactions [A, null, B], B is
                // reported as 3.
                for (HttpTransaction txn : txns) {
                    scanTransactionForVariableReferences(testCase, pageIdx, txnIdx, txn, declared, unresolved);
                    txnIdx++;
                }
            }
            // The page index advances even when a page has no transaction list, so later pages
            // keep their true positions.
            pageIdx++;
        }
        return unresolved;
    }

    private void scanTransactionForVariableReferences(HTTPTestCase testCase,
                                                       int pageIdx, int txnIdx,
                                                       HttpTransaction txn,
                                                       Map<String, Boolean> declared,
                                                       JSONArray unresolved) throws JSONException {
        // Transactions without a request have no fields to scan and contribute no entries.
        if (txn == null || txn.getRequest() == null) return;
        HttpRequestFieldFacade requestFacade = new HttpRequestFieldFacade(txn);

        // Headers
        for (NameValueFieldFacade header : McpToolUtils.getHeaders(requestFacade)) {
            FieldFacade valueFacade = header.getValue();
            // A name that cannot be read becomes null, and buildEntry then leaves fieldName out of
            // the entry.
            String headerName = safeName(header.getName());
            VariableRef ref = classifyVariableRef(valueFacade);
            // Fields whose value comes from any other source, such as a literal, are not
            // references and are skipped.
            if (ref == null) continue;
            // Classifying first means diagnoseVariable only runs for names that are actually
            // referenced.
            if (isDeclared(testCase, ref.variableName, declared)) continue;
            unresolved.put(buildEntry(pageIdx, txnIdx, "header", headerName, ref));
        }

        // Form fields
        for (NameValueBinaryFieldFacade field : McpToolUtils.getFormFields(requestFacade)) {
            BaseBinaryFieldFacade valueFacade = field.getValue();
            String fieldName = safeDisplayName(field);
            VariableRef ref = classifyVariableRef(valueFacade);
            if (ref == null) continue;
            if (isDeclared(testCase, ref.variableName, declared)) continue;
            unresolved.put(buildEntry(pageIdx, txnIdx, "form_field", fieldName, ref));
        }

        // Query parameters
        for (NameValueBinaryFieldFacade param : McpToolUtils.getQueryParameters(requestFacade)) {
            BaseBinaryFieldFacade valueFacade = param.getValue();
            String paramName = safeDisplayName(param);
            VariableRef ref = classifyVariableRef(valueFacade);
            if (ref == null) continue;
            if (isDeclared(testCase, ref.variableName, declared)) continue;
            unresolved.put(buildEntry(pageIdx, txnIdx, "query_parameter", paramName, ref));
        }
    }

    /**
     * Holds the variable name and its source kind, which buildEntry copies verbatim into the
     * reported entry.
     */
    private static final class VariableRef {
        final String variableName;
        final String sourceType; // "variable" for UserStateSource, "auth_token" for BearerTokenValueDataSource

        VariableRef(String variableName, String sourceType) {
            this.variableName = variableName;
            this.sourceType = sourceType;
        }
    }

    /**
     * The bearer-token source is tested before the user-state source; any other source type, or a
     * null one, yields null and is not reported.
     */
    private static VariableRef classifyVariableRef(FieldFacade valueFacade) {
        if (valueFacade == null) return null;
        DataSource src = valueFacade.getCurrentSource(true);
        if (src instanceof BearerTokenValueDataSource) {
            BearerTokenValueDataSource btds = (BearerTokenValueDataSource) src;
            return new VariableRef(btds.getVariableName(), "auth_token");
        }
        if (src instanceof UserStateSource) {
            UserStateSource uss = (UserStateSource) src;
            return new VariableRef(uss.getVariableName(), "variable");
        }
        return null;
    }

    /** Binary-facade variant of {@link #classifyVariableRef(FieldFacade)} for
     * form fields and query parameters. */
    private static VariableRef classifyVariableRef(BaseBinaryFieldFacade valueFacade) {
        if (valueFacade == null) return null;
        DataSource src = valueFacade.getCurrentSource(true);
        if (src instanceof BearerTokenValueDataSource) {
            BearerTokenValueDataSource btds = (BearerTokenValueDataSource) src;
            return new VariableRef(btds.getVariableName(), "auth_token");
        }
        if (src instanceof UserStateSource) {
            UserStateSource uss = (UserStateSource) src;
            return new VariableRef(uss.getVariableName(), "variable");
        }
        return null;
    }

    private static boolean isDeclared(HTTPTestCase testCase, String variableName,
                                      Map<String, Boolean> cache) throws JSONException {
        // A reference with a null or empty name counts as declared, so it never produces an entry.
        if (variableName == null || variableName.isEmpty()) return true;
        Boolean cached = cache.get(variableName);
        // Cached results include false, so an undeclared name is not re-diagnosed for its later
        // occurrences.
        if (cached != null) {
            return cached;
        }
        // Delegate to DiagnoseVariableTool so "declared" means the same
        // as in diagnose_variable.
        JSONObject lineage = DiagnoseVariableTool.diagnoseVariable(testCase, variableName);
        JSONArray declaringExtractors = lineage.optJSONArray("declaringExtractors");
        // A missing or empty declaringExtractors array means undeclared.
        boolean isDecl = declaringExtractors != null && declaringExtractors.length() > 0;
        cache.put(variableName, isDecl);
        return isDecl;
    }

    private static JSONObject buildEntry(int pageIdx, int txnIdx, String fieldType,
                                          String fieldName, VariableRef ref) throws JSONException {
        JSONObject entry = new JSONObject();
        entry.put("pageIndex", pageIdx);
        entry.put("transactionIndex", txnIdx);
        entry.put("fieldType", fieldType);
        // fieldName is omitted rather than written as null when the name could not be read.
        if (fieldName != null) entry.put("fieldName", fieldName);
        entry.put("variableName", ref.variableName);
        entry.put("sourceType", ref.sourceType);
        return entry;
    }

    /**
     * Reads every .properties file in the detection rule folder and reports rules that are
     * enabled, of type read or sread, have a non-empty search.pattern, and whose pattern is absent
     * from the test case. The match is exact string equality between the raw property value and
     * Pattern.pattern(), with no trimming or normalisation, so a pattern differing only in
     * whitespace is reported as not deployed.
     */
    private JSONArray collectEnabledRulesWithNoMatchingExtractor(HTTPTestCase testCase) throws JSONException {
        // Gather existing RegExExtractor patterns on the test case.
        Set<String> extractorPatterns = collectExtractorPatterns(testCase);

        JSONArray out = new JSONArray();

        PreferenceFolder dfcFolder = DetectionRuleStorage.dfcFolder();
        Collection<PreferenceFile> rs = dfcFolder.listFiles(".properties");
        // Sort for stable output.
        List<PreferenceFile> sorted = new ArrayList<>(rs);
        // Sorting by file name makes the entry order the same on every call, whatever order
        // listFiles returns.
        Collections.sort(sorted, new Comparator<PreferenceFile>() {
            @Override
            public int compare(PreferenceFile a, PreferenceFile b) {
                return a.getDestination().getName().compareTo(b.getDestination().getName());
            }
        });
        for (PreferenceFile prefFile : sorted) {
            String fileName = prefFile.getDestination().getName();
            // Any file whose name contains README is skipped, whatever else the name holds.
            if (fileName.contains("README")) continue;

            Properties props = new Properties();
            try (InputStream is = prefFile.openSource()) {
                // A null stream skips the rule; the try-with-resources still closes nothing and
                // moves on.
                if (is == null) continue;
                props.load(is);
            } catch (Exception e) {
                // A file that fails to load simply does not appear in the output; no error is
                // reported for it.
                continue; // Skip unreadable files.
            }

            // A missing detector defaults to an empty string, which then fails the read/sread test
            // below and is skipped.
            String detector = props.getProperty("detector", "");
            // A detector starting with "disabled" marks the rule as off.
            if (detector.toLowerCase().startsWith("disabled")) {
                continue;
            }
            // Trimming and lowercasing let values such as " SRead " pass, while the entry reports
            // the trimmed text in its own case.
            String trimmedDetector = detector.trim();
            String lower = trimmedDetector.toLowerCase();
            if (!"read".equals(lower) && !"sread".equals(lower)) {
                // Only read/sread rules produce user variables.
                continue;
            }
            String searchPattern = props.getProperty("search.pattern");
            if (searchPattern == null || searchPattern.isEmpty()) {
                continue;
            }
            // One extractor with an identical pattern anywhere in the test case satisfies the
            // rule, whatever page or transaction it sits on.
            if (extractorPatterns.contains(searchPattern)) {
                continue;
            }
            JSONObject entry = new JSONObject();
            // replace strips every ".properties" occurrence, so "login.properties" becomes
            // "login".
            entry.put("ruleName", fileName.replace(".properties", ""));
            entry.put("detectorType", trimmedDetector);
            entry.put("reason", "Rule is enabled (detectorType=" + trimmedDetector + ") and produces a "
                    + "user variable, but no RegExExtractor in the test case uses its "
                    + "search.pattern. Run run_asm to materialize extractors from this "
                    + "rule, or remove the rule if it is not needed.");
            out.put(entry);
        }
        return out;
    }

    /**
     * Gathers the pattern text of every RegExExtractor across all pages and transactions into a
     * set; null transactions, null extractor lists and extractors without a compiled pattern are
     * skipped.
     */
    private static Set<String> collectExtractorPatterns(HTTPTestCase testCase) {
        Set<String> patterns = new HashSet<>();
        Enumeration<WebPage> pages = testCase.getChildren();
        while (pages.hasMoreElements()) {
            WebPage page = pages.nextElement();
            List<HttpTransaction> txns = page.getTransactions();
            if (txns == null) continue;
            for (HttpTransaction txn : txns) {
                if (txn == null) continue;
                HttpExtractorList extractors = txn.getExtractors();
                if (extractors == null) continue;
                for (int i = 0; i < extractors.size(); i++) {
                    HttpExtractor ex = extractors.get(i);
                    if (ex instanceof RegExExtractor) {
                        Pattern p = ((RegExExtractor) ex).getPattern();
                        if (p != null) {
                            patterns.add(p.pattern());
                        }
                    }
                }
            }
        }
        return patterns;
    }

    /**
     * Returns null for a null facade or when reading the value throws, so a bad header name never
     * aborts the scan.
     */
    private static String safeName(FieldFacade nameFacade) {
        if (nameFacade == null) return null;
        try {
            return nameFacade.getStringValue();
        } catch (Exception e) {
            return null;
        }
    }

    /** Binary counterpart to {@link #safeName(FieldFacade)}: returns the
     * field's display name, or null on any exception. */
    private static String safeDisplayName(NameValueBinaryFieldFacade field) {
        try {
            return field.getDisplayName();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * If a put fails, the exception is swallowed and the possibly partial object is still
     * returned.
     */
    private JSONObject errorResult(String error, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("error", error);
            result.put("message", message);
        } catch (JSONException e) {
            // ignore
        }
        return result;
    }
}
