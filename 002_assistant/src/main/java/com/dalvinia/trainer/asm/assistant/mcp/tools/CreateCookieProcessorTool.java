/*
 * Adds a cookie-injecting CookieProcessor to one recorded HTTP transaction of the test case that
 * is active when the tool runs. getInputSchema describes the arguments. execute then validates
 * them, finds the page and transaction through McpToolUtils, and confirms the recorded request
 * already sends the named cookie. It also refuses a processor that looks like a duplicate, then
 * wires fixed name, path and domain sources with a value source chosen by createValueSource into a
 * CookieAssemblyDataSource. Most problems come back as a JSON object with an "error" key;
 * JSONException is rethrown as RuntimeException.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.Cookie;
import com.aldelix.net.CookieJar;
import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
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

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool that creates a CookieProcessor on a specific transaction.
 * CookieProcessors run BEFORE the request and inject a cookie with a
 * dynamic value from various sources (variables, timestamps, etc.).
 */
public class CreateCookieProcessorTool implements McpTool {

	/**
	 * Queried on every execute call rather than cached, so each call acts on whichever test case
	 * is open at that moment, and the processor is added to that test case's transaction.
	 */
	private final ActiveTestCaseProvider testCaseProvider;

	public CreateCookieProcessorTool(ActiveTestCaseProvider testCaseProvider) {
		this.testCaseProvider = testCaseProvider;
	}

	@Override
	public String getName() {
		// Identifier by which MCP clients invoke this tool; it must stay unique among registered
		// tools.
		return "create_cookie_processor";
	}

	@Override
	public String getDescription() {
		// Text shown to the calling model; the listed valueType names must match the strings
		// compared in execute, createValueSource and buildExplanation.
		return "Create a CookieProcessor to inject a value as a cookie. " +
			"Supports multiple value sources: 'variable' (from extractor), " +
			"'timestamp_seconds', 'timestamp_millis', 'formatted_date', 'uuid', or 'fixed'. " +
			"The processor runs BEFORE the request, injecting the cookie. " +
			"Place the processor on the transaction that NEEDS the cookie.";
	}

	@Override
	public JSONObject getInputSchema() {
		// A new schema object is built on every call; JSONException from put is wrapped so the
		// interface method does not declare it.
		try {
			JSONObject schema = new JSONObject();
			schema.put("type", "object");

			JSONObject properties = new JSONObject();

			// pageIndex - which page to add the processor to
			JSONObject pageProp = new JSONObject();
			pageProp.put("type", "integer");
			pageProp.put("description", "1-based page number where the CookieProcessor should be added. " +
				"This should be a page where the request NEEDS the cookie (where the cookie was present in the recorded request). " +
				"The processor injects the cookie BEFORE the request.");
			properties.put("pageIndex", pageProp);

			// transactionIndex - which transaction within the page
			JSONObject txnProp = new JSONObject();
			txnProp.put("type", "integer");
			txnProp.put("description", "1-based transaction number within the page. " +
				"Usually 1 for the main page request, or the specific request that needs the cookie.");
			properties.put("transactionIndex", txnProp);

			// cookieName - name of the cookie to create
			JSONObject nameProp = new JSONObject();
			nameProp.put("type", "string");
			nameProp.put("description", "Name of the cookie to create (e.g., 'csrf_token', 'session_id', 'timestamp').");
			properties.put("cookieName", nameProp);

			// valueType - type of value source
			JSONObject valueTypeProp = new JSONObject();
			valueTypeProp.put("type", "string");
			valueTypeProp.put("enum", new JSONArray()
				.put("variable")
				.put("timestamp_seconds")
				.put("timestamp_millis")
				.put("formatted_date")
				.put("uuid")
				.put("fixed"));
			valueTypeProp.put("description", "Type of value source for the cookie (REQUIRED). " +
				"'variable' - from user state variable set by an extractor. " +
				"'timestamp_seconds' - current Unix timestamp in seconds. " +
				"'timestamp_millis' - current Unix timestamp in milliseconds. " +
				"'formatted_date' - current date/time with custom format (requires dateFormat). " +
				"'uuid' - random UUID v4. " +
				"'fixed' - literal fixed value (requires fixedValue).");
			properties.put("valueType", valueTypeProp);

			// valueVariable - name of user state variable (for 'variable' type)
			JSONObject valueProp = new JSONObject();
			valueProp.put("type", "string");
			valueProp.put("description", "Name of the user state variable containing the cookie value. " +
				"Required when valueType is 'variable'. Should match the detector name from apply_detection_rule.");
			properties.put("valueVariable", valueProp);

			// fixedValue - literal value (for 'fixed' type)
			JSONObject fixedProp = new JSONObject();
			fixedProp.put("type", "string");
			fixedProp.put("description", "Literal value for the cookie. Required when valueType is 'fixed'.");
			properties.put("fixedValue", fixedProp);

			// dateFormat - date format pattern (for 'formatted_date' type)
			JSONObject formatProp = new JSONObject();
			formatProp.put("type", "string");
			formatProp.put("description", "Date format pattern (Java SimpleDateFormat syntax). " +
				"Required when valueType is 'formatted_date'. Examples: 'yyyy-MM-dd', 'yyyyMMddHHmmss', 'EEE, dd MMM yyyy HH:mm:ss z'.");
			properties.put("dateFormat", formatProp);

			// dateLocale - locale for date formatting
			JSONObject localeProp = new JSONObject();
			localeProp.put("type", "string");
			// execute defaults to "US" when the key is absent, and createValueSource compares
			// "system" case-insensitively, so "System" also selects the OS locale while any other
			// string falls back to Locale.US.
			localeProp.put("enum", new JSONArray().put("US").put("system"));
			localeProp.put("description", "Locale for date formatting. " +
				"'US' (default) or 'system' for OS locale.");
			properties.put("dateLocale", localeProp);

			// timing - when to run the processor
			JSONObject timingProp = new JSONObject();
			timingProp.put("type", "string");
			// execute maps "after_extractors" to processor priority 2 and every other value,
			// including unknown strings, to priority 3.
			timingProp.put("enum", new JSONArray().put("before_request").put("after_extractors"));
			timingProp.put("description", "When to run the processor. " +
				"'before_request' (default) injects the cookie before the request is sent. " +
				"'after_extractors' runs after extractors process the response.");
			properties.put("timing", timingProp);

			// cookiePath - optional cookie path
			JSONObject pathProp = new JSONObject();
			pathProp.put("type", "string");
			pathProp.put("description", "Optional cookie path (e.g., '/'). If not specified, no path attribute is set.");
			properties.put("cookiePath", pathProp);

			// cookieDomain - optional cookie domain
			JSONObject domainProp = new JSONObject();
			domainProp.put("type", "string");
			domainProp.put("description", "Optional cookie domain. If not specified, no domain attribute is set.");
			properties.put("cookieDomain", domainProp);

			schema.put("properties", properties);

			// Only these four keys are required by the schema; valueVariable, fixedValue and
			// dateFormat are conditionally required and that is enforced inside execute, not here.
			JSONArray required = new JSONArray();
			required.put("pageIndex");
			required.put("transactionIndex");
			required.put("cookieName");
			required.put("valueType");
			schema.put("required", required);

			return schema;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create input schema", e);
		}
	}

	@Override
	public JSONObject execute(JSONObject args) throws Exception {
		try {
			HTTPTestCase testCase = testCaseProvider.getActiveTestCase();

			// Returned as an error object instead of thrown, so the caller receives a readable
			// message.
			if (testCase == null) {
				JSONObject error = new JSONObject();
				error.put("error", "no_test_case");
				error.put("message", "No test case is currently open. Please open a test case first.");
				return error;
			}

			// Parse parameters
			int pageIndex = args.getInt("pageIndex");
			// getInt and getString throw JSONException when a key is absent or has the wrong type;
			// the outer catch turns that into a RuntimeException rather than an error object.
			int transactionIndex = args.getInt("transactionIndex");
			String cookieName = args.getString("cookieName");
			String valueType = args.getString("valueType");

			// Parse optional parameters based on valueType
			String valueVariable = args.optString("valueVariable", null);
			// optString with a null default yields null when the key is absent, which the
			// emptiness checks below rely on.
			String fixedValue = args.optString("fixedValue", null);
			String dateFormat = args.optString("dateFormat", null);
			// "US" default is reported back in the result for formatted_date even when the caller
			// omitted it.
			String dateLocale = args.optString("dateLocale", "US");

			// Validate required parameters based on valueType
			if ("variable".equals(valueType)) {
				// Only three valueTypes need an extra argument; timestamp_seconds,
				// timestamp_millis, uuid and any unrecognized string pass straight through to the
				// default branches of createValueSource and buildExplanation.
				if (valueVariable == null || valueVariable.isEmpty()) {
					JSONObject error = new JSONObject();
					error.put("error", "missing_parameter");
					error.put("message", "valueVariable is required when valueType is 'variable'.");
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
					error.put("message", "dateFormat is required when valueType is 'formatted_date'. " +
						"Example formats: 'yyyy-MM-dd', 'yyyyMMddHHmmss'.");
					return error;
				}
			}

			String timing = args.optString("timing", "before_request");
			String cookiePath = args.optString("cookiePath", null);
			String cookieDomain = args.optString("cookieDomain", null);

			// Treat empty strings as null
			if (cookiePath != null && cookiePath.isEmpty()) cookiePath = null;
			// Empty strings become null so the later null tests treat them like absent keys; for
			// example cookiePath "" yields no path source, and valueType "uuid" with fixedValue ""
			// leaves fixedValue null.
			if (cookieDomain != null && cookieDomain.isEmpty()) cookieDomain = null;
			if (valueVariable != null && valueVariable.isEmpty()) valueVariable = null;
			if (fixedValue != null && fixedValue.isEmpty()) fixedValue = null;
			if (dateFormat != null && dateFormat.isEmpty()) dateFormat = null;

			// Find the target page
			WebPage targetPage = McpToolUtils.findPage(testCase, pageIndex);
			// pageIndex is 1-based and a null page means it is out of range; the message includes
			// getNumberPages so the caller can correct it.
			if (targetPage == null) {
				JSONObject error = new JSONObject();
				error.put("error", "invalid_page_index");
				error.put("message", McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
				return error;
			}

			// Find the transaction
			HttpTransaction targetTxn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
			// The error message reports the page's composite size as the number of transactions
			// available, using the page already found above.
			if (targetTxn == null) {
				JSONObject error = new JSONObject();
				error.put("error", "invalid_transaction_index");
				error.put("message", McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex, targetPage.getCompositeSize()));
				return error;
			}

			// VALIDATION: Check that the cookie is actually in the recorded request
			CookieJar recordedCookies = targetTxn.getRequest().getCookies();
			// Cookie names are compared exactly and case-sensitively after converting the name
			// returned by getName into a String; a null cookie jar counts as having no cookies and
			// leads to the error below.
			boolean hasCookieInRequest = false;
			if (recordedCookies != null) {
				for (int c = 0; c < recordedCookies.getTotalCookies(); c++) {
					Cookie cookie = recordedCookies.getCookie(c);
					if (cookieName.equals(new String(cookie.getName()))) {
						hasCookieInRequest = true;
						break;
					}
				}
			}

			// Prevents injecting a cookie into a request that never carried it in the recording,
			// pointing the caller back to detect_orphan_cookies for valid positions.
			if (!hasCookieInRequest) {
				JSONObject error = new JSONObject();
				error.put("error", "cookie_not_in_request");
				error.put("message", "Transaction at page " + pageIndex + ", index " + transactionIndex +
					" does NOT have cookie '" + cookieName + "' in its recorded request. " +
					"CookieProcessors should only be added to transactions that actually send this cookie. " +
					"Please verify the pageIndex and transactionIndex from detect_orphan_cookies output.");
				error.put("hint", "Use detect_orphan_cookies to get the correct list of transactions that need this cookie.");
				return error;
			}

			// Check if a CookieProcessor with the same cookie name already exists on this transaction
			for (TransactionProcessor existing : targetTxn.getPostProcessors()) {
				// Duplicates are detected only from the existing processor's description text, not
				// from its data sources. The name matches by substring when it appears in single
				// or double quotes, after "=", or at the end; for cookieName "sid", a description
				// containing "'sid'" matches.
				if (existing instanceof CookieProcessor) {
					CookieProcessor cp = (CookieProcessor) existing;
					String desc = cp.getDescription().toString();
					// Check if this processor is for the same cookie (by name in description)
					boolean cookieNameMatch = desc.contains("\"" + cookieName + "\"") || 
					                          desc.contains("'" + cookieName + "'") ||
					                          desc.contains("=" + cookieName) ||
					                          desc.endsWith(cookieName);
					if (cookieNameMatch) {
						// Also check if the value source matches (same type of processor)
						boolean sameSource = false;
						// For "fixed" and "formatted_date" sameSource stays false, so those types
						// are never reported as duplicates and a second such processor can be
						// added for the same cookie.
						if ("variable".equals(valueType) && valueVariable != null) {
							sameSource = desc.contains(valueVariable);
						} else if ("timestamp_seconds".equals(valueType) || "timestamp_millis".equals(valueType)) {
							// Any description with "time" or "unix" in it counts as the same
							// source for both timestamp variants, so a seconds processor blocks a
							// later millis one and vice versa.
							sameSource = desc.toLowerCase().contains("time") || desc.toLowerCase().contains("unix");
						} else if ("uuid".equals(valueType)) {
							sameSource = desc.toLowerCase().contains("uuid");
						}
						
						if (sameSource) {
							JSONObject error = new JSONObject();
							error.put("error", "processor_exists");
							error.put("message", "A similar CookieProcessor for '" + cookieName + "' already exists on this transaction.");
							error.put("existingDescription", desc);
							return error;
						}
					}
				}
			}

			// One initializer is shared by every source built for this processor, so the name,
			// value, path and domain sources are created in the same user-initiated context.
			DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();

			// Create the name source
			DataSource nameSource = new FixedValueSource(init, cookieName);

			// Build the value source based on valueType
			DataSource valueSource = createValueSource(init, valueType, valueVariable, fixedValue, dateFormat, dateLocale);
			
			// Create optional path and domain sources
			DataSource pathSource = (cookiePath != null) ? new FixedValueSource(init, cookiePath) : null;
			// Absent path or domain is passed as null to the assembly source rather than as an
			// empty fixed value, which is why empty strings were normalized to null earlier.
			DataSource domainSource = (cookieDomain != null) ? new FixedValueSource(init, cookieDomain) : null;

			// Create the CookieAssemblyDataSource
			CookieAssemblyDataSource cookieDataSource = new CookieAssemblyDataSource(
				init,
				nameSource,
				valueSource,
				pathSource,
				domainSource,
				null
			);

			// Determine processor priority based on timing
			int priority;
			// Priority is the only thing timing changes; the processor type and the list it is
			// added to are the same for both timing values.
			if ("after_extractors".equals(timing)) {
				priority = 2;
			} else {
				// Default: before_request
				priority = 3;
			}

			// Create the CookieProcessor
			CookieProcessor processor = new CookieProcessor(cookieDataSource, priority);
			// The tag records the cookie name and valueType so processors added by this tool can
			// be told apart in the transaction.
			processor.setTag("AI-created CookieProcessor for " + cookieName + " (" + valueType + ")");

			// Attach to the target transaction
			targetTxn.getPostProcessors().addProcessor(processor);

			// Build success response
			JSONObject result = new JSONObject();
			// The processor is already attached to the transaction at this point; building the
			// response does not add or remove anything.
			result.put("success", true);
			result.put("message", "CookieProcessor created successfully");
			result.put("cookieName", cookieName);
			result.put("valueType", valueType);
			result.put("pageIndex", pageIndex);
			result.put("transactionIndex", transactionIndex);
			result.put("timing", timing);
			// Taken from the processor just created, so it shows the wording that a later call's
			// duplicate check will search.
			result.put("processorDescription", processor.getDescription().toString());

			// Include value source details
			if ("variable".equals(valueType)) {
				// Only the argument that fed the chosen value source is echoed back; timestamp and
				// uuid types add no extra field.
				result.put("valueVariable", valueVariable);
			} else if ("fixed".equals(valueType)) {
				result.put("fixedValue", fixedValue);
			} else if ("formatted_date".equals(valueType)) {
				result.put("dateFormat", dateFormat);
				result.put("dateLocale", dateLocale);
			}

			// Add helpful explanation
			JSONObject hint = new JSONObject();
			// For a "variable" value the extra note reminds the caller that the named variable
			// must be set by an extractor that runs before this page.
			hint.put("explanation", buildExplanation(cookieName, valueType, valueVariable, dateFormat));
			if ("variable".equals(valueType)) {
				hint.put("important", "Make sure an extractor named '" + valueVariable + 
					"' exists on an EARLIER page to capture the value before this page runs.");
			}
			hint.put("nextStep", "Apply this processor to ALL transactions that need this cookie, then run replay.");
			result.put("hint", hint);

			return result;

		} catch (JSONException e) {
			// Covers both put failures while building responses and getInt or getString failures
			// on missing required arguments.
			throw new RuntimeException("Failed to create result JSON", e);
		}
	}

	/**
	 * Creates the appropriate DataSource for the cookie value based on type.
	 */
	private DataSource createValueSource(
			DataSourceInitializer init,
			String valueType,
			String valueVariable,
			String fixedValue,
			String dateFormat,
			String dateLocale) {
		
		// valueType has already passed execute's checks, so the argument each branch needs is
		// non-null for the three types that need one.
		switch (valueType) {
			case "variable":
				// From user state variable
				return new UserStateSource(init, valueVariable);
				
			// Both timestamp branches wrap the same current-time source and differ only in the
			// UnixTime unit passed to FormattedDateDataSource.
			case "timestamp_seconds":
				// Current Unix timestamp in seconds
				return new FormattedDateDataSource(
					init,
					new CurrentUnixTimeDataSource(init),
					FormattedDateDataSource.UnixTime.SECONDS
				);
				
			case "timestamp_millis":
				// Current Unix timestamp in milliseconds
				return new FormattedDateDataSource(
					init,
					new CurrentUnixTimeDataSource(init),
					FormattedDateDataSource.UnixTime.MILLISECONDS
				);
				
			case "formatted_date":
				// Current date/time with custom format
				Locale locale = "system".equalsIgnoreCase(dateLocale) ? Locale.getDefault() : Locale.US;
				return new FormattedDateDataSource(
					init,
					new CurrentUnixTimeDataSource(init),
					new FormattedDateDataSource.FormattedTime(dateFormat, locale)
				);
				
			case "uuid":
				// Random UUID v4
				return new UUIDv4DataSource(init);
				
			case "fixed":
				// Fixed literal value
				return new FixedValueSource(init, fixedValue);
				
			// Any unrecognized valueType is treated as "variable" using valueVariable, which
			// execute did not validate for such a type and may therefore be null.
			default:
				// Fallback to variable
				return new UserStateSource(init, valueVariable);
		}
	}

	/**
	 * Builds a helpful explanation of what the processor does.
	 */
	private String buildExplanation(String cookieName, String valueType, String valueVariable, String dateFormat) {
		// Each branch mirrors createValueSource; every text says the cookie is injected before the
		// request is sent, whatever timing value was chosen.
		switch (valueType) {
			case "variable":
				return "The CookieProcessor injects cookie '" + cookieName + 
					"' using the value from variable '" + valueVariable + 
					"' (captured by an extractor on an earlier page) before the request is sent.";
			case "timestamp_seconds":
				return "The CookieProcessor injects cookie '" + cookieName + 
					"' with the current Unix timestamp in SECONDS before the request is sent.";
			case "timestamp_millis":
				return "The CookieProcessor injects cookie '" + cookieName + 
					"' with the current Unix timestamp in MILLISECONDS before the request is sent.";
			case "formatted_date":
				return "The CookieProcessor injects cookie '" + cookieName + 
					"' with the current date/time formatted as '" + dateFormat + "' before the request is sent.";
			case "uuid":
				return "The CookieProcessor injects cookie '" + cookieName + 
					"' with a newly generated UUID v4 before the request is sent.";
			case "fixed":
				return "The CookieProcessor injects cookie '" + cookieName + 
					"' with a fixed literal value before the request is sent.";
			default:
				// Unrecognized types get the same wording as "variable", matching the fallback
				// source chosen in createValueSource.
				return "The CookieProcessor injects cookie '" + cookieName + 
					"' using the value from variable '" + valueVariable + 
					"' (captured by an extractor on an earlier page) before the request is sent.";
		}
	}
}
