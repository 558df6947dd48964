package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.Debug;
import com.aldelix.util.URLDecoder;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.JavascriptEncodingTransform;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.JsonArrayCollectorExtractor;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.ScriptedFieldSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.BearerTokenValueDataSource;
import com.dalvinia.trainer.playback.datasource2.ConcatenatingDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.ConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.datasource2.transforms.ByteLengthTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.ConversionOfBaseEncoder;
import com.dalvinia.trainer.playback.datasource2.transforms.DigestTransform;
import com.dalvinia.trainer.playback.datasource2.transforms.HexEncoder;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BodyFacade;
import com.dalvinia.trainer.playback.fields.ComponentBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HeaderSetFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.UrlFieldFacade;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared utility methods for MCP tool handlers.
 * 
 * Provides common tree-walking, navigation, and formatting
 * methods.
 */
public final class McpToolUtils {

    private McpToolUtils() {
        // Utility class
    }

    // ==================== Navigation ====================

    public static WebPage findPage(HTTPTestCase testCase, int pageNumber) {
        // Page numbers are 1-based. Zero, negatives and numbers past the last page all give null
        // rather than throwing.
        if (testCase == null || pageNumber < 1) return null;
        int idx = pageNumber - 1;
        if (idx >= testCase.getNumberPages()) return null;
        return testCase.getPage(idx);
    }

    public static HttpTransaction findTransaction(HTTPTestCase testCase, int pageNumber, int txnNumber) {
        WebPage page = findPage(testCase, pageNumber);
        if (page == null || txnNumber < 1) return null;
        int idx = txnNumber - 1;
        // getCompositeSize is used as the page's transaction count.
        if (idx >= page.getCompositeSize()) return null;
        return page.getTransaction(idx);
    }

    // ==================== Validation Helpers ====================

    public static String invalidPageMessage(int pageNumber, int totalPages) {
        return String.format("Page %d not found. Test case has %d page(s) (valid range: 1-%d).", pageNumber, totalPages, totalPages);
    }

    public static String invalidTransactionMessage(int pageNumber, int txnNumber, int totalTxns) {
        return String.format("Transaction %d not found in Page %d. Page has %d transaction(s) (valid range: 1-%d).", txnNumber, pageNumber, totalTxns, totalTxns);
    }

    // ==================== Transaction Field Access ====================

    public static List<NameValueFieldFacade> getHeaders(HttpRequestFieldFacade reqFacade) {
        List<NameValueFieldFacade> result = new ArrayList<>();
        HeaderSetFacade headerSetFacade = reqFacade.getHeaderSet();
        if (headerSetFacade == null) return result;
        Collection<? extends FieldFacade> headerFields = headerSetFacade.getChildren();
        if (headerFields == null) return result;
        for (FieldFacade f : headerFields) {
            if (f instanceof NameValueFieldFacade) {
                result.add((NameValueFieldFacade) f);
            }
        }
        return result;
    }

    public static List<NameValueBinaryFieldFacade> getQueryParameters(HttpRequestFieldFacade reqFacade) {
        List<NameValueBinaryFieldFacade> result = new ArrayList<>();
        UrlFieldFacade urlFacade = reqFacade.getUrl();
        if (urlFacade == null) return result;
        
        Map<String, ? extends FieldFacade> components = urlFacade.getComponents();
        if (components == null) return result;
        
        // Query parameters are reached through the URL's "PATHQUERY" component and then its
        // "QUERY" component. If PATHQUERY is not a component facade, the list is empty.
        FieldFacade pathQueryFacade = components.get("PATHQUERY");
        if (pathQueryFacade == null) return result;
        
        FieldFacade queryFacade = null;
        if (pathQueryFacade instanceof ComponentBinaryFieldFacade) {
            Map<String, ? extends FieldFacade> pqComponents = ((ComponentBinaryFieldFacade) pathQueryFacade).getComponents();
            if (pqComponents != null) {
                queryFacade = pqComponents.get("QUERY");
            }
        }
        
        if (queryFacade == null) return result;
        
        Collection<? extends FieldFacade> queryParams = queryFacade.getChildren();
        if (queryParams == null) return result;
        
        for (FieldFacade f : queryParams) {
            if (f instanceof NameValueBinaryFieldFacade) {
                result.add((NameValueBinaryFieldFacade) f);
            }
        }
        return result;
    }

    /**
     * Get top-level name-value fields from the request body.
     */
    public static List<NameValueBinaryFieldFacade> getFormFields(HttpRequestFieldFacade reqFacade) {
        List<NameValueBinaryFieldFacade> result = new ArrayList<>();
        BodyFacade bodyFacade = reqFacade.getBody();
        if (bodyFacade == null) return result;
        
        // The cast gives access to getChildren. Only direct children that are name-value fields
        // are kept; nested values are not descended.
        Collection<? extends FieldFacade> formFields = ((FieldFacade) bodyFacade).getChildren();
        if (formFields == null) return result;
        
        for (FieldFacade f : formFields) {
            if (f instanceof NameValueBinaryFieldFacade) {
                result.add((NameValueBinaryFieldFacade) f);
            }
        }
        return result;
    }

    /**
     * Collect all leaf name-value pairs in the request body, recursively.
     * A name-value field whose value has children contributes its nested
     * leaves; if none are found, the field itself is added.
     */
    public static List<NameValueBinaryFieldFacade> getAllBodyLeaves(HttpRequestFieldFacade reqFacade) {
        List<NameValueBinaryFieldFacade> result = new ArrayList<>();
        if (reqFacade == null) return result;
        
        BodyFacade bodyFacade = reqFacade.getBody();
        if (bodyFacade == null) return result;
        
        collectNameValueLeavesRecursive(bodyFacade, result);
        return result;
    }

    private static void collectNameValueLeavesRecursive(FieldFacade node, List<NameValueBinaryFieldFacade> out) {
        if (node == null) return;
        
        if (node instanceof NameValueBinaryFieldFacade) {
            NameValueBinaryFieldFacade nv = (NameValueBinaryFieldFacade) node;
            
            FieldFacade valueFacade = nv.getValue();
            Collection<? extends FieldFacade> valueChildren = valueFacade != null ? valueFacade.getChildren() : null;
            // If recursion into the value adds nothing, the field itself is kept. A structured
            // value with no name-value leaves therefore still counts as one leaf.
            if (valueChildren != null && !valueChildren.isEmpty()) {
                int sizeBefore = out.size();
                for (FieldFacade child : valueChildren) {
                    collectNameValueLeavesRecursive(child, out);
                }
                if (out.size() == sizeBefore) {
                    out.add(nv);
                }
            } else {
                out.add(nv);
            }
            // A name-value field is not descended through its name or other children; only its
            // value is searched.
            return;
        }
        
        // Nodes that are not name-value fields, such as the body itself or groupings, are only
        // passed through.
        Collection<? extends FieldFacade> children = node.getChildren();
        if (children == null) return;
        for (FieldFacade child : children) {
            collectNameValueLeavesRecursive(child, out);
        }
    }

    // ==================== Formatting ====================

    public static String formatDuration(long ms) {
        // Zero, negative and sub-second durations all give "0s". 3,725,000 ms gives "1h 2m 5s",
        // and 3,600,000 ms gives "1h 0m 0s", since minutes are shown whenever hours are.
        if (ms <= 0) return "0s";
        long sec = ms / 1000;
        long min = sec / 60;
        long hr = min / 60;
        sec = sec % 60;
        min = min % 60;
        StringBuilder sb = new StringBuilder();
        if (hr > 0) sb.append(hr).append("h ");
        if (min > 0 || hr > 0) sb.append(min).append("m ");
        sb.append(sec).append("s");
        return sb.toString().trim();
    }

    /**
     * Hours are not wrapped at 24, so 90,000,000 ms gives "25:00:00". Each unit is truncated, so
     * 1,999 ms shows as "00:00:01".
     */
    public static String formatDurationHHMMSS(long durationMillis) {
        long hours = TimeUnit.MILLISECONDS.toHours(durationMillis);
        long minutes = TimeUnit.MILLISECONDS.toMinutes(durationMillis) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(durationMillis) % 60;
        return String.format("%02d:%02d:%02d", hours, minutes, seconds);
    }

    // ==================== Dynamic Value Detection ====================
    
    private static final Pattern UUID_PATTERN = Pattern.compile(
        "^[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}$", Pattern.CASE_INSENSITIVE);
    private static final Pattern UUID_SUBSTRING_PATTERN = Pattern.compile(
        "[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}", Pattern.CASE_INSENSITIVE);
    private static final Pattern HEX_PATTERN = Pattern.compile(
        "^[a-f0-9]{8,}$", Pattern.CASE_INSENSITIVE);
    private static final Pattern NUMERIC_ID_PATTERN = Pattern.compile(
        "^[0-9]{4,}$");
    private static final Pattern TOKEN_PATTERN = Pattern.compile(
        "^[a-zA-Z0-9_-]{20,}$");
    private static final Pattern TIMESTAMP_PATTERN = Pattern.compile(
        "^[0-9]{10,13}$");
    private static final Pattern BASE64_PATTERN = Pattern.compile(
        "^[A-Za-z0-9+/=]{20,}$");

    /**
     * Classifies a value string as dynamic content (UUID, hash, token, etc.)
     * or returns null if it appears to be a static value.
     */
    public static String classifyDynamicValue(String value) {
        if (value == null || value.isEmpty()) return null;

        if (UUID_PATTERN.matcher(value).matches()) return "UUID format";
        // Order matters here. A string of 10 to 13 digits is also valid hex, so testing for
        // timestamps first keeps "1234567890" from being reported as a hex token. Strings of 8 or
        // 9 digits, or 14 or more, still end up as hex tokens.
        if (TIMESTAMP_PATTERN.matcher(value).matches()) return "Unix timestamp";
        if (HEX_PATTERN.matcher(value).matches()) {
            int len = value.length();
            // Only the length is checked, so any 32-char hex string is labelled MD5.
            if (len == 32) return "MD5 hash (32 hex chars)";
            if (len == 40) return "SHA1 hash (40 hex chars)";
            if (len == 64) return "SHA256 hash (64 hex chars)";
            return "Hex token (" + len + " chars)";
        }
        // This is reached only when the value is not all hex, for example a run of 20 or more
        // letters, digits, '_' or '-'.
        if (TOKEN_PATTERN.matcher(value).matches()) return "Alphanumeric token (" + value.length() + " chars)";
        // Only values containing '+', '/' or '=', or other characters outside the token alphabet,
        // get here. Those of 20 to 30 chars match the pattern but are still treated as static.
        if (BASE64_PATTERN.matcher(value).matches()) {
            if (value.length() > 30) return "Possible base64 encoded value";
        }
        // Only 6- and 7-digit strings can reach this test. Eight or more digits were already taken
        // by the timestamp or hex checks, and 4 or 5 digits fail the length test.
        if (NUMERIC_ID_PATTERN.matcher(value).matches() && value.length() >= 6) {
            return "Long numeric ID";
        }
        return null;
    }

    /**
     * Checks if a parameter/header name itself contains dynamic content
     * (e.g., a GUID embedded in the param name).
     */
    public static String classifyDynamicContentInName(String name) {
        if (name == null || name.isEmpty()) return null;
        // The UUID may sit anywhere inside the name, as in "item_<uuid>_qty". The checks that
        // follow require the whole name to match.
        if (UUID_SUBSTRING_PATTERN.matcher(name).find()) {
            return "UUID format";
        }
        String result = classifyDynamicValue(name);
        if (result != null) return result;
        return null;
    }

    /**
     * Returns true if a lowercase name, or one of its alphanumeric words,
     * equals the given dynamic parameter name.
     */
    public static boolean matchesDynamicParamName(String lowerName, String dynName) {
        if (lowerName == null || dynName == null) return false;
        if (lowerName.equals(dynName)) return true;
        // Anything other than lowercase letters and digits acts as a separator, so callers must
        // lowercase first; otherwise "xCsrf" would not yield the word "csrf". "x-csrf-token"
        // yields x, csrf and token. Empty words from a leading separator match no entry.
        for (String word : lowerName.split("[^a-z0-9]+")) {
            if (word.equals(dynName)) return true;
        }
        return false;
    }

    /**
     * The set of known dynamic parameter names used across checks.
     */
    public static String[] dynamicParamNames() {
        return DYNAMIC_PARAM_NAMES;
    }
    
    /**
     * Entries are compared as whole words. Short ones such as "t" and "ts" match names like "_t"
     * or "ts_ms", but not "text".
     */
    private static final String[] DYNAMIC_PARAM_NAMES = {
        "token", "csrf", "xsrf", "nonce", "session", "sid", "ssid",
        "auth", "key", "ticket", "state", "code", "viewstate",
        "timestamp", "ts", "t", "time", "random", "rand",
        "eventvalidation", "__requestverificationtoken", "authenticity_token"
    };

    // ==================== Data Source Inspection ====================

    /**
     * Returns true if the data source (after unwrapping any transforms) is a
     * configured source rather than the raw recorded value: a bearer token,
     * variable, dataset, constant, scripted, region-replacer or concatenating
     * source.
     */
    public static boolean isConfiguredSource(DataSource ds) {
        // Transforms are peeled off first, so a Base64 transform over a variable counts as
        // configured. A null source gives false.
        ds = unwrapTransformedSource(ds);
        if (ds instanceof BearerTokenValueDataSource) return true;
        if (ds instanceof UserStateSource) return true;
        if (ds instanceof DatasetParameterSource) return true;
        if (ds instanceof FixedValueSource) return true;
        if (ds instanceof ScriptedFieldSource) return true;
        // A constant base with some regions replaced by other sources.
        if (ds instanceof ConstantRegionReplacerDataSource) return true;
        // A value composed from ordered source parts.
        if (ds instanceof ConcatenatingDataSource) return true;
        return false;
    }

    private static DataSource unwrapTransformedSource(DataSource ds) {
        DataSource cur = ds;
        // This loop unwraps nested transforms. A null source, or one that is not transformed, is
        // returned as is.
        while (cur instanceof TransformedDataSource) {
            cur = ((TransformedDataSource) cur).getTransformedSource();
        }
        return cur;
    }

    /**
     * Builds a JSON object describing an extractor at a 1-based index.
     */
    public static JSONObject buildExtractorJson(int oneBasedIndex, HttpExtractor ext) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("index", oneBasedIndex);

        if (ext instanceof StringDelimitedExtractor) {
            StringDelimitedExtractor sde = (StringDelimitedExtractor) ext;
            j.put("type", "boundary");
            j.put("variableName", sde.getVariableName());

            ByteBuffer prefix = sde.getPrefixAnchor();
            ByteBuffer suffix = sde.getSuffixAnchor();
            if (prefix != null) {
                j.put("prefix", bufferToString(prefix));
            } else {
                j.put("prefix", "(start of line)");
            }
            if (suffix != null) {
                j.put("suffix", bufferToString(suffix));
            } else {
                j.put("suffix", "(end of line)");
            }
            j.put("matchCount", sde.getMatchCount());
        } else if (ext instanceof RegExExtractor) {
            RegExExtractor re = (RegExExtractor) ext;
            j.put("type", "regex");
            j.put("pattern", re.getPattern().pattern());
            Set<String> varNames = re.getUserVariableNames();
            JSONArray vars = new JSONArray();
            for (String v : varNames) {
                vars.put(v);
            }
            j.put("variableNames", vars);
        } else if (ext instanceof JsonArrayCollectorExtractor) {
            JsonArrayCollectorExtractor jace = (JsonArrayCollectorExtractor) ext;
            j.put("type", "json_array_collector");
            j.put("variableBaseName", jace.getVariableBaseName());
            if (jace.getJsonArrayPath() != null) {
                j.put("jsonArrayPath", jace.getJsonArrayPath());
            }
            if (jace.getJsonFieldPath() != null) {
                j.put("jsonFieldPath", jace.getJsonFieldPath());
            }
            // These are descriptive labels built from the base name. A base of "id" gives "id_0,
            // _1, ..., _N" and "id_count".
            j.put("variablePattern", jace.getVariableBaseName() + "_0, _1, ..., _N");
            j.put("countVariable", jace.getVariableBaseName() + "_count");
        } else {
            j.put("type", "other");
            j.put("variableName", ext.getVariableName());
            j.put("description", ext.getDescription().toString());
        }

        // Report which HTTP-message component the extractor runs on, when
        // it has a message filter.
        if (ext instanceof EditableHttpExtractor) {
            HttpMessageFilter filter = ((EditableHttpExtractor) ext).getHttpMessageFilter();
            if (filter != null) {
                j.put("extractionSource", filter.uniqueIdentifier().toLowerCase());
            }
        }

        return j;
    }

    /**
     * Builds a JSON description of a body field's data source.
     */
    public static JSONObject buildFieldDatasourceJson(String fieldType,
            NameValueBinaryFieldFacade nvField, int oneBasedIndex) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("fieldType", fieldType);
        j.put("index", oneBasedIndex);
        j.put("name", nvField.getDisplayName());

        BaseBinaryFieldFacade valueFacade = nvField.getValue();
        // A missing value is reported as recorded with an empty value, and no source
        // classification is done.
        if (valueFacade == null) {
            j.put("recordedValue", "");
            j.put("sourceType", "recorded");
            return j;
        }

        String recorded = valueFacade.getStringValue();
        j.put("recordedValue", truncateValue(recorded));

        DataSource ds = valueFacade.getCurrentSource(true);
        classifyFieldDataSource(ds, j);
        return j;
    }

    /**
     * Builds a JSON description of a header's data source.
     */
    public static JSONObject buildHeaderDatasourceJson(
            NameValueFieldFacade header, int oneBasedIndex) throws JSONException {
        JSONObject j = new JSONObject();
        j.put("index", oneBasedIndex);

        FieldFacade nameF = header.getName();
        j.put("name", nameF != null ? nameF.getStringValue() : "");

        FieldFacade valueF = header.getValue();
        if (valueF == null) {
            j.put("recordedValue", "");
            j.put("sourceType", "recorded");
            return j;
        }

        String recorded = valueF.getStringValue();
        j.put("recordedValue", truncateValue(recorded));

        DataSource ds = valueF.getCurrentSource(true);
        classifyHeaderDataSource(ds, j);
        return j;
    }

    /**
     * Classifies a field DataSource into JSON properties.
     */
    public static void classifyFieldDataSource(DataSource ds, JSONObject j) throws JSONException {
        ds = unwrapTransformedSource(ds);
        if (ds instanceof UserStateSource) {
            UserStateSource uss = (UserStateSource) ds;
            j.put("sourceType", "variable");
            j.put("variableName", uss.getVariableName());
        } else if (ds instanceof DatasetParameterSource) {
            DatasetParameterSource dps = (DatasetParameterSource) ds;
            j.put("sourceType", "dataset");
            ParamID pid = dps.getParamID();
            if (pid != null) {
                j.put("datasetName", pid.getDataset());
                j.put("columnName", pid.getField());
            }
        } else if (ds instanceof FixedValueSource) {
            FixedValueSource fvs = (FixedValueSource) ds;
            j.put("sourceType", "constant");
            j.put("constantValue", fvs.getContent());
        } else if (ds instanceof ConstantRegionReplacerDataSource) {
            j.put("sourceType", "text_with_replaced_regions");
        } else if (ds instanceof ConcatenatingDataSource) {
            j.put("sourceType", "concatenation");
        } else if (ds instanceof ScriptedFieldSource) {
            j.put("sourceType", "scripted");
        } else {
            j.put("sourceType", "recorded");
        }
    }

    /**
     * Classifies a header DataSource into JSON properties.
     * Headers also support BearerTokenValueDataSource (auth token resolution).
     */
    public static void classifyHeaderDataSource(DataSource ds, JSONObject j) throws JSONException {
        ds = unwrapTransformedSource(ds);
        // The bearer-token branch is checked first. Apart from it, this matches
        // classifyFieldDataSource, which has no such branch.
        if (ds instanceof BearerTokenValueDataSource) {
            BearerTokenValueDataSource btds = (BearerTokenValueDataSource) ds;
            j.put("sourceType", "auth_token");
            j.put("variableName", btds.getVariableName());
            j.put("prefix", btds.getPrefix());
        } else if (ds instanceof UserStateSource) {
            UserStateSource uss = (UserStateSource) ds;
            j.put("sourceType", "variable");
            j.put("variableName", uss.getVariableName());
        } else if (ds instanceof DatasetParameterSource) {
            DatasetParameterSource dps = (DatasetParameterSource) ds;
            j.put("sourceType", "dataset");
            ParamID pid = dps.getParamID();
            if (pid != null) {
                j.put("datasetName", pid.getDataset());
                j.put("columnName", pid.getField());
            }
        } else if (ds instanceof FixedValueSource) {
            FixedValueSource fvs = (FixedValueSource) ds;
            j.put("sourceType", "constant");
            j.put("constantValue", fvs.getContent());
        } else if (ds instanceof ConstantRegionReplacerDataSource) {
            j.put("sourceType", "text_with_replaced_regions");
        } else if (ds instanceof ConcatenatingDataSource) {
            j.put("sourceType", "concatenation");
        } else if (ds instanceof ScriptedFieldSource) {
            j.put("sourceType", "scripted");
        } else {
            j.put("sourceType", "recorded");
        }
    }

    // ==================== Data Source Construction (declarative spec) ====================
    //
    // Builds a DataSource tree from a JSON "source spec". Node types: variable,
    // constant, transform, dataset, recorded, concatenation, and
    // text_with_replaced_regions (which can nest a different source per
    // region). Callers attach the returned DataSource to whatever
    // BaseBinaryFieldFacade they target.
    //
    // Schema:
    //   { "type": "variable",                  "variableName": "token" }
    //   { "type": "constant",                  "constantValue": "x" }
    //   { "type": "recorded" }                  // keep the recorded value as a leaf
    //   { "type": "dataset", "datasetName": "people", "columnName": "name" }
    //   { "type": "transform", "transformName": "...", "source": {spec} }
    //   { "type": "concatenation", "parts": [ {spec}, {spec}, ... ] }
    //   { "type": "text_with_replaced_regions",
    //     "baseValue": "optional explicit base; defaults to recorded value",
    //     "regions": [
    //        { "match": "_133574", "occurrence": 1, "source": {spec} },
    //        { "byteOffset": 5, "byteLength": 3, "source": {spec} }  // byte-accurate alternative
    //     ]}
    //
    // "concatenation" joins its ordered parts into one value. Each part is
    // itself a full source spec, so parts can nest. Example:
    //   { "type": "concatenation", "parts": [
    //       { "type": "constant", "constantValue": "Bearer " },
    //       { "type": "variable", "variableName": "token" } ] }
    // composes "Bearer " + <token>.

    /** Thrown when a source spec is malformed or cannot be applied. */
    public static class SourceSpecException extends Exception {
        private static final long serialVersionUID = 1L;
        /**
         * errorCode is a short snake_case key such as "missing_parts", kept apart from the
         * human-readable message.
         */
        private final String errorCode;

        public SourceSpecException(String errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public String getErrorCode() { return errorCode; }
    }

    /**
     * Build a base DataSource from a source spec. The recorded value facade is
     * needed to resolve the default base of a text_with_replaced_regions spec.
     * Does NOT attach the returned source to a field — the caller decides where
     * it goes (body value, URL component, etc.).
     */
    public static DataSource buildDataSource(JSONObject spec, BaseBinaryFieldFacade valueFacade)
            throws SourceSpecException, JSONException {
        // valueFacade is dereferenced for "recorded", for every text_with_replaced_regions spec,
        // and for any composite that contains either of them. The other leaf types do not use it.
        if (spec == null) {
            throw new SourceSpecException("missing_source", "a source spec object is required");
        }
        // optString with a null default gives null when the key is absent. The type is matched
        // case-sensitively and without trimming; trim only guards the blank check, so " variable"
        // fails as an unknown type.
        String type = spec.optString("type", null);
        if (type == null || type.trim().isEmpty()) {
            throw new SourceSpecException("missing_source_type", "source spec is missing 'type'");
        }

        DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();

        switch (type) {
            case "variable": {
                String varName = spec.optString("variableName", null);
                // Blank names are rejected, but an accepted name is used as given, including any
                // surrounding spaces.
                if (varName == null || varName.trim().isEmpty()) {
                    throw new SourceSpecException("missing_variable_name", "variableName is required when type is 'variable'");
                }
                return new UserStateSource(init, varName);
            }
            case "constant": {
                // Only the key's presence is checked, so an empty constantValue is accepted.
                if (!spec.has("constantValue")) {
                    throw new SourceSpecException("missing_constant_value", "constantValue is required when type is 'constant'");
                }
                return new FixedValueSource(init, spec.getString("constantValue"));
            }
            case "dataset": {
                String dataset = spec.optString("datasetName", null);
                String column = spec.optString("columnName", null);
                if (dataset == null || dataset.trim().isEmpty()) {
                    throw new SourceSpecException("missing_dataset_name", "datasetName is required when type is 'dataset'");
                }
                if (column == null || column.trim().isEmpty()) {
                    throw new SourceSpecException("missing_column_name", "columnName is required when type is 'dataset'");
                }
                return new DatasetParameterSource(init, new ParamID(dataset, column));
            }
            case "recorded": {
                return valueFacade.getRecordedSource();
            }
            case "text_with_replaced_regions": {
                return buildRegionReplacer(spec, valueFacade);
            }
            case "concatenation": {
                return buildConcatenation(spec, valueFacade);
            }
            case "transform": {
                return buildTransform(spec, valueFacade);
            }
            default:
                throw new SourceSpecException("invalid_source_type",
                        "Unknown source type '" + type + "'. Valid: variable, constant, dataset, "
                        + "recorded, text_with_replaced_regions, concatenation, transform");
        }
    }

    private static DataSource buildRegionReplacer(JSONObject spec, BaseBinaryFieldFacade valueFacade)
            throws SourceSpecException, JSONException {
        DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();

        // Base value: explicit override, else the recorded value (must be a
        // plain constant for the region replacer to operate on it).
        DataSource baseRaw;
        // An explicit baseValue overrides the recorded value even when the field has one.
        if (spec.has("baseValue")) {
            baseRaw = new FixedValueSource(init, spec.getString("baseValue"));
        } else {
            baseRaw = valueFacade.getRecordedSource();
        }
        if (!(baseRaw instanceof ConstantDataSource)) {
            throw new SourceSpecException("base_not_constant",
                    "text_with_replaced_regions requires a constant base; this field's "
                    + "recorded value is not a plain constant. Pass an explicit 'baseValue' "
                    + "if appropriate.");
        }
        ConstantDataSource base = (ConstantDataSource) baseRaw;
        byte[] baseBytes = toBytes(base.getValue());

        // Charset for resolving character substrings to byte offsets.
        Charset charset = valueFacade.getCharset();
        // The charset falls back to UTF-8 when the field reports none. The same charset is used to
        // render the base in the region_not_found message.
        if (charset == null) charset = StandardCharsets.UTF_8;

        JSONArray regions = spec.optJSONArray("regions");
        if (regions == null || regions.length() == 0) {
            throw new SourceSpecException("missing_regions", "text_with_replaced_regions requires a non-empty 'regions' array");
        }

        int n = regions.length();
        int[] offs = new int[n];
        int[] lens = new int[n];
        DataSource[] srcs = new DataSource[n];

        for (int i = 0; i < n; i++) {
            JSONObject r = regions.getJSONObject(i);
            int offset;
            int length;
            // Both byte keys must be present to take this path. A region with only one of them
            // falls back to 'match', and a region with both ignores any 'match'.
            if (r.has("byteOffset") && r.has("byteLength")) {
                offset = r.getInt("byteOffset");
                length = r.getInt("byteLength");
            } else {
                String match = r.optString("match", null);
                if (match == null || match.isEmpty()) {
                    throw new SourceSpecException("missing_region_locator",
                            "region " + (i + 1) + " needs either 'match' or "
                            + "'byteOffset'+'byteLength'");
                }
                // occurrence is 1-based and defaults to 1. Zero or a negative value makes
                // indexOfOccurrence return -1, which is reported as region_not_found.
                int occurrence = r.optInt("occurrence", 1);
                // The match is encoded with the field's charset, so the offset is in bytes, not
                // characters. A two-byte UTF-8 character before the match moves the offset by two.
                byte[] mb = match.getBytes(charset);
                int found = indexOfOccurrence(baseBytes, mb, occurrence);
                if (found < 0) {
                    throw new SourceSpecException("region_not_found",
                            "region " + (i + 1) + ": occurrence " + occurrence + " of match '"
                            + match + "' not found in the base value '"
                            + new String(baseBytes, charset) + "'");
                }
                offset = found;
                length = mb.length;
            }
            // This applies to both locator forms. For a 10-byte base, offset 7 with length 3
            // passes and length 4 fails. A zero length is also rejected.
            if (offset < 0 || length <= 0 || offset + length > baseBytes.length) {
                throw new SourceSpecException("region_out_of_bounds",
                        "region " + (i + 1) + " byte offset/length is out of bounds "
                        + "(base is " + baseBytes.length + " bytes)");
            }
            JSONObject srcSpec = r.optJSONObject("source");
            if (srcSpec == null) {
                throw new SourceSpecException("missing_region_source",
                        "region " + (i + 1) + " requires a 'source' spec");
            }
            offs[i] = offset;
            lens[i] = length;
            // Nested specs get the same valueFacade, so a "recorded" source inside a region refers
            // to this field's recorded value. Regions are validated in array order, and the first
            // failure is reported with its 1-based position.
            srcs[i] = buildDataSource(srcSpec, valueFacade);
        }

        // Reject overlapping regions.
        for (int i = 0; i < n; i++) {
            for (int j = i + 1; j < n; j++) {
                // Spans are half-open, [offset, offset+length), and two overlap only when each
                // starts before the other ends. Regions at byte 5 length 3 and byte 8 length 2
                // touch but pass, because 8 < 5+3 is false. Every pair is compared, so the order
                // of the regions in the array does not matter.
                boolean overlap = offs[i] < offs[j] + lens[j] && offs[j] < offs[i] + lens[i];
                if (overlap) {
                    throw new SourceSpecException("overlapping_regions",
                            "regions overlap; each region must cover a distinct byte span");
                }
            }
        }

        // Sort descending by offset and apply right to left, so each
        // replaceRegion sees the original base offsets. Conflicts are
        // resolved by replacing whatever lies under the region (REPLACE_ALL).
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) order[i] = i;
        Arrays.sort(order, (a, b) -> Integer.compare(offs[b], offs[a]));

        DataSource p = base;
        // order holds indexes into offs, lens and srcs, so those three arrays stay in spec order
        // and only the order of application changes. With regions at offsets 2 and 9, the one at 9
        // is applied first.
        for (int idx : order) {
            p = ((PartitionableDataSource) p).replaceRegion(offs[idx], lens[idx], srcs[idx], DataSourceReplacementConflictHandler.REPLACE_ALL);
        }
        return p;
    }

    /**
     * Build a ConcatenatingDataSource from a "concatenation" source spec,
     * driven by an ordered "parts" array. Each entry in "parts" is itself a
     * full source spec (variable/constant/dataset/recorded/
     * text_with_replaced_regions/concatenation/transform), so composites can
     * nest.
     */
    private static DataSource buildConcatenation(JSONObject spec, BaseBinaryFieldFacade valueFacade)
            throws SourceSpecException, JSONException {
        JSONArray parts = spec.optJSONArray("parts");
        if (parts == null || parts.length() == 0) {
            throw new SourceSpecException("missing_parts",
                    "concatenation requires a non-empty 'parts' array");
        }
        List<DataSource> sources = new ArrayList<>();
        for (int i = 0; i < parts.length(); i++) {
            // getJSONObject throws JSONException if a part is not an object. Parts keep their
            // array order, and that is the order of the composed value.
            JSONObject partSpec = parts.getJSONObject(i);
            sources.add(buildDataSource(partSpec, valueFacade));
        }
        DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();
        return new ConcatenatingDataSource(init, sources);
    }

    /**
     * Build a TransformedDataSource from a "transform" source spec: wraps the
     * "source" sub-spec with the named transform.
     */
    private static DataSource buildTransform(JSONObject spec, BaseBinaryFieldFacade valueFacade)
            throws SourceSpecException, JSONException {
        String transformName = spec.optString("transformName", null);
        // The name is resolved before the inner spec is built, so an unknown transform is reported
        // ahead of any problem in the source.
        Transform transform = resolveTransform(transformName);

        JSONObject innerSpec = spec.optJSONObject("source");
        if (innerSpec == null) {
            throw new SourceSpecException("missing_transform_source",
                    "transform requires a 'source' spec to wrap");
        }
        DataSource inner = buildDataSource(innerSpec, valueFacade);

        DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();
        return new TransformedDataSource(init, inner, transform);
    }

    /**
     * Resolve a {@link Transform} by its {@code getName()} string (matched
     * case-insensitively), drawn from {@link #availableTransforms()}. Throws a
     * {@link SourceSpecException} listing the valid names when nothing matches.
     */
    public static Transform resolveTransform(String transformName) throws SourceSpecException {
        if (transformName == null || transformName.trim().isEmpty()) {
            throw new SourceSpecException("missing_transform_name",
                    "transformName is required when type is 'transform'");
        }
        List<Transform> transforms = availableTransforms();
        for (Transform t : transforms) {
            // Names are compared after trimming and ignoring case. The first match in
            // availableTransforms order wins.
            if (t.getName().equalsIgnoreCase(transformName.trim())) {
                return t;
            }
        }
        StringBuilder valid = new StringBuilder();
        for (Transform t : transforms) {
            if (valid.length() > 0) valid.append(", ");
            valid.append(t.getName());
        }
        throw new SourceSpecException("unknown_transform",
                "Unknown transformName '" + transformName + "'. Available: " + valid);
    }

    /**
     * Every transform exposed to agents: the global URL encoders, the URL
     * decoder, the Base64/Base64Url conversions, JavaScript string
     * encode/decode, all HexEncoder values, the available digests and the
     * byte-length transform. A fresh list is built on each call.
     */
    private static List<Transform> availableTransforms() {
        // The order of this list decides which transform wins when names compare equal ignoring
        // case. It is also the order in which valid names are listed in the error.
        List<Transform> all = new ArrayList<>();
        // 1. Global encoder instances.
        for (URLEncoder encoder : URLEncoder.getGlobalEncoders()) {
            all.add(encoder);
        }
        // 2. URL decoder.
        all.add(URLDecoder.INSTANCE);
        // 3. Base64 / Base64Url conversions (encode direction).
        all.add(ConversionOfBaseEncoder.BASE64.getEncodingTransform());
        all.add(ConversionOfBaseEncoder.BASE64URL.getEncodingTransform());
        // 4. JavaScript string encode/decode.
        all.add(JavascriptEncodingTransform.ENCODE);
        all.add(JavascriptEncodingTransform.DECODE);
        // 5. Hex encoders.
        for (HexEncoder h : HexEncoder.values()) {
            all.add(h);
        }
        // 6. General digests and byte-length.
        all.addAll(DigestTransform.availableDigests());
        all.add(ByteLengthTransform.INSTANCE);
        return all;
    }

    private static byte[] toBytes(ByteBuffer buf) {
        // Reading through a duplicate leaves the source buffer's position untouched, so the base
        // value can be read again.
        ByteBuffer dup = buf.duplicate();
        byte[] out = new byte[dup.remaining()];
        dup.get(out);
        return out;
    }

    private static int indexOfOccurrence(byte[] hay, byte[] needle, int occurrence) {
        // An empty needle, or an occurrence below 1, never matches.
        if (needle.length == 0 || occurrence < 1) return -1;
        int count = 0;
        // Matches may overlap. In "aaaa" the needle "aa" occurs at 0, 1 and 2, so occurrence 2
        // returns 1.
        for (int i = 0; i + needle.length <= hay.length; i++) {
            boolean match = true;
            for (int k = 0; k < needle.length; k++) {
                if (hay[i + k] != needle[k]) { match = false; break; }
            }
            if (match) {
                count++;
                if (count == occurrence) return i;
            }
        }
        return -1;
    }

    private static String truncateValue(String v) {
        if (v == null) return null;
        // Values longer than 80 chars keep their first 77 chars plus "...", so the result is
        // exactly 80 chars long.
        if (v.length() > 80) return v.substring(0, 77) + "...";
        return v;
    }

    private static String bufferToString(ByteBuffer buf) {
        byte[] bytes = new byte[buf.remaining()];
        // Reading through a duplicate keeps the anchor buffer's position unchanged. Only the bytes
        // between position and limit are decoded.
        buf.duplicate().get(bytes);
        return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
    }

    // ==================== Transaction State Computation ====================
    //
    //   - countExtractorsForTransaction(txn):
    //       How many extractors are registered on this transaction.
    //   - countConfiguredDatasourcesForTransaction(txn):
    //       How many of the transaction's query, body and header fields have
    //       a configured (non-raw-recorded) data source.
    //   - countUnconfiguredFieldsForTransaction(txn):
    //       Dynamic-looking URL path segments plus query params and body
    //       fields that look dynamic but are not yet bound to a configured
    //       source. Headers are not counted.

    /**
     * Returns the number of extractors registered on the given transaction.
     * Returns 0 when the transaction is null or has no extractor list.
     */
    public static int countExtractorsForTransaction(HttpTransaction txn) {
        if (txn == null) return 0;
        HttpExtractorList exList = txn.getExtractors();
        return exList == null ? 0 : exList.size();
    }

    /**
     * Returns the number of query parameters, request body fields and headers
     * on the transaction whose data source is a configured (non-raw-recorded)
     * source. Top-level form fields are counted when present; otherwise all
     * body leaves are counted.
     */
    public static int countConfiguredDatasourcesForTransaction(HttpTransaction txn) {
        if (txn == null) return 0;

        HttpRequestFieldFacade reqFacade;
        try {
            reqFacade = new HttpRequestFieldFacade(txn);
        } catch (Exception e) {
            // A request that cannot be wrapped counts as having no configured fields instead of
            // failing the caller.
            Debug.log.out("McpToolUtils.countConfiguredDatasourcesForTransaction: "
                    + "HttpRequestFieldFacade construction failed; returning 0", e);
            return 0;
        }

        int count = 0;

        for (NameValueBinaryFieldFacade nv : getQueryParameters(reqFacade)) {
            BaseBinaryFieldFacade vf = nv.getValue();
            if (vf != null && isConfiguredSource(vf.getCurrentSource(true))) {
                count++;
            }
        }

        List<NameValueBinaryFieldFacade> formFields = getFormFields(reqFacade);
        // Top-level form fields are preferred. Nested leaves are counted only when there are none,
        // so a field and its own leaves are never both counted.
        if (!formFields.isEmpty()) {
            for (NameValueBinaryFieldFacade nv : formFields) {
                BaseBinaryFieldFacade vf = nv.getValue();
                if (vf != null && isConfiguredSource(vf.getCurrentSource(true))) {
                    count++;
                }
            }
        } else {
            for (NameValueBinaryFieldFacade nv : getAllBodyLeaves(reqFacade)) {
                BaseBinaryFieldFacade vf = nv.getValue();
                if (vf != null && isConfiguredSource(vf.getCurrentSource(true))) {
                    count++;
                }
            }
        }

        for (NameValueFieldFacade hf : getHeaders(reqFacade)) {
            FieldFacade vf = hf.getValue();
            // A header value may or may not be a binary facade; either way its current source is
            // tested.
            if (vf instanceof BaseBinaryFieldFacade) {
                if (isConfiguredSource(((BaseBinaryFieldFacade) vf).getCurrentSource(true))) {
                    count++;
                }
            } else if (vf != null && isConfiguredSource(vf.getCurrentSource(true))) {
                count++;
            }
        }

        return count;
    }

    /**
     * Per-field tally of unconfigured fields: dynamic-looking URL path
     * segments plus query parameters and request body leaves that look
     * dynamic and are not yet bound to a configured source. Headers are not
     * counted.
     */
    public static int countUnconfiguredFieldsForTransaction(HttpTransaction txn) {
        if (txn == null) return 0;
        HttpRequest req = txn.getRequest();
        if (req == null) return 0;

        int count = 0;

        // URL path segments — dynamic-looking static segments only.
        try {
            RequestLine rl = req.getRequestLine();
            HttpUrl url = (rl == null) ? null : rl.getUrl();
            if (url != null) {
                // Segments are judged by their text alone; no data-source lookup is made here.
                int segs = url.getNumberPathSegments();
                for (int i = 0; i < segs; i++) {
                    String seg = url.getPathSegment(i);
                    if (seg != null && !seg.isEmpty() && classifyDynamicValue(seg) != null) {
                        count++;
                    }
                }
            }
        } catch (Exception ignored) {
            // URL inspection failures should not abort the tally.
        }

        HttpRequestFieldFacade reqFacade;
        try {
            reqFacade = new HttpRequestFieldFacade(txn);
        } catch (Exception e) {
            Debug.log.out("McpToolUtils.countUnconfiguredFieldsForTransaction: "
                    + "HttpRequestFieldFacade construction failed; returning partial path-segment count", e);
            // Path segments already counted are returned, so the tally is partial rather than
            // zero.
            return count;
        }

        for (NameValueBinaryFieldFacade nv : getQueryParameters(reqFacade)) {
            if (looksUnconfigured(nv)) count++;
        }
        // Unlike the configured count, this checks every body leaf, not the top-level form fields.
        for (NameValueBinaryFieldFacade nv : getAllBodyLeaves(reqFacade)) {
            if (looksUnconfigured(nv)) count++;
        }

        return count;
    }

    /**
     * True if the given body/query name-value field looks like it needs
     * configuration: a dynamic-looking value or name, or a known dynamic
     * parameter name — and it is NOT yet bound to a configured source and
     * its value carries no {@code ${...}} reference.
     */
    private static boolean looksUnconfigured(NameValueBinaryFieldFacade nv) {
        if (nv == null) return false;
        BaseBinaryFieldFacade vf = nv.getValue();
        if (vf == null) return false;
        if (isConfiguredSource(vf.getCurrentSource(true))) return false;
        String recorded = vf.getStringValue();
        // A value that still holds a ${...} reference is treated as already handled. Both markers
        // only need to appear somewhere in the value; their order is not checked.
        if (recorded != null && recorded.contains("${") && recorded.contains("}")) return false;

        String name = nv.getDisplayName();
        // The name is lowercased here because matchesDynamicParamName splits on every character
        // that is not a lowercase letter or digit.
        String lower = name == null ? "" : name.toLowerCase();

        // classifyDynamicValue accepts null, so a field with no recorded string falls through to
        // the name checks.
        if (classifyDynamicValue(recorded) != null) return true;
        if (classifyDynamicContentInName(name) != null) return true;
        for (String dyn : DYNAMIC_PARAM_NAMES) {
            if (matchesDynamicParamName(lower, dyn)) return true;
        }
        return false;
    }

}
