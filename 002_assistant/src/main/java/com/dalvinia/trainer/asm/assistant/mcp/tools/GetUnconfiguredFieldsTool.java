/*
 * Walks the active test case's pages and their HTTP transactions. It looks at URL path segments,
 * query parameters, request body leaves and, optionally, request headers for values that look
 * dynamic but have no configured source, and returns each one as a JSON entry with 1-based page
 * and transaction indices. execute reads the flags and loops over the pages, honouring an optional
 * single-page limit. It hands one shared results list and one shared name-count map to every
 * scanner; the scanners append entries and bump counts, and execute then builds the response and a
 * recommendation from both. A fieldName filter switches the scanners to exact, case-insensitive
 * name matching that reports every match with a configured flag, leaves path segments out and
 * forces header scanning. An exception inside a scanner ends that scanner's pass over the current
 * transaction, but entries it already added stay in the results.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.HttpUrl;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.BearerTokenValueDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.Parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless apart from the provider, so one instance can serve repeated calls; all per-call state
 * lives in locals of execute that are passed into the scan methods.
 */
public class GetUnconfiguredFieldsTool implements McpTool {

	/**
	 * Matches a ${...} placeholder, meaning a dollar sign, an opening brace, one or more
	 * characters other than a closing brace, then the closing brace. Because find() is used, a
	 * placeholder anywhere in a value counts. For example "Bearer ${token}" is treated as already
	 * configured and skipped by untargeted scans.
	 */
	private static final Pattern VARIABLE_PATTERN = Pattern.compile("\\$\\{[^}]+\\}");

	// Headers that are almost always static or set by the HTTP client/CDN/proxy chain.
	// Filter these out of untargeted (fieldName==null) header scans to keep the signal-to-noise
	// ratio high -- real custom headers still surface. Note: this set
	// only matters when includeHeaders=true; headers are opt-in.
	// Entries are lowercase because header names are lowercased before lookup.
	private static final Set<String> HEADER_DENY_SET = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		"host",
		"user-agent",
		"accept",
		"accept-language",
		"accept-encoding",
		"accept-charset",
		"connection",
		"content-length",
		"content-type",
		"referer",
		"origin",
		"cache-control",
		"pragma",
		"upgrade-insecure-requests",
		"sec-fetch-site",
		"sec-fetch-mode",
		"sec-fetch-dest",
		"sec-fetch-user",
		"sec-ch-ua",
		"sec-ch-ua-mobile",
		"sec-ch-ua-platform",
		"dnt",
		"te")));

	/**
	 * Queried afresh on every execute call, so results always describe whichever test case is
	 * active at that moment, not the one active at construction.
	 */
	private final ActiveTestCaseProvider testCaseProvider;

	public GetUnconfiguredFieldsTool(ActiveTestCaseProvider testCaseProvider) {
		this.testCaseProvider = testCaseProvider;
	}

	@Override
	public String getName() {
		return "get_unconfigured_fields";
	}

	@Override
	public String getDescription() {
		// This text promises behaviour that is implemented further down, such as the deny-list
		// filtering, the json_body_field type and the headerIndex. Keep it in step with the scan
		// methods and HEADER_DENY_SET when either changes.
		return "Find fields (URL path segments, query parameters, request body fields of any "
			+ "Content-Type, and HTTP request headers) that weren't configured by ASM but look "
			+ "like they could be dynamic variables. Request-body coverage includes form-urlencoded, "
			+ "multipart, application/json, application/x-amz-json-1.1, and any other body type "
			+ "that the parser registry decomposes into name-value pairs; JSON-body leaves surface "
			+ "as type=\"json_body_field\" alongside form_field, with dynamicNameHint populated "
			+ "when the leaf's name itself carries dynamic content (e.g. a UUID inside a JSON key). "
			+ "Use fieldName to search for a specific field by name (returns ALL fields with that "
			+ "name -- including headers and JSON-body leaves -- regardless of dynamic heuristics, "
			+ "with per-occurrence configured/dataSourceType info). For untargeted scans, headers "
			+ "are opt-in via includeHeaders=true (boilerplate headers like User-Agent/Accept/"
			+ "Content-Type are filtered out automatically). Use this to identify values that may "
			+ "need correlation rules, or to drive configure_header_datasource calls directly "
			+ "(the emitted headerIndex is writer-compatible).";
	}

	@Override
	public JSONObject getInputSchema() {
		// The schema only documents the arguments. The defaults stated in the descriptions are
		// applied by the optBoolean/optInt/optString calls in execute, not by the schema itself.
		try {
			JSONObject schema = new JSONObject();
			schema.put("type", "object");

			JSONObject properties = new JSONObject();

			JSONObject includeQueryParams = new JSONObject();
			includeQueryParams.put("type", "boolean");
			includeQueryParams.put("description", "Include query parameters. Defaults to true.");
			properties.put("includeQueryParams", includeQueryParams);

			JSONObject includePathSegments = new JSONObject();
			includePathSegments.put("type", "boolean");
			includePathSegments.put("description", "Include URL path segments. Defaults to true.");
			properties.put("includePathSegments", includePathSegments);

			JSONObject includeFormFields = new JSONObject();
			includeFormFields.put("type", "boolean");
			includeFormFields.put("description", "Include request body fields of any Content-Type "
				+ "(form-urlencoded, multipart, application/json, application/x-amz-json-1.1, "
				+ "etc.). Defaults to true. The flag name is retained for back-compat with "
				+ "existing callers but the underlying scan covers every body type the parser "
				+ "registry recognizes.");
			properties.put("includeFormFields", includeFormFields);

			JSONObject includeHeaders = new JSONObject();
			includeHeaders.put("type", "boolean");
			includeHeaders.put("description", "Include HTTP request headers in untargeted scans. "
				+ "Defaults to false to avoid noise from boilerplate headers. When true, common "
				+ "transport/CDN headers (Host, User-Agent, Accept*, Content-*, Referer, Origin, "
				+ "Cache-Control, Sec-Fetch-*, Sec-Ch-Ua-*, Connection, Pragma, DNT, TE) are "
				+ "filtered out; only custom headers with dynamic-looking values surface. This "
				+ "flag is ignored when fieldName is set -- targeted searches always include "
				+ "matching headers regardless.");
			properties.put("includeHeaders", includeHeaders);

			JSONObject pageIndex = new JSONObject();
			pageIndex.put("type", "integer");
			pageIndex.put("description", "Limit to specific page (1-based). Omit to scan all pages.");
			properties.put("pageIndex", pageIndex);

			JSONObject fieldName = new JSONObject();
			fieldName.put("type", "string");
			fieldName.put("description", "Search for a specific field by name (case-insensitive). "
				+ "When provided, returns ALL fields matching this name regardless of whether "
				+ "they look dynamic, across query parameters, form fields, AND request headers. "
				+ "Header results include a configured flag and a dataSourceType classification "
				+ "(recorded/variable/auth_token/dataset/constant) so you can tell which "
				+ "occurrences still need configuration. Use this instead of scanning everything "
				+ "when you know what field you're looking for.");
			properties.put("fieldName", fieldName);

			schema.put("properties", properties);
			// An empty required array means every argument may be omitted; a call with an empty
			// object scans all pages with the default flags.
			schema.put("required", new JSONArray());

			return schema;
		} catch (JSONException e) {
			// getInputSchema declares no checked exceptions, so the checked JSONException is
			// rethrown unchecked.
			throw new RuntimeException("Failed to create input schema", e);
		}
	}

	@Override
	public JSONObject execute(JSONObject args) throws Exception {
		try {
			// With no open test case the tool returns an error object rather than throwing, so
			// callers get a readable message.
			HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
			if (testCase == null) {
				JSONObject error = new JSONObject();
				error.put("error", "no_test_case");
				error.put("message", "No test case is currently open. Please open a test case first.");
				return error;
			}

			boolean includeQueryParams = args.optBoolean("includeQueryParams", true);
			boolean includePathSegments = args.optBoolean("includePathSegments", true);
			boolean includeFormFields = args.optBoolean("includeFormFields", true);
			boolean includeHeaders = args.optBoolean("includeHeaders", false);
			// For example, pageIndex 3 gives limitToPage 2. An absent value (default -1), 0 or any
			// negative number gives -1, which means scan every page.
			int pageIndexInput = args.optInt("pageIndex", -1);
			// Convert to zero-based index: user passes 1-based, internal uses 0-based
			int limitToPage = (pageIndexInput >= 1) ? pageIndexInput - 1 : -1;
			// Blank or whitespace-only input becomes null, so it behaves exactly like an
			// untargeted scan. The trimmed text is what gets matched, so " Token " finds a header
			// named "token".
			String fieldNameFilter = args.optString("fieldName", null);
			if (fieldNameFilter != null) {
				fieldNameFilter = fieldNameFilter.trim();
				if (fieldNameFilter.isEmpty()) {
					fieldNameFilter = null;
				}
			}

			// Both collections are shared across all pages and all scanners. counts is keyed by
			// the field name exactly as recorded, or by "path_segment_" plus a 0-based index, so
			// names differing only in case are counted separately.
			List<JSONObject> unconfiguredFields = new ArrayList<>();
			Map<String, Integer> fieldNameCounts = new HashMap<>();

			// Incremented on the skip path and after each scanned page, so it always equals the
			// page's 0-based position. With limitToPage 2, pages 0 and 1 are skipped, page 2 is
			// scanned, and later pages are still enumerated but skipped.
			int pageIndex = 0;
			Enumeration<WebPage> pages = testCase.getChildren();
			while (pages.hasMoreElements()) {
				WebPage page = pages.nextElement();
				if (limitToPage >= 0 && pageIndex != limitToPage) {
					pageIndex++;
					continue;
				}

				List<HttpTransaction> transactions = page.getTransactions();
				for (int txnIndex = 0; txnIndex < transactions.size(); txnIndex++) {
					HttpTransaction txn = transactions.get(txnIndex);
					HttpRequest request = txn.getRequest();
					// A transaction lacking a request, request line or URL is skipped by every
					// scanner, including the body and header scans that do not use the URL.
					if (request == null) {
						continue;
					}
					RequestLine requestLine = request.getRequestLine();
					if (requestLine == null) {
						continue;
					}
					HttpUrl url = requestLine.getUrl();
					if (url == null) {
						continue;
					}

					// Path segments have no name to compare against a filter, so targeted searches
					// leave them out entirely.
					if (includePathSegments && fieldNameFilter == null) {
						scanPathSegments(url, pageIndex, txnIndex, unconfiguredFields, fieldNameCounts);
					}
					if (includeQueryParams) {
						scanQueryParameters(url, txn, pageIndex, txnIndex, unconfiguredFields, fieldNameCounts, fieldNameFilter);
					}
					if (includeFormFields) {
						scanRequestBody(txn, pageIndex, txnIndex, unconfiguredFields, fieldNameCounts, fieldNameFilter);
					}
					// Headers are always scanned when fieldName is set (targeted search).
					// In untargeted mode they're opt-in via includeHeaders to keep noise low.
					if (fieldNameFilter != null || includeHeaders) {
						scanHeaders(txn, pageIndex, txnIndex, unconfiguredFields, fieldNameCounts, fieldNameFilter);
					}
				}
				pageIndex++;
			}

			JSONObject result = new JSONObject();
			result.put("testCaseId", testCase.getName());
			// totalPages is the test case's full page count even when pageIndex restricted the
			// scan to one page.
			result.put("totalPages", testCase.getNumberPages());

			JSONArray fieldsArray = new JSONArray();
			for (JSONObject field : unconfiguredFields) {
				fieldsArray.put(field);
			}
			result.put("unconfiguredFields", fieldsArray);
			result.put("fieldCount", unconfiguredFields.size());

			// Repeated field names
			JSONObject nameFrequency = new JSONObject();
			// Only names seen more than once are reported here; buildRecommendation applies its
			// own, higher threshold of three.
			for (Map.Entry<String, Integer> entry : fieldNameCounts.entrySet()) {
				if (entry.getValue() > 1) {
					nameFrequency.put(entry.getKey(), entry.getValue());
				}
			}
			result.put("repeatedFieldNames", nameFrequency);

			if (!unconfiguredFields.isEmpty()) {
				// The recommendation is present only when at least one field was found, so callers
				// must treat it as optional.
				result.put("recommendation", buildRecommendation(unconfiguredFields, fieldNameCounts));
			}

			return result;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create result JSON", e);
		}
	}

	/**
	 * Unlike the other scanners, this one judges configuration only by the placeholder pattern,
	 * and an entry is emitted only when classifyDynamicValue returns a hint. segmentIndex is
	 * 1-based while the counts key uses the 0-based index, so the third segment is reported as
	 * segmentIndex 3 but counted under "path_segment_2".
	 */
	private void scanPathSegments(HttpUrl url, int pageIndex, int txnIndex, List<JSONObject> results, Map<String, Integer> counts) {
		try {
			int numSegments = url.getNumberPathSegments();
			for (int i = 0; i < numSegments; i++) {
				String segment = url.getPathSegment(i);
				if (segment == null || segment.isEmpty()) {
					continue;
				}
				if (VARIABLE_PATTERN.matcher(segment).find()) {
					continue;
				}

				String dynamicHint = McpToolUtils.classifyDynamicValue(segment);
				if (dynamicHint != null) {
					JSONObject field = new JSONObject();
					field.put("type", "path_segment");
					field.put("segmentIndex", i + 1);
					field.put("value", truncateValue(segment));
					field.put("pageIndex", pageIndex + 1);
					field.put("transactionIndex", txnIndex + 1);
					field.put("dynamicHint", dynamicHint);
					field.put("path", url.getPath());
					results.add(field);

					String key = "path_segment_" + i;
					counts.put(key, counts.getOrDefault(key, 0) + 1);
				}
			}
		} catch (Exception e) {
			// Continue to next
		}
	}

	private void scanQueryParameters(HttpUrl url, HttpTransaction txn, int pageIndex, int txnIndex,
			List<JSONObject> results, Map<String, Integer> counts, String fieldNameFilter) {
		try {
			// Names and values are read from the URL, while configuration comes from the facade
			// list. Parameter i is paired with facade i, so a parameter beyond the end of that
			// list is treated as having no override.
			int numParams = url.getNumberQueryParameters();
			// Use HttpRequestFieldFacade to get facades with dataSourceOverride checking
			List<NameValueBinaryFieldFacade> queryFacades = Collections.emptyList();
			// If building the facades fails, queryFacades stays empty. Every parameter then falls
			// back to the placeholder check alone for deciding whether it is configured.
			try {
				HttpRequestFieldFacade requestFacade = new HttpRequestFieldFacade(txn);
				queryFacades = McpToolUtils.getQueryParameters(requestFacade);
			} catch (Exception e) {
				// Fall back to basic scanning
			}

			for (int i = 0; i < numParams; i++) {
				String name = url.getQueryParameterName(i);
				String value = url.getQueryParameterValue(i);
				// Unnamed parameters cannot be reported or filtered, so they are dropped. A null
				// value becomes empty so that the pattern and isEmpty checks below never see null.
				if (name == null) {
					continue;
				}
				if (value == null) {
					value = "";
				}

				// Check if configured via dataSourceOverride
				boolean queryDataSourceConfigured = false;
				if (i < queryFacades.size()) {
					BaseBinaryFieldFacade vf = queryFacades.get(i).getValue();
					if (vf != null) {
						queryDataSourceConfigured = McpToolUtils.isConfiguredSource(vf.getCurrentSource(true));
					}
				}

				// In targeted mode every exact name match is reported whether or not it looks
				// dynamic, and the continue keeps non-matching parameters away from the heuristic
				// path. rawParamIndex is the 1-based position in the URL's parameter list.
				if (fieldNameFilter != null) {
					if (name.equalsIgnoreCase(fieldNameFilter)) {
						JSONObject field = new JSONObject();
						field.put("type", "query_parameter");
						field.put("name", name);
						field.put("value", truncateValue(value));
						field.put("pageIndex", pageIndex + 1);
						field.put("transactionIndex", txnIndex + 1);
						field.put("rawParamIndex", i + 1);
						boolean configured = queryDataSourceConfigured || VARIABLE_PATTERN.matcher(value).find();
						field.put("configured", configured);
						if (configured) {
							field.put("dynamicHint", "Already configured");
						}
						results.add(field);
						counts.put(name, counts.getOrDefault(name, 0) + 1);
					}
					continue;
				}

				// Untargeted mode reports only fields that still need work, so anything with an
				// override or a placeholder is dropped before the heuristics run.
				if (queryDataSourceConfigured || VARIABLE_PATTERN.matcher(value).find()) {
					continue;
				}

				// The name heuristic runs first, and the first matching entry of dynamicParamNames
				// wins. The value is classified only when no name matched and it is non-empty, so
				// an empty value under an unremarkable name never produces an entry.
				String dynamicHint = null;
				String lowerName = name.toLowerCase();
				for (String dynName : McpToolUtils.dynamicParamNames()) {
					if (McpToolUtils.matchesDynamicParamName(lowerName, dynName)) {
						dynamicHint = "Known dynamic parameter name: " + dynName;
						break;
					}
				}
				if (dynamicHint == null && !value.isEmpty()) {
					dynamicHint = McpToolUtils.classifyDynamicValue(value);
				}

				if (dynamicHint != null) {
					JSONObject field = new JSONObject();
					field.put("type", "query_parameter");
					field.put("name", name);
					field.put("value", truncateValue(value));
					field.put("pageIndex", pageIndex + 1);
					field.put("transactionIndex", txnIndex + 1);
					field.put("dynamicHint", dynamicHint);
					results.add(field);
					counts.put(name, counts.getOrDefault(name, 0) + 1);
				}
			}
		} catch (Exception e) {
			// Continue to next
		}
	}

	/**
	 * Scan the request body for user-visible fields of any Content-Type, including
	 * JSON leaves ({@code application/json}, {@code application/x-amz-json-1.1}, etc.).
	 * Emits typed entries: {@code form_field} for W3FormParser/MultipartParser
	 * leaves, {@code json_body_field} for JSONParser leaves, {@code body_field}
	 * otherwise.
	 *
	 * <p>In filter mode the leaf name must equal {@code fieldName} (ignoring case);
	 * substrings do not match.
	 */
	private void scanRequestBody(HttpTransaction txn, int pageIndex, int txnIndex,
			List<JSONObject> results, Map<String, Integer> counts, String fieldNameFilter) {
		try {
			// Each scanner builds its own facade for the same transaction, so a failure building
			// the facade here skips only the body scan for this transaction.
			HttpRequestFieldFacade requestFacade = new HttpRequestFieldFacade(txn);
			List<NameValueBinaryFieldFacade> leaves = McpToolUtils.getAllBodyLeaves(requestFacade);
			// A body that yields no leaves, such as a GET with no body, returns early without
			// touching results or counts.
			if (leaves == null || leaves.isEmpty()) {
				return;
			}

			for (int i = 0; i < leaves.size(); i++) {
				NameValueBinaryFieldFacade leaf = leaves.get(i);
				FieldFacade nameFacade = leaf.getName();
				FieldFacade valueFacade = leaf.getValue();
				if (nameFacade == null || valueFacade == null) {
					continue;
				}
				String name = nameFacade.getStringValue();
				if (name == null) {
					continue;
				}
				String value = valueFacade.getStringValue();
				if (value == null) {
					value = "";
				}
				// Computed before the mode split so that targeted and untargeted entries carry the
				// same type for a given leaf.
				String entryType = classifyBodyLeafType(leaf);

				DataSource bodyCurrentSource = valueFacade.getCurrentSource(true);
				boolean bodyDataSourceConfigured = McpToolUtils.isConfiguredSource(bodyCurrentSource);

				if (fieldNameFilter != null) {
					if (name.equalsIgnoreCase(fieldNameFilter)) {
						JSONObject field = new JSONObject();
						field.put("type", entryType);
						field.put("name", name);
						field.put("value", truncateValue(value));
						field.put("pageIndex", pageIndex + 1);
						field.put("transactionIndex", txnIndex + 1);
						// rawFieldIndex is the 1-based position in the leaves list returned for
						// this request, not a position within the raw body text.
						field.put("rawFieldIndex", i + 1);
						boolean configured = bodyDataSourceConfigured || VARIABLE_PATTERN.matcher(value).find();
						field.put("configured", configured);
						if (configured) {
							field.put("dynamicHint", "Already configured");
						}
						results.add(field);
						counts.put(name, counts.getOrDefault(name, 0) + 1);
					}
					continue;
				}

				if (bodyDataSourceConfigured || VARIABLE_PATTERN.matcher(value).find()) {
					continue;
				}

				// Two independent detection paths: value-based classification (known param
				// names, well-known dynamic formats) and name-based detection, which checks
				// whether the field's NAME itself carries dynamic content (e.g. a UUID in a
				// JSON key) even when the value is a constant.
				String dynamicHint = null;
				// Kept separate from dynamicHint because it is computed whether or not a name or
				// value hint was found. A leaf whose value is a constant "1" but whose key
				// contains dynamic content is still emitted, carrying only dynamicNameHint.
				String dynamicNameHint = null;
				String lowerName = name.toLowerCase();
				for (String dynName : McpToolUtils.dynamicParamNames()) {
					if (McpToolUtils.matchesDynamicParamName(lowerName, dynName)) {
						dynamicHint = "Known dynamic field name: " + dynName;
						break;
					}
				}
				// The empty-name guard mirrors the empty-value guard below, so neither classifier
				// is called with an empty string.
				if (!name.isEmpty()) {
					dynamicNameHint = McpToolUtils.classifyDynamicContentInName(name);
				}
				if (dynamicHint == null && !value.isEmpty()) {
					dynamicHint = McpToolUtils.classifyDynamicValue(value);
				}

				// Emit when EITHER heuristic matched; skip when neither did.
				if (dynamicHint != null || dynamicNameHint != null) {
					JSONObject field = new JSONObject();
					field.put("type", entryType);
					field.put("name", name);
					field.put("value", truncateValue(value));
					field.put("pageIndex", pageIndex + 1);
					field.put("transactionIndex", txnIndex + 1);
					field.put("rawFieldIndex", i + 1);
					if (dynamicHint != null) {
						field.put("dynamicHint", dynamicHint);
					}
					if (dynamicNameHint != null) {
						field.put("dynamicNameHint", dynamicNameHint);
					}
					results.add(field);
					counts.put(name, counts.getOrDefault(name, 0) + 1);
				}
			}
		} catch (Exception e) {
			// Continue to next transaction
		}
	}

	/**
	 * Classify a body-leaf NameValueBinaryFieldFacade by the originating Parser's
	 * class. {@code JSONParser} leaves are reported as {@code json_body_field},
	 * W3FormParser/MultipartParser leaves as {@code form_field}.
	 *
	 * <p>Null-safe fallback is {@code body_field}.
	 */
	private String classifyBodyLeafType(NameValueBinaryFieldFacade leaf) {
		// Matching is done by simple class name as a string. Any other parser class, including one
		// with a different name, falls through to body_field, and so does an exception thrown
		// while the parser is fetched.
		try {
			Parser parser = leaf.getOriginatingParser();
			if (parser == null) {
				return "body_field";
			}
			String parserClassName = parser.getClass().getSimpleName();
			if ("JSONParser".equals(parserClassName)) {
				return "json_body_field";
			}
			if ("W3FormParser".equals(parserClassName)) {
				return "form_field";
			}
			if ("MultipartParser".equals(parserClassName)) {
				return "form_field";
			}
			return "body_field";
		} catch (Exception e) {
			return "body_field";
		}
	}

	/**
	 * Scan request headers for unconfigured/dynamic-looking values. Always runs when
	 * fieldName is set (targeted search across all field locations). In untargeted
	 * mode, runs only when includeHeaders=true, and skips headers on the deny list
	 * (Host, User-Agent, Content-Type, etc.) to keep the signal-to-noise ratio high.
	 *
	 * <p>Entries mirror the query_parameter/form_field shape: name, value, type,
	 * pageIndex, transactionIndex, plus configured + dataSourceType and (in untargeted
	 * mode) dynamicHint. Adds a headerIndex (1-based ordinal within its lowercased
	 * name) so the suggestion can plug directly into configure_header_datasource.</p>
	 */
	private void scanHeaders(HttpTransaction txn, int pageIndex, int txnIndex,
			List<JSONObject> results, Map<String, Integer> counts, String fieldNameFilter) {
		try {
			HttpRequestFieldFacade requestFacade = new HttpRequestFieldFacade(txn);
			// Headers are read through the facade rather than from the raw request, so each one
			// exposes its current data source for classification.
			List<NameValueFieldFacade> headers = McpToolUtils.getHeaders(requestFacade);
			if (headers == null || headers.isEmpty()) {
				return;
			}

			// Per-name ordinal counter, 1-based, for the emitted headerIndex.
			Map<String, Integer> perRequestNameOccurrence = new HashMap<>();

			for (NameValueFieldFacade header : headers) {
				FieldFacade nameFacade = header.getName();
				FieldFacade valueFacade = header.getValue();
				if (nameFacade == null || valueFacade == null) {
					continue;
				}
				String name = nameFacade.getStringValue();
				if (name == null) {
					continue;
				}
				String value = valueFacade.getStringValue();
				if (value == null) {
					value = "";
				}

				String lowerName = name.toLowerCase();
				// Every header is counted before any filter, deny-list or configuration check, so
				// headerIndex is its ordinal among all same-named headers in the request, ignoring
				// case. With two X-Token headers, the second one reports headerIndex 2 even when
				// the first was skipped.
				int occurrence = perRequestNameOccurrence.getOrDefault(lowerName, 0) + 1;
				perRequestNameOccurrence.put(lowerName, occurrence);

				// Targeted matches bypass the deny list and the heuristics and always get a
				// configured flag and a dataSourceType from classifyHeaderDataSource.
				if (fieldNameFilter != null) {
					if (!name.equalsIgnoreCase(fieldNameFilter)) {
						continue;
					}
					JSONObject field = new JSONObject();
					field.put("type", "request_header");
					field.put("name", name);
					field.put("value", truncateValue(value));
					field.put("pageIndex", pageIndex + 1);
					field.put("transactionIndex", txnIndex + 1);
					field.put("headerIndex", occurrence);
					classifyHeaderDataSource(valueFacade.getCurrentSource(true), field);
					results.add(field);
					counts.put(name, counts.getOrDefault(name, 0) + 1);
					continue;
				}

				// Untargeted mode: skip boilerplate headers entirely.
				if (HEADER_DENY_SET.contains(lowerName)) {
					continue;
				}

				// Read once and reused both for the skip decision and for the classification added
				// to an emitted entry.
				DataSource currentSource = valueFacade.getCurrentSource(true);
				boolean alreadyConfigured = McpToolUtils.isConfiguredSource(currentSource);
				if (alreadyConfigured || VARIABLE_PATTERN.matcher(value).find()) {
					continue;
				}

				String dynamicHint = null;
				// Same order as the other scanners: the name hint first, then value classification
				// only when there is no name hint and the value is non-empty.
				for (String dynName : McpToolUtils.dynamicParamNames()) {
					if (McpToolUtils.matchesDynamicParamName(lowerName, dynName)) {
						dynamicHint = "Known dynamic header name: " + dynName;
						break;
					}
				}
				if (dynamicHint == null && !value.isEmpty()) {
					dynamicHint = McpToolUtils.classifyDynamicValue(value);
				}

				if (dynamicHint != null) {
					JSONObject field = new JSONObject();
					field.put("type", "request_header");
					field.put("name", name);
					field.put("value", truncateValue(value));
					field.put("pageIndex", pageIndex + 1);
					field.put("transactionIndex", txnIndex + 1);
					field.put("headerIndex", occurrence);
					field.put("dynamicHint", dynamicHint);
					classifyHeaderDataSource(currentSource, field);
					results.add(field);
					counts.put(name, counts.getOrDefault(name, 0) + 1);
				}
			}
		} catch (Exception e) {
			// Continue to next transaction
		}
	}

	/**
	 * Mutate {@code info} in place to reflect the current DataSource on a header value,
	 * unwrapping any TransformedDataSource first. Fields are emitted inline (no nested
	 * object).
	 */
	private void classifyHeaderDataSource(DataSource source, JSONObject info) throws JSONException {
		// The loop unwraps nested transforms until it reaches a source that is not a
		// TransformedDataSource, so the reported type describes the innermost source. A null
		// source fails every instanceof test and ends up classed as recorded with configured
		// false.
		while (source instanceof TransformedDataSource) {
			source = ((TransformedDataSource) source).getTransformedSource();
		}
		if (source instanceof BearerTokenValueDataSource) {
			BearerTokenValueDataSource btds = (BearerTokenValueDataSource) source;
			info.put("configured", true);
			info.put("dataSourceType", "auth_token");
			info.put("variableName", btds.getVariableName());
			info.put("prefix", btds.getPrefix());
		} else if (source instanceof UserStateSource) {
			UserStateSource uss = (UserStateSource) source;
			info.put("configured", true);
			info.put("dataSourceType", "variable");
			info.put("variableName", uss.getVariableName());
		} else if (source instanceof DatasetParameterSource) {
			DatasetParameterSource dps = (DatasetParameterSource) source;
			info.put("configured", true);
			info.put("dataSourceType", "dataset");
			// The dataset and column names are added only when a ParamID exists; otherwise the
			// entry carries only configured and dataSourceType.
			ParamID paramId = dps.getParamID();
			if (paramId != null) {
				info.put("datasetName", paramId.getDataset());
				info.put("columnName", paramId.getField());
			}
		} else if (source instanceof FixedValueSource) {
			FixedValueSource fvs = (FixedValueSource) source;
			info.put("configured", true);
			info.put("dataSourceType", "constant");
			info.put("constantValue", fvs.getContent());
		} else {
			info.put("configured", false);
			info.put("dataSourceType", "recorded");
		}
	}

	/**
	 * Keeps entries short. Values of 50 characters or fewer pass unchanged, and longer ones become
	 * their first 47 characters plus "...", giving exactly 50. A 60-character token is therefore
	 * reported as 50 characters. Null passes through as null.
	 */
	private String truncateValue(String value) {
		if (value == null) {
			return null;
		}
		if (value.length() <= 50) {
			return value;
		}
		return value.substring(0, 47) + "...";
	}

	private String buildRecommendation(List<JSONObject> fields, Map<String, Integer> counts) {
		StringBuilder sb = new StringBuilder();
		sb.append("Found ").append(fields.size()).append(" potentially dynamic fields. ");

		// Count by type
		int pathCount = 0;
		int queryCount = 0;
		int formCount = 0;
		int headerCount = 0;
		// Only four types are tallied, so json_body_field and body_field entries count toward the
		// total in the opening sentence but appear in no per-type clause.
		for (JSONObject field : fields) {
			try {
				String type = field.getString("type");
				if ("path_segment".equals(type)) {
					pathCount++;
				} else if ("query_parameter".equals(type)) {
					queryCount++;
				} else if ("form_field".equals(type)) {
					formCount++;
				} else if ("request_header".equals(type)) {
					headerCount++;
				}
			} catch (JSONException e) {
				// ignore
			}
		}

		if (pathCount > 0) {
			sb.append(pathCount).append(" URL path segments, ");
		}
		if (queryCount > 0) {
			sb.append(queryCount).append(" query parameters, ");
		}
		if (formCount > 0) {
			sb.append(formCount).append(" form fields, ");
		}
		if (headerCount > 0) {
			sb.append(headerCount).append(" request headers, ");
		}

		// Clean up trailing comma
		int len = sb.length();
		if (len >= 2 && sb.charAt(len - 2) == ',' && sb.charAt(len - 1) == ' ') {
			sb.setLength(len - 2);
			sb.append(". ");
		}

		// Repeated field names
		List<String> repeatedNames = new ArrayList<>();
		// The threshold here is three, unlike the more-than-one rule for repeatedFieldNames in
		// execute. Keys may include path_segment_ entries. HashMap iteration order is unspecified,
		// so the listed order can vary.
		for (Map.Entry<String, Integer> entry : counts.entrySet()) {
			if (entry.getValue() >= 3) {
				repeatedNames.add(entry.getKey());
			}
		}
		if (!repeatedNames.isEmpty()) {
			sb.append("Fields appearing 3+ times that would benefit from detection rules: ");
			sb.append(String.join(", ", repeatedNames)).append(". ");
			sb.append("A single detection rule can handle all occurrences of the same field name.");
		}

		return sb.toString();
	}
}
