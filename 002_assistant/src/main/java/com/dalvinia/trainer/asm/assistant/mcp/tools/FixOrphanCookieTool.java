/*
 * Repairs a cookie that recorded requests send but no earlier response set, by attaching a
 * CookieProcessor to each such transaction so playback supplies the value itself. execute
 * validates the arguments for the chosen valueType and calls findTransactionsNeedingCookie, which
 * scans the active test case's pages in order. For each orphan usage, execute either skips it when
 * hasCookieProcessor finds a match, or builds a processor with createProcessor and appends it to
 * the transaction's post processors. The test case is changed in place, and the returned JSON
 * reports created and skipped locations with 1-based indices.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpResponse;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.net.http.processor.CookieProcessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.CookieAssemblyDataSource;
import com.dalvinia.trainer.playback.datasource2.CurrentUnixTimeDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.FormattedDateDataSource;
import com.dalvinia.trainer.playback.datasource2.UUIDv4DataSource;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FixOrphanCookieTool implements McpTool {
    
    /**
     * Queried on every execute call, so the tool always acts on whichever test case is active at
     * that moment.
     */
    private final ActiveTestCaseProvider testCaseProvider;
    
    public FixOrphanCookieTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }
    
    @Override
    public String getName() {
        return "fix_orphan_cookie";
    }
    
    @Override
    public String getDescription() {
        return "Fix an orphan cookie by automatically creating CookieProcessors on ALL transactions that need it. " +
               "You only specify the cookie name and how to generate its value - the tool finds and fixes " +
               "all affected transactions automatically. Use this instead of create_cookie_processor for orphan cookies.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        try {
            // Only cookieName and valueType are marked required because the other properties
            // matter only for certain valueType values; execute enforces those conditional
            // requirements itself.
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            
            JSONObject properties = new JSONObject();
            
            JSONObject nameProp = new JSONObject();
            nameProp.put("type", "string");
            nameProp.put("description", "Name of the orphan cookie to fix (must match exactly).");
            properties.put("cookieName", nameProp);
            
            JSONObject valueTypeProp = new JSONObject();
            valueTypeProp.put("type", "string");
            // These values must match the case labels in createProcessor's switch; a value listed
            // here without a matching case would throw IllegalArgumentException there.
            valueTypeProp.put("enum", new JSONArray()
                .put("variable")
                .put("timestamp_seconds")
                .put("timestamp_millis")
                .put("formatted_date")
                .put("uuid")
                .put("fixed"));
            valueTypeProp.put("description", "(REQUIRED) How to generate the cookie value: " +
                "'variable' = from extractor, " +
                "'timestamp_seconds' = Unix time in seconds, " +
                "'timestamp_millis' = Unix time in milliseconds, " +
                "'formatted_date' = formatted date/time, " +
                "'uuid' = random UUID v4, " +
                "'fixed' = literal value.");
            properties.put("valueType", valueTypeProp);
            
            JSONObject varProp = new JSONObject();
            varProp.put("type", "string");
            varProp.put("description", "Name of the user state variable (extractor) to use. " +
                "Required when valueType='variable'.");
            properties.put("valueVariable", varProp);
            
            JSONObject fixedProp = new JSONObject();
            fixedProp.put("type", "string");
            fixedProp.put("description", "Literal value to use. Required when valueType='fixed'.");
            properties.put("fixedValue", fixedProp);
            
            JSONObject dateFmtProp = new JSONObject();
            dateFmtProp.put("type", "string");
            dateFmtProp.put("description", "Java SimpleDateFormat pattern. Required when valueType='formatted_date'. " +
                "Examples: 'yyyy-MM-dd', 'yyyyMMddHHmmss', 'yyyy-MM-dd\\'T\\'HH:mm:ss\\'Z\\''.");
            properties.put("dateFormat", dateFmtProp);
            
            JSONObject localeProp = new JSONObject();
            localeProp.put("type", "string");
            // Only "system", compared case-insensitively, selects the default locale in
            // createProcessor; every other string, including values outside this enum, falls back
            // to Locale.US.
            localeProp.put("enum", new JSONArray().put("US").put("system"));
            localeProp.put("description", "Locale for date formatting. 'US' (default) or 'system' for OS locale.");
            properties.put("dateLocale", localeProp);
            
            schema.put("properties", properties);
            JSONArray required = new JSONArray();
            required.put("cookieName");
            required.put("valueType");
            schema.put("required", required);
            
            return schema;
            
        } catch (JSONException e) {
            // Wrapping keeps the checked JSONException out of the overridden method's signature.
            throw new RuntimeException("Failed to create input schema", e);
        }
    }
    
    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
            if (testCase == null) {
                JSONObject error = new JSONObject();
                error.put("error", "no_test_case");
                error.put("message", "No test case is currently open. Please open a test case first.");
                return error;
            }
            
            // getString throws JSONException when the key is absent, so a missing required
            // argument ends in the RuntimeException at the bottom rather than in an error object.
            String cookieName = args.getString("cookieName");
            String valueType = args.getString("valueType");
            // With a null default, optString yields null for absent keys; the checks below and the
            // result builder rely on that null, while dateLocale defaults to "US".
            String valueVariable = args.optString("valueVariable", null);
            String fixedValue = args.optString("fixedValue", null);
            String dateFormat = args.optString("dateFormat", null);
            String dateLocale = args.optString("dateLocale", "US");
            
            // Validate parameters based on valueType
            if ("variable".equals(valueType)) {
                // An empty string is rejected the same way as a missing one.
                if (valueVariable == null || valueVariable.isEmpty()) {
                    JSONObject error = new JSONObject();
                    error.put("error", "missing_parameter");
                    error.put("message", "valueVariable is required when valueType is 'variable'.");
                    return error;
                }
                // Validate that the extractor exists
                if (!extractorExists(testCase, valueVariable)) {
                    JSONObject error = new JSONObject();
                    error.put("error", "extractor_not_found");
                    error.put("message", "No extractor found with variable name '" + valueVariable + "'. " +
                        "You must create an extractor first using apply_detection_rule before " +
                        "using valueType='variable'. Alternatively, use a built-in valueType: " +
                        "timestamp_seconds, timestamp_millis, uuid, formatted_date, or fixed.");
                    error.put("missingVariable", valueVariable);
                    error.put("suggestedAction", "First call apply_detection_rule to create an extractor " +
                        "that captures this value, then call fix_orphan_cookie with the extractor's variable name. " +
                        "Or use a programmatic valueType if the value can be generated.");
                    return error;
                }
            } else if ("fixed".equals(valueType)) {
                if (fixedValue == null || fixedValue.isEmpty()) {
                    JSONObject error = new JSONObject();
                    error.put("error", "missing_parameter");
                    error.put("message", "fixedValue is required when valueType is 'fixed'.");
                    return error;
                }
            } else if ("formatted_date".equals(valueType)) {
                if (dateFormat == null || dateFormat.isEmpty()) {
                    JSONObject error = new JSONObject();
                    error.put("error", "missing_parameter");
                    error.put("message", "dateFormat is required when valueType is 'formatted_date'.");
                    return error;
                }
            }
            
            // Find all transactions that need this cookie processor
            List<TransactionLocation> transactionsNeedingCookie = findTransactionsNeedingCookie(testCase, cookieName);
            
            // The list is also empty when every request sending the cookie follows an earlier
            // Set-Cookie, or when only the very first transaction sends it, not just when the name
            // is misspelled.
            if (transactionsNeedingCookie.isEmpty()) {
                JSONObject error = new JSONObject();
                error.put("error", "cookie_not_found");
                error.put("message", "No transactions found with cookie '" + cookieName + "' in their requests. " +
                    "Verify the cookie name is spelled correctly.");
                return error;
            }
            
            // Create and add CookieProcessor to each transaction
            int created = 0;
            int skipped = 0;
            JSONArray createdOn = new JSONArray();
            JSONArray skippedOn = new JSONArray();
            
            // For an unrecognized valueType, the first non-skipped location makes createProcessor
            // throw before addProcessor, so no transaction is changed; if every location is
            // skipped, success is still returned.
            for (TransactionLocation loc : transactionsNeedingCookie) {
                HttpTransaction txn = loc.transaction;
                
                // Check if this transaction already has a CookieProcessor for this cookie
                if (hasCookieProcessor(txn, cookieName)) {
                    skipped++;
                    JSONObject skipInfo = new JSONObject();
                    // Indices are shifted to 1-based for display, and skipped entries carry no
                    // url.
                    skipInfo.put("pageIndex", loc.pageIndex + 1);
                    skipInfo.put("transactionIndex", loc.txnIndex + 1);
                    skipInfo.put("reason", "CookieProcessor already exists");
                    skippedOn.put(skipInfo);
                    continue;
                }
                
                // Create the CookieProcessor
                CookieProcessor processor = createProcessor(cookieName, valueType, valueVariable, fixedValue, dateFormat, dateLocale);
                
                // Add to transaction's post processors
                txn.getPostProcessors().addProcessor(processor);
                created++;
                
                JSONObject createInfo = new JSONObject();
                createInfo.put("pageIndex", loc.pageIndex + 1);  // 1-based for user display
                createInfo.put("transactionIndex", loc.txnIndex + 1);
                createInfo.put("url", loc.url);
                createdOn.put(createInfo);
            }
            
            JSONObject result = new JSONObject();
            result.put("status", "success");
            result.put("cookieName", cookieName);
            result.put("valueType", valueType);
            // Optional inputs are echoed whenever supplied, even if irrelevant to valueType; for
            // example, a fixedValue sent with uuid still appears.
            if (valueVariable != null) {
                result.put("valueVariable", valueVariable);
            }
            if (fixedValue != null) {
                result.put("fixedValue", fixedValue);
            }
            if (dateFormat != null) {
                result.put("dateFormat", dateFormat);
            }
            result.put("processorsCreated", created);
            result.put("processorsSkipped", skipped);
            result.put("createdOn", createdOn);
            // createdOn is always present, and is empty when every location was skipped, while
            // skippedOn is added only when non-empty.
            if (skippedOn.length() > 0) {
                result.put("skippedOn", skippedOn);
            }
            result.put("message", "Created " + created + " CookieProcessor(s) for '" + cookieName + "'" +
                (skipped > 0 ? " (" + skipped + " already existed)" : "") + ".");
            
            return result;
            
        } catch (JSONException e) {
            // This path is also reached when cookieName or valueType is missing from args, not
            // only when building the result fails.
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }
    
    /**
     * Holds 0-based page and transaction positions, used both for the earlier/later comparison and
     * for reporting, plus the request URL, which is empty when the request line or URL is absent.
     */
    private static class TransactionLocation {
        final int pageIndex;
        final int txnIndex;
        final String url;
        final HttpTransaction transaction;
        
        TransactionLocation(int pageIndex, int txnIndex, String url, HttpTransaction transaction) {
            this.pageIndex = pageIndex;
            this.txnIndex = txnIndex;
            this.url = url;
            this.transaction = transaction;
        }
    }
    
    /**
     * Find all transactions that USE the cookie but DON'T receive it.
     * 
     * A transaction needs a CookieProcessor if:
     * 1. It sends the orphan cookie to a server (cookie appears in request)
     * 2. AND it doesn't receive that cookie via Set-Cookie from an earlier transaction
     */
    private List<TransactionLocation> findTransactionsNeedingCookie(HTTPTestCase testCase, String cookieName) {
        // Track where Set-Cookie creates this cookie (transaction indices, 0-based)
        List<int[]> setCookieLocations = new ArrayList<>();  // [pageIndex, txnIndex]
        
        // Track where requests USE this cookie
        List<TransactionLocation> usageLocations = new ArrayList<>();
        
        // Incremented once per page, including pages with no transactions, so it always equals the
        // page's position in getChildren order.
        int pageIndex = 0;
        Enumeration<WebPage> pages = testCase.getChildren();
        while (pages.hasMoreElements()) {
            WebPage page = pages.nextElement();
            List<HttpTransaction> transactions = page.getTransactions();
            
            for (int txnIndex = 0; txnIndex < transactions.size(); txnIndex++) {
                HttpTransaction txn = transactions.get(txnIndex);
                HttpRequest request = txn.getRequest();
                HttpResponse response = txn.getResponse();
                
                // Get URL for reporting
                String url = "";
                // Each link in the chain may be null; any missing piece leaves the URL as an empty
                // string instead of throwing.
                if (request != null && request.getRequestLine() != null && 
                    request.getRequestLine().getUrl() != null) {
                    url = request.getRequestLine().getUrl().toString();
                }
                
                // Check if response has Set-Cookie for this cookie
                if (response != null) {
                    HeaderSet headers = response.getHeaders();
                    if (headers != null) {
                        // Every header is examined, so a response carrying several Set-Cookie
                        // headers has each one checked; the header name is matched ignoring case,
                        // but the cookie name must match exactly.
                        for (int h = 0; h < headers.getNumberHeaders(); h++) {
                            String headerName = headers.getHeaderName(h);
                            if ("Set-Cookie".equalsIgnoreCase(headerName)) {
                                String setCookieValue = headers.getHeaderValue(h);
                                String parsedName = parseCookieName(setCookieValue);
                                if (cookieName.equals(parsedName)) {
                                    // A response that sets the cookie twice adds its location
                                    // twice; that does no harm because the filter below only asks
                                    // whether any earlier origin exists.
                                    setCookieLocations.add(new int[]{pageIndex, txnIndex});
                                }
                            }
                        }
                    }
                }
                
                // Check if request uses this cookie
                if (request != null) {
                    CookieJar cookies = request.getCookies();
                    if (cookies != null) {
                        for (int c = 0; c < cookies.getTotalCookies(); c++) {
                            Cookie cookie = cookies.getCookie(c);
                            // The comparison is case-sensitive, so "SID" in a request does not
                            // count as a use of "sid".
                            if (cookieName.equals(new String(cookie.getName()))) {
                                usageLocations.add(new TransactionLocation(pageIndex, txnIndex, url, txn));
                                break;  // Don't double-add for same transaction
                            }
                        }
                    }
                }
            }
            pageIndex++;
        }
        
        // Filter usage locations: exclude transactions that come AFTER a Set-Cookie for this cookie
        List<TransactionLocation> orphanUsages = new ArrayList<>();
        // A usage counts as served only by a Set-Cookie on an earlier page, or on an earlier
        // transaction of the same page. The transaction's own response never counts, because its
        // request went out first. For example, with Set-Cookie at (1,2), usages at (1,2) and (0,5)
        // are orphans, while (1,3) and (2,0) are not.
        for (TransactionLocation usage : usageLocations) {
            boolean hasOrigin = false;
            for (int[] origin : setCookieLocations) {
                // Is the Set-Cookie before this usage?
                if (origin[0] < usage.pageIndex || 
                    (origin[0] == usage.pageIndex && origin[1] < usage.txnIndex)) {
                    hasOrigin = true;
                    break;
                }
            }
            if (!hasOrigin) {
                // This usage has no Set-Cookie from an earlier transaction = orphan
                // (the very first transaction is never counted)
                if (usage.pageIndex != 0 || usage.txnIndex != 0) {
                    orphanUsages.add(usage);
                }
            }
        }
        
        return orphanUsages;
    }
    
    /**
     * Returns the trimmed text before the first '='. For example, "sid=abc; Path=/" gives "sid"
     * and " sid =x" gives "sid". Null, an empty value, a value without '=' or one starting with
     * '=' all give null, which never equals a cookie name.
     */
    private String parseCookieName(String setCookieValue) {
        if (setCookieValue == null || setCookieValue.isEmpty()) {
            return null;
        }
        int eqIndex = setCookieValue.indexOf('=');
        if (eqIndex > 0) {
            return setCookieValue.substring(0, eqIndex).trim();
        }
        return null;
    }
    
    /**
     * Check if a transaction already has a CookieProcessor that handles this cookie.
     */
    private boolean hasCookieProcessor(HttpTransaction txn, String cookieName) {
        // Only CookieProcessor instances among the post processors are considered, and they are
        // identified by their description text rather than by any cookie-name property.
        for (TransactionProcessor processor : txn.getPostProcessors()) {
            if (processor instanceof CookieProcessor) {
                String desc = processor.getDescription().toString().toLowerCase();
                // Both sides are lowercased before a substring test, so cookie "id" also matches a
                // description mentioning "sessionid", and that transaction would be skipped.
                if (desc.contains(cookieName.toLowerCase())) {
                    return true;
                }
            }
        }
        return false;
    }
    
    /**
     * Check if an extractor exists with the given variable name.
     * Extractors are where user state variables are captured from responses.
     */
    private boolean extractorExists(HTTPTestCase testCase, String variableName) {
        Enumeration<WebPage> pages = testCase.getChildren();
        while (pages.hasMoreElements()) {
            WebPage page = pages.nextElement();
            List<HttpTransaction> transactions = page.getTransactions();
            for (HttpTransaction txn : transactions) {
                HttpExtractorList extractors = txn.getExtractors();
                // The search stops at the first extractor whose variable name matches, scanning
                // pages and transactions in order.
                for (int i = 0; i < extractors.size(); i++) {
                    HttpExtractor extractor = extractors.get(i);
                    
                    // Check RegExExtractor's multiple variables
                    if (extractor instanceof RegExExtractor) {
                        RegExExtractor rex = (RegExExtractor) extractor;
                        // A regex extractor can define several variables, so membership in its
                        // whole name set is tested.
                        Set<String> varNames = rex.getUserVariableNames();
                        if (varNames.contains(variableName)) {
                            return true;
                        }
                    }
                    // Check StringDelimitedExtractor
                    else if (extractor instanceof StringDelimitedExtractor) {
                        StringDelimitedExtractor sde = (StringDelimitedExtractor) extractor;
                        String varName = sde.getVariableName();
                        // Calling equals on variableName handles an extractor with a null variable
                        // name, because execute has already rejected a null or empty variableName.
                        if (variableName.equals(varName)) {
                            return true;
                        }
                    }
                    // Check generic getVariableName() for other extractors
                    else {
                        String varName = extractor.getVariableName();
                        if (variableName.equals(varName)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
    
    private CookieProcessor createProcessor(String cookieName, String valueType, String valueVariable, String fixedValue,
                                           String dateFormat, String dateLocale) {
        // A new user-initiated initializer is made per call and shared by every data source built
        // below, so each processor gets its own context.
        DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();
        
        // Create the name DataSource
        DataSource nameSource = new FixedValueSource(init, cookieName);
        
        // Create the value DataSource based on type
        DataSource valueSource;
        switch (valueType) {
            case "variable":
                valueSource = new UserStateSource(init, valueVariable);
                break;
                
            case "timestamp_seconds":
                // Seconds come from wrapping the current Unix time source with the SECONDS
                // conversion of FormattedDateDataSource. The millisecond case below uses the raw
                // source directly, which the schema documents as milliseconds.
                valueSource = new FormattedDateDataSource(init,
                    new CurrentUnixTimeDataSource(init),
                    FormattedDateDataSource.UnixTime.SECONDS);
                break;
                
            case "timestamp_millis":
                valueSource = new CurrentUnixTimeDataSource(init);
                break;
                
            case "formatted_date":
                // Any dateLocale other than "system", case-insensitive, yields US, including the
                // default "US" supplied by execute.
                Locale locale = "system".equalsIgnoreCase(dateLocale) 
                               ? Locale.getDefault() 
                               : Locale.US;
                // The pattern is passed through unvalidated; a malformed pattern is not detected
                // in this method.
                FormattedDateDataSource.FormattedTime formattedTime = new FormattedDateDataSource.FormattedTime(dateFormat, locale);
                valueSource = new FormattedDateDataSource(init, 
                    new CurrentUnixTimeDataSource(init), 
                    formattedTime);
                break;
                
            case "uuid":
                valueSource = new UUIDv4DataSource(init);
                break;
                
            case "fixed":
                valueSource = new FixedValueSource(init, fixedValue);
                break;
                
            default:
                // Reached only for a valueType outside the six handled values, since execute does
                // not reject unknown types.
                throw new IllegalArgumentException("Unknown valueType: " + valueType);
        }
        
        // Create the CookieAssemblyDataSource
        CookieAssemblyDataSource cookieDataSource = new CookieAssemblyDataSource(
            init,
            nameSource,
            valueSource,
            null,
            null,
            null
        );
        
        // Create the CookieProcessor
        CookieProcessor processor = new CookieProcessor(cookieDataSource, 3);
        // The tag records both the cookie name and valueType, for example "AI-created
        // CookieProcessor for sid (uuid)".
        processor.setTag("AI-created CookieProcessor for " + cookieName + " (" + valueType + ")");
        
        return processor;
    }
}
