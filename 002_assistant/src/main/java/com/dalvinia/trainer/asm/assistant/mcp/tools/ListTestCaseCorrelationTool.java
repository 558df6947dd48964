/*
 * Audits the correlation setup of the active test case in one pass. execute walks pages and their
 * transactions in order. For each transaction, buildTransactionEntry builds JSON with its
 * extractors and its non-recorded field and header datasources. execute then reads the lengths of
 * those three arrays back to update the totals and decide whether to keep the entry. Totals cover
 * every transaction, while emitted pages and transactions are filtered unless empty ones are
 * requested.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractorList;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Walks every transaction of the active test case once and returns extractors +
 * configured (non-recorded) field/header datasources in a single response.
 */
public class ListTestCaseCorrelationTool implements McpTool {

	private final ActiveTestCaseProvider testCaseProvider;

	public ListTestCaseCorrelationTool(ActiveTestCaseProvider testCaseProvider) {
		this.testCaseProvider = testCaseProvider;
	}

	@Override
	public String getName() {
		return "list_test_case_correlation";
	}

	@Override
	public String getDescription() {
		return "List every extractor and every configured (non-recorded) field/header datasource " +
			"across the whole test case in one call. Use this to audit correlation configuration " +
			"on large test cases instead of calling list_extractors / list_field_datasources / " +
			"list_header_datasources per transaction. Recorded-only fields are excluded; for " +
			"unconfigured fields that look correlation-worthy, use get_unconfigured_fields.";
	}

	@Override
	public JSONObject getInputSchema() {
		try {
			JSONObject schema = new JSONObject();
			schema.put("type", "object");
			JSONObject properties = new JSONObject();
			JSONObject includeEmpty = new JSONObject();
			includeEmpty.put("type", "boolean");
			includeEmpty.put("description", "Include transactions that have NO extractors and NO " +
				"configured datasources. Defaults to false (compact output — only transactions " +
				"with at least one item appear).");
			properties.put("includeEmptyTransactions", includeEmpty);
			JSONObject includeQueryParams = new JSONObject();
			includeQueryParams.put("type", "boolean");
			includeQueryParams.put("description", "Include configured query-parameter datasources. " +
				"Defaults to true.");
			properties.put("includeQueryParams", includeQueryParams);
			JSONObject includeFormFields = new JSONObject();
			includeFormFields.put("type", "boolean");
			includeFormFields.put("description", "Include configured form-field datasources. " +
				"Defaults to true.");
			properties.put("includeFormFields", includeFormFields);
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
			HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
			if (testCase == null) {
				JSONObject error = new JSONObject();
				error.put("success", false);
				error.put("error", "no_test_case");
				error.put("message", "No test case is currently open. Please open a test case first.");
				return error;
			}

			// The defaults give compact output with query parameters and form or body fields all
			// scanned; headers are scanned regardless of these flags.
			boolean includeEmpty = args.optBoolean("includeEmptyTransactions", false);
			boolean includeQueryParams = args.optBoolean("includeQueryParams", true);
			boolean includeFormFields = args.optBoolean("includeFormFields", true);

			int transactionCount = 0;
			int totalExtractors = 0;
			int totalConfiguredDatasources = 0;
			JSONArray pagesArray = new JSONArray();

			// Counts every page, including ones dropped from the output, so emitted pageIndex
			// values keep their real positions and the final value becomes totalPages.
			int pageIndex = 0;
			Enumeration<WebPage> pages = testCase.getChildren();
			while (pages.hasMoreElements()) {
				WebPage page = pages.nextElement();
				List<HttpTransaction> transactions = page.getTransactions();
				JSONArray txnArray = new JSONArray();
				// Advanced for every transaction, not just emitted ones, so a transactionIndex of
				// 3 still means the third transaction on the page even if the first two were
				// filtered out.
				int txnIndex = 0;

				for (HttpTransaction txn : transactions) {
					// Counted before any filtering, so totalTransactions includes transactions
					// left out of the output.
					transactionCount++;
					JSONObject txnObj = buildTransactionEntry(txn, txnIndex + 1,
						includeQueryParams, includeFormFields);

					// These arrays are always present because buildTransactionEntry puts all three
					// unconditionally, so optJSONArray does not return null here.
					int e = txnObj.optJSONArray("extractors").length();
					int f = txnObj.optJSONArray("fieldDatasources").length();
					int h = txnObj.optJSONArray("headerDatasources").length();
					totalExtractors += e;
					totalConfiguredDatasources += f + h;

					if (includeEmpty || e > 0 || f > 0 || h > 0) {
						txnArray.put(txnObj);
					}
					txnIndex++;
				}

				// A page with no kept transactions is dropped unless includeEmptyTransactions is
				// set; in that case it is emitted with all its transactions.
				if (includeEmpty || txnArray.length() > 0) {
					JSONObject pageObj = new JSONObject();
					pageObj.put("pageIndex", pageIndex + 1);
					String pageTitle;
					try {
						// Any failure to obtain the title falls back to a generated label, for
						// example Page 4 for the fourth page.
						pageTitle = testCase.getTitle(page);
					} catch (Exception ex) {
						pageTitle = "Page " + (pageIndex + 1);
					}
					pageObj.put("pageTitle", pageTitle);
					pageObj.put("transactions", txnArray);
					pagesArray.put(pageObj);
				}
				pageIndex++;
			}

			JSONObject result = new JSONObject();
			result.put("success", true);
			// The testCaseId key carries the test case name.
			result.put("testCaseId", testCase.getName());
			result.put("totalPages", pageIndex);
			result.put("totalTransactions", transactionCount);
			result.put("totalExtractors", totalExtractors);
			result.put("totalConfiguredDatasources", totalConfiguredDatasources);
			result.put("pages", pagesArray);
			return result;
		} catch (JSONException e) {
			throw new RuntimeException("Failed to create result JSON", e);
		}
	}

	/**
	 * Per-transaction summary with URL/method, extractors and the configured field/header
	 * datasources. Only datasources whose {@code sourceType != "recorded"} are emitted.
	 */
	private JSONObject buildTransactionEntry(HttpTransaction txn, int oneBasedTxnIndex,
			boolean includeQueryParams, boolean includeFormFields) throws JSONException {
		JSONObject txnObj = new JSONObject();
		txnObj.put("transactionIndex", oneBasedTxnIndex);

		// A transaction without a request still gets an entry, just with no method, url or
		// datasources.
		HttpRequest request = txn.getRequest();
		if (request != null) {
			if (request.getRequestLine() != null) {
				txnObj.put("method", request.getRequestLine().getMethod());
			}
			txnObj.put("url", request.getFullURL(txn.isSecure()));
		}

		JSONArray extractorsArray = new JSONArray();
		HttpExtractorList extractorList = txn.getExtractors();
		if (extractorList != null) {
			for (int i = 0; i < extractorList.size(); i++) {
				HttpExtractor extractor = extractorList.get(i);
				// Extractors are numbered from 1 in list order.
				extractorsArray.put(McpToolUtils.buildExtractorJson(i + 1, extractor));
			}
		}
		txnObj.put("extractors", extractorsArray);

		JSONArray fieldDatasourcesArray = new JSONArray();
		JSONArray headerDatasourcesArray = new JSONArray();
		if (request != null) {
			HttpRequestFieldFacade requestFacade;
			// If the request facade cannot be built, the exception is swallowed. The transaction
			// then reports no field or header datasources, while its extractors are still listed.
			try {
				requestFacade = new HttpRequestFieldFacade(txn);
			} catch (Exception fe) {
				requestFacade = null;
			}
			if (requestFacade != null) {
				if (includeQueryParams) {
					List<NameValueBinaryFieldFacade> queryParams = McpToolUtils.getQueryParameters(requestFacade);
					for (int i = 0; i < queryParams.size(); i++) {
						JSONObject info = McpToolUtils.buildFieldDatasourceJson("query_parameter",
							queryParams.get(i), i + 1);
						if (isConfiguredEntry(info)) {
							fieldDatasourcesArray.put(info);
						}
					}
				}
				if (includeFormFields) {
					List<NameValueBinaryFieldFacade> formFields = McpToolUtils.getFormFields(requestFacade);
					// Body leaves are walked only when there are no form fields, so a request
					// reports either form_field or body_field entries, never both.
					if (!formFields.isEmpty()) {
						for (int i = 0; i < formFields.size(); i++) {
							JSONObject info = McpToolUtils.buildFieldDatasourceJson("form_field",
								formFields.get(i), i + 1);
							if (isConfiguredEntry(info)) {
								fieldDatasourcesArray.put(info);
							}
						}
					} else {
						// No form fields: walk the body leaf list and emit body_field entries
						List<NameValueBinaryFieldFacade> bodyLeaves = McpToolUtils.getAllBodyLeaves(requestFacade);
						// bodyIdx counts every leaf, including recorded ones that are filtered
						// out, so the indexes match positions in the leaf list.
						int bodyIdx = 0;
						for (NameValueBinaryFieldFacade nv : bodyLeaves) {
							bodyIdx++;
							JSONObject info = McpToolUtils.buildFieldDatasourceJson("body_field", nv, bodyIdx);
							if (isConfiguredEntry(info)) {
								fieldDatasourcesArray.put(info);
							}
						}
					}
				}
				// Headers are scanned whenever the facade exists; neither include flag affects
				// them.
				List<NameValueFieldFacade> headers = McpToolUtils.getHeaders(requestFacade);
				for (int i = 0; i < headers.size(); i++) {
					JSONObject info = McpToolUtils.buildHeaderDatasourceJson(headers.get(i), i + 1);
					if (isConfiguredEntry(info)) {
						headerDatasourcesArray.put(info);
					}
				}
			}
		}
		txnObj.put("fieldDatasources", fieldDatasourcesArray);
		txnObj.put("headerDatasources", headerDatasourcesArray);
		return txnObj;
	}

	/**
	 * An entry without a sourceType is treated as recorded and dropped: a sourceType of recorded,
	 * or none at all, is excluded, and any other value is kept.
	 */
	private boolean isConfiguredEntry(JSONObject info) {
		return !"recorded".equals(info.optString("sourceType", "recorded"));
	}
}
