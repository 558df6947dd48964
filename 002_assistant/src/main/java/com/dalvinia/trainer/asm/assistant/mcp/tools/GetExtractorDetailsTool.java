package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.aldelix.util.URLEncoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.DecodingExtractor;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.net.http.extractor.HttpMessageFilter;
import com.dalvinia.net.http.extractor.JsonArrayCollectorExtractor;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.RegExExtractor.CaptureParameter;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool to get detailed information about a specific extractor.
 * <p>
 * This tool provides comprehensive details about an extractor including its type,
 * configuration (prefix/suffix, regex pattern, capture groups), and what variables it creates.
 * Use after list_extractors to examine a specific extractor in detail.
 */
public class GetExtractorDetailsTool implements McpTool {

	private final ActiveTestCaseProvider testCaseProvider;

	/**
	 * Creates a new GetExtractorDetailsTool instance.
	 *
	 * @param testCaseProvider provider of the currently active test case
	 */
	public GetExtractorDetailsTool(ActiveTestCaseProvider testCaseProvider) {
		this.testCaseProvider = testCaseProvider;
	}

	@Override
	public String getName() {
		return "get_extractor_details";
	}

	@Override
	public String getDescription() {
		return "Get detailed information about a specific extractor including all configuration settings " +
			"(prefix/suffix, match count, regex pattern, capture groups, decoding, extraction source). " +
			"Use this after list_extractors to examine a specific extractor.";
	}

	@Override
	public JSONObject getInputSchema() {
		try {
			JSONObject schema = new JSONObject();
			schema.put("type", "object");

			JSONObject properties = new JSONObject();

			// pageIndex parameter
			JSONObject pageIndex = new JSONObject();
			pageIndex.put("type", "integer");
			pageIndex.put("description", "1-based page number (1 = first page)");
			pageIndex.put("minimum", 1);
			properties.put("pageIndex", pageIndex);

			// transactionIndex parameter
			JSONObject transactionIndex = new JSONObject();
			transactionIndex.put("type", "integer");
			transactionIndex.put("description", "1-based transaction number within the page (1 = first transaction)");
			transactionIndex.put("minimum", 1);
			properties.put("transactionIndex", transactionIndex);

			// extractorIndex parameter
			JSONObject extractorIndex = new JSONObject();
			extractorIndex.put("type", "integer");
			extractorIndex.put("description", "1-based extractor index (from list_extractors)");
			extractorIndex.put("minimum", 1);
			properties.put("extractorIndex", extractorIndex);

			schema.put("properties", properties);

			// All three parameters are required
			JSONArray required = new JSONArray();
			required.put("pageIndex");
			required.put("transactionIndex");
			required.put("extractorIndex");
			schema.put("required", required);

			return schema;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create input schema", e);
		}
	}

	@Override
	public JSONObject execute(JSONObject args) throws Exception {
		// A missing or non-integer argument makes getInt throw a JSONException here, which the
		// catch below rethrows as a RuntimeException rather than returning an error result.
		try {
			HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
			if (testCase == null) {
				return errorResult("no_test_case", "No test case is currently open. Please open a test case first.");
			}

			// Extract parameters
			int pageIndex = args.getInt("pageIndex");
			// The schema's minimum of 1 is only advertised to the caller and nothing here enforces
			// it, so 0 or negative values reach the lookups and range checks below.
			int transactionIndex = args.getInt("transactionIndex");
			int extractorIndex = args.getInt("extractorIndex");

			// Find the page
			WebPage targetPage = McpToolUtils.findPage(testCase, pageIndex);
			if (targetPage == null) {
				return errorResult("invalid_page_index",
					McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
			}

			// Find the transaction
			HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
			if (txn == null) {
				return errorResult("invalid_transaction_index",
					McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex, targetPage.getCompositeSize()));
			}

			// Get the extractor (validate bounds using HttpExtractorList)
			HttpExtractorList extractorList = txn.getExtractors();
			// The caller counts from 1 and the list counts from 0, so extractorIndex 1 maps to
			// list position 0 and extractorIndex 3 maps to position 2.
			int zeroBasedIndex = extractorIndex - 1;

			// An empty list rejects every index, and the message then reads "valid range: 1-0".
			if (zeroBasedIndex < 0 || zeroBasedIndex >= extractorList.size()) {
				return errorResult("invalid_extractor_index",
					String.format("Extractor %d not found. Transaction has %d extractors (valid range: 1-%d).",
						extractorIndex, extractorList.size(), extractorList.size()));
			}

			HttpExtractor extractor = extractorList.get(zeroBasedIndex);

			// Build result with full details
			JSONObject result = new JSONObject();
			result.put("success", true);
			result.put("pageIndex", pageIndex);
			result.put("transactionIndex", transactionIndex);
			result.put("extractorIndex", extractorIndex);

			// Add detailed extractor-specific information
			buildDetailedExtractorInfo(result, extractor);

			return result;

		} catch (JSONException e) {
			// This catch also covers parameters that were missing or not integers, not only
			// failures while building the result.
			throw new RuntimeException("Failed to create result JSON", e);
		}
	}

	/**
	 * Builds detailed information for an extractor based on its concrete type.
	 * <p>
	 * Uses instanceof to detect extractor type and extracts type-specific configuration:
	 * <ul>
	 *   <li>{@link StringDelimitedExtractor} (boundary) - prefix, suffix, matchCount</li>
	 *   <li>{@link RegExExtractor} (regex) - pattern, flags, variableNames, capture groups</li>
	 *   <li>{@link JsonArrayCollectorExtractor} (JSON array) - variablePattern, countVariable, jsonPaths</li>
	 *   <li>Other extractor types - basic information only</li>
	 * </ul>
	 *
	 * @param result the JSON result object to populate
	 * @param extractor the extractor instance to describe
	 * @throws JSONException if JSON construction fails
	 */
	private void buildDetailedExtractorInfo(JSONObject result, HttpExtractor extractor) throws JSONException {
		// Use instanceof to detect specific extractor types and add type-specific details
		if (extractor instanceof StringDelimitedExtractor) {
			// Only the first matching branch runs, so a class that extends more than one of these
			// types is described by the earliest check. Each branch sets its own "type" value.
			StringDelimitedExtractor sde = (StringDelimitedExtractor) extractor;
			buildBoundaryExtractorDetails(result, sde);
		} else if (extractor instanceof RegExExtractor) {
			RegExExtractor re = (RegExExtractor) extractor;
			buildRegexExtractorDetails(result, re);
		} else if (extractor instanceof JsonArrayCollectorExtractor) {
			JsonArrayCollectorExtractor jace = (JsonArrayCollectorExtractor) extractor;
			buildJsonArrayCollectorDetails(result, jace);
		} else {
			// Other/unknown extractor types - include basic information
			buildGenericExtractorDetails(result, extractor);
		}

		// Add extraction source information for editable extractors
		if (extractor instanceof EditableHttpExtractor) {
			// This check is independent of the type branches above, so any editable extractor gets
			// source fields, including ones that fell into the generic branch.
			HttpMessageFilter filter = ((EditableHttpExtractor) extractor).getHttpMessageFilter();
			if (filter != null) {
				result.put("extractionSource", filter.uniqueIdentifier().toLowerCase());
				result.put("extractionSourceDescription", filter.toString());
			}
		}

		// Add description if available
		CharSequence description = extractor.getDescription();
		// When there is no description, the key is left out rather than set to null.
		if (description != null) {
			result.put("description", description.toString());
		}
	}

	/**
	 * Builds detail information for boundary extractors (StringDelimitedExtractor).
	 * <p>
	 * Extracts prefix/suffix boundary configuration and match count.
	 *
	 * @param result the JSON result object to populate
	 * @param sde the string-delimited extractor
	 * @throws JSONException if JSON construction fails
	 */
	private void buildBoundaryExtractorDetails(JSONObject result, StringDelimitedExtractor sde) throws JSONException {
		result.put("type", "boundary");
		result.put("variableName", sde.getVariableName());

		// Extract boundary/prefix information
		ByteBuffer prefixBuffer = sde.getPrefixAnchor();
		// A null anchor is written as an explicit JSON null with a readable note, so the "prefix"
		// key is always present.
		if (prefixBuffer != null) {
			String prefix = bufferToString(prefixBuffer);
			result.put("prefix", prefix);
			// The hex form is also given because bytes that are not valid UTF-8, or that do not
			// print, cannot be read from the string. For example, bytes 0x3c 0x61 give "<a" and
			// "3c61".
			result.put("prefixHex", bytesToHex(prefixBuffer));
		} else {
			result.put("prefix", JSONObject.NULL);
			result.put("prefixDescription", "Start of line (no prefix)");
		}

		// Extract suffix information
		ByteBuffer suffixBuffer = sde.getSuffixAnchor();
		if (suffixBuffer != null) {
			String suffix = bufferToString(suffixBuffer);
			result.put("suffix", suffix);
			result.put("suffixHex", bytesToHex(suffixBuffer));
		} else {
			result.put("suffix", JSONObject.NULL);
			result.put("suffixDescription", "End of line (no suffix)");
		}

		// Match count
		result.put("matchCount", sde.getMatchCount());

		// Decoding information
		addDecodingInfo(result, sde);
	}

	/**
	 * Builds detail information for regex extractors (RegExExtractor).
	 * <p>
	 * Extracts regex pattern, flags, variable names, and capture group structure.
	 *
	 * @param result the JSON result object to populate
	 * @param re the regex extractor
	 * @throws JSONException if JSON construction fails
	 */
	private void buildRegexExtractorDetails(JSONObject result, RegExExtractor re) throws JSONException {
		result.put("type", "regex");

		// Extract regex pattern information
		Pattern pattern = re.getPattern();
		result.put("pattern", pattern.pattern());
		// This is the int bitmask of Pattern flags. For example, CASE_INSENSITIVE (2) combined
		// with MULTILINE (8) gives 10.
		result.put("patternFlags", pattern.flags());

		// Variable names created by this extractor
		Set<String> varNames = re.getUserVariableNames();
		JSONArray varsArray = new JSONArray();
		for (String varName : varNames) {
			varsArray.put(varName);
		}
		result.put("variableNames", varsArray);

		// Capture group mapping (from CaptureParameter structure)
		List<List<CaptureParameter>> params = re.getParameters();
		JSONArray matchesArray = new JSONArray();

		// The outer list is indexed by match and the inner list by capture group. Null entries are
		// skipped, and matches with no groups are left out, so matchInstance values can have gaps
		// such as 1, 3.
		for (int matchIdx = 0; matchIdx < params.size(); matchIdx++) {
			List<CaptureParameter> matchParams = params.get(matchIdx);
			if (matchParams != null) {
				JSONArray groupsArray = new JSONArray();
				for (int groupIdx = 0; groupIdx < matchParams.size(); groupIdx++) {
					CaptureParameter cp = matchParams.get(groupIdx);
					if (cp != null) {
						JSONObject groupInfo = new JSONObject();
						// This is the position in the inner list. It is counted from 0, while
						// matchInstance is counted from 1.
						groupInfo.put("groupIndex", groupIdx);  // 0-based index
						groupInfo.put("variableName", cp.getUserVariableName());
						groupsArray.put(groupInfo);
					}
				}

				// Only add matches that have capture groups
				if (groupsArray.length() > 0) {
					JSONObject matchInfo = new JSONObject();
					matchInfo.put("matchInstance", matchIdx + 1);  // 1-based for user display
					matchInfo.put("captureGroups", groupsArray);
					matchesArray.put(matchInfo);
				}
			}
		}
		result.put("matches", matchesArray);

		// Decoding information
		addDecodingInfo(result, re);
	}

	/**
	 * Builds detail information for JSON array collector extractors.
	 * <p>
	 * Extracts JSON paths and the naming pattern for collected variables.
	 *
	 * @param result the JSON result object to populate
	 * @param extractor the JSON array collector extractor
	 * @throws JSONException if JSON construction fails
	 */
	private void buildJsonArrayCollectorDetails(JSONObject result, JsonArrayCollectorExtractor extractor)
			throws JSONException {
		result.put("type", "json_array_collector");
		result.put("variableBaseName", extractor.getVariableBaseName());

		// JSON path information
		if (extractor.getJsonArrayPath() != null) {
			result.put("jsonArrayPath", extractor.getJsonArrayPath());
		}
		if (extractor.getJsonFieldPath() != null) {
			result.put("jsonFieldPath", extractor.getJsonFieldPath());
		}

		// Variable naming pattern
		result.put("variablePattern", extractor.getVariableBaseName() + "_0, _1, ..., _N");
		result.put("countVariable", extractor.getVariableBaseName() + "_count");
	}

	/**
	 * Builds detail information for other/unknown extractor types.
	 * <p>
	 * Provides basic information when the extractor type is not one of the known types.
	 *
	 * @param result the JSON result object to populate
	 * @param extractor the extractor instance
	 * @throws JSONException if JSON construction fails
	 */
	private void buildGenericExtractorDetails(JSONObject result, HttpExtractor extractor) throws JSONException {
		result.put("type", "other");
		result.put("className", extractor.getClass().getSimpleName());
		result.put("variableName", extractor.getVariableName());

		// Try to get variable names if available
		Set<String> varNames = extractor.getUserVariableNames();
		// The key is left out when the set is null or empty. The regex branch, by contrast, always
		// writes an array, which may be empty.
		if (varNames != null && !varNames.isEmpty()) {
			JSONArray varsArray = new JSONArray();
			for (String varName : varNames) {
				varsArray.put(varName);
			}
			result.put("variableNames", varsArray);
		}
	}

	/**
	 * Adds decoding information to the result if the extractor supports it.
	 * <p>
	 * Checks if the extractor implements DecodingExtractor and extracts decoder information.
	 *
	 * @param result the JSON result object to populate
	 * @param extractor the extractor to check for decoding
	 * @throws JSONException if JSON construction fails
	 */
	private void addDecodingInfo(JSONObject result, HttpExtractor extractor) throws JSONException {
		if (extractor instanceof DecodingExtractor) {
			DecodingExtractor de = (DecodingExtractor) extractor;
			IVariableDecoder decoder = de.getDecoder();
			if (decoder != null) {
				// Determine decoder type
				String decodingType = "none";

				// The URL check runs first, so a URL decoder is reported as "url" whatever its
				// class name is.
				if (URLEncoder.isUrlEncoding(decoder)) {
					decodingType = "url";
				} else if (decoder != IVariableDecoder.NULL_DECODER) {
					// Not URL encoder and not null decoder - check class name for other types
					String className = decoder.getClass().getSimpleName().toLowerCase();
					// The first substring that matches wins, so a class name containing both
					// "html" and "js" is reported as html.
					if (className.contains("html")) {
						decodingType = "html";
					} else if (className.contains("javascript") || className.contains("js")) {
						decodingType = "javascript";
					} else if (className.contains("base64")) {
						decodingType = "base64";
					} else {
						// Unknown decoder type - use class name
						decodingType = decoder.getClass().getSimpleName();
					}
				}
				// else: decoder == NULL_DECODER, decodingType stays "none"

				result.put("decoding", decodingType);
			}
		}
	}

	/**
	 * Converts ByteBuffer to UTF-8 String.
	 *
	 * @param buffer the ByteBuffer to convert
	 * @return UTF-8 string representation
	 */
	private String bufferToString(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		// duplicate() leaves the original buffer's position unchanged, so the same anchor can be
		// read again by bytesToHex right after this. remaining() counts only the bytes from
		// position to limit.
		buffer.duplicate().get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/**
	 * Converts ByteBuffer to hexadecimal representation.
	 *
	 * @param buffer the ByteBuffer to convert
	 * @return hexadecimal string representation
	 */
	private String bytesToHex(ByteBuffer buffer) {
		byte[] bytes = new byte[buffer.remaining()];
		buffer.duplicate().get(bytes);
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) {
			// Formatter adds 256 to a negative byte, so (byte) 0xFF prints as "ff" and not as a
			// sign-extended value.
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Creates a standardized error result.
	 */
	private JSONObject errorResult(String error, String message) {
		JSONObject result = new JSONObject();
		// A JSONException is swallowed here, so an error object is always returned, though it may
		// have fewer fields.
		try {
			result.put("success", false);
			result.put("error", error);
			result.put("message", message);
		} catch (JSONException e) {
			// Ignore
		}
		return result;
	}
}
