/*
 * Retargets one header value of a recorded HTTP request to a new playback data source. execute
 * resolves the test case, checks the arguments that each sourceType needs, and finds the page and
 * transaction through McpToolUtils. It then picks the headerIndex-th header whose name matches,
 * builds the data source and installs it on that header's value field. After that it bumps the
 * test case's VerificationState and refreshes the UI. Bad input comes back as a JSON object with
 * success false and an error code. Only JSON construction failures escape as a RuntimeException.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.param.ParamID;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.VerificationState;
import com.dalvinia.trainer.playback.datasource.DatasetParameterSource;
import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource.UserStateSource;
import com.dalvinia.trainer.playback.datasource2.BearerTokenValueDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool: Configure a header's datasource for playback.
 * <p>
 * Allows setting a header value to:
 * <ul>
 *   <li>A user variable (e.g., "${authToken}")</li>
 *   <li>An auth token value (variable with a scheme prefix such as "Bearer ")</li>
 *   <li>A constant value</li>
 *   <li>A dataset parameter</li>
 *   <li>The original recorded value</li>
 * </ul>
 */
public class ConfigureHeaderDatasourceTool implements McpTool {

    /**
     * Supplies the test case when no testCaseName is given, and is asked to refresh the UI after a
     * header is changed.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public ConfigureHeaderDatasourceTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "configure_header_datasource";
    }

    @Override
    public String getDescription() {
        // Text shown to the client. The unresolved_variable_reference warning it promises is added
        // at the end of execute by UnresolvedVariableCheck.
        return "Configure the datasource for an HTTP request header. Link the header value to a user variable, an auth token (variable with scheme prefix like 'Bearer ' or 'Basic '), a constant value, a dataset column, or revert to the original recorded value. NOTE: sourceType='auth_token' only prepends the scheme prefix to the raw variable value — it does NOT base64-encode. For HTTP Basic auth, base64-encode email:passcode in a scripted extractor first, then reference that variable here with authPrefix: 'Basic '. Use list_header_datasources first to see current configuration. Before setting any header to reference ${var} (either sourceType 'variable' or 'auth_token'), call diagnose_variable(variableName=var). If declaringExtractors is empty, the variable has no producer and referencing it will cause 'Missing user variable' at replay time. An enabled detection rule is NOT sufficient — hthd rules do not populate variables at all, and regex/sread/JSON-array-collector rules require run_asm to materialize extractors before the variable becomes declared. If you proceed anyway, this tool's response will include an unresolved_variable_reference entry in its warnings array — do not claim the header is configured while that warning is present.";
    }

    @Override
    public JSONObject getInputSchema() {
        // Only four properties are listed as required. The variable, constant and dataset
        // arguments depend on sourceType, so execute checks them itself rather than the schema.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            // pageIndex
            JSONObject pageIndex = new JSONObject();
            pageIndex.put("type", "integer");
            pageIndex.put("description", "1-based page number (1 = first page)");
            pageIndex.put("minimum", 1);
            properties.put("pageIndex", pageIndex);

            // transactionIndex
            JSONObject transactionIndex = new JSONObject();
            transactionIndex.put("type", "integer");
            transactionIndex.put("description", "1-based transaction number within the page (1 = first transaction)");
            transactionIndex.put("minimum", 1);
            properties.put("transactionIndex", transactionIndex);

            // headerName
            JSONObject headerName = new JSONObject();
            headerName.put("type", "string");
            headerName.put("description", "Name of the header to configure (e.g., 'Authorization', 'X-Custom-Token'). Case-insensitive matching.");
            properties.put("headerName", headerName);

            // headerIndex
            JSONObject headerIndex = new JSONObject();
            headerIndex.put("type", "integer");
            headerIndex.put("description", "1-based index among headers with the same name (default 1). Use when a request has duplicate headers with the same name.");
            headerIndex.put("minimum", 1);
            properties.put("headerIndex", headerIndex);

            // sourceType
            JSONObject sourceType = new JSONObject();
            sourceType.put("type", "string");
            sourceType.put("description", "Type of datasource to use. Use 'auth_token' for Authorization headers that need a scheme prefix (e.g., 'Bearer ' or 'Basic ') prepended to the variable value. NOTE: 'auth_token' only prepends the scheme prefix to the raw variable value — it does NOT base64-encode or otherwise transform the token. For HTTP Basic auth, base64-encode email:passcode in a scripted extractor first, then reference the resulting variable here with authPrefix: 'Basic '.");
            JSONArray sourceTypeEnum = new JSONArray();
            sourceTypeEnum.put("variable");
            sourceTypeEnum.put("auth_token");
            sourceTypeEnum.put("constant");
            sourceTypeEnum.put("dataset");
            sourceTypeEnum.put("recorded");
            sourceType.put("enum", sourceTypeEnum);
            properties.put("sourceType", sourceType);

            // variableName
            JSONObject variableName = new JSONObject();
            variableName.put("type", "string");
            variableName.put("description", "Variable name to use (required when sourceType is 'variable' or 'auth_token')");
            properties.put("variableName", variableName);

            // authPrefix
            JSONObject authPrefix = new JSONObject();
            authPrefix.put("type", "string");
            authPrefix.put("description", "Authentication scheme prefix prepended to the token during playback (when sourceType is 'auth_token'). Examples: 'Bearer ', 'Basic '. Include the trailing space. Defaults to 'Bearer '.");
            properties.put("authPrefix", authPrefix);

            // constantValue
            JSONObject constantValue = new JSONObject();
            constantValue.put("type", "string");
            constantValue.put("description", "Constant value to use (when sourceType is 'constant')");
            properties.put("constantValue", constantValue);

            // datasetName
            JSONObject datasetName = new JSONObject();
            datasetName.put("type", "string");
            datasetName.put("description", "Dataset name to use (when sourceType is 'dataset')");
            properties.put("datasetName", datasetName);

            // columnName
            JSONObject columnName = new JSONObject();
            columnName.put("type", "string");
            columnName.put("description", "Column name in the dataset (when sourceType is 'dataset')");
            properties.put("columnName", columnName);

            // testCaseName (optional override)
            JSONObject testCaseNameProp = new JSONObject();
            testCaseNameProp.put("type", "string");
            testCaseNameProp.put("description", "Name of the test case to modify. Optional; defaults to the active test case.");
            properties.put("testCaseName", testCaseNameProp);

            schema.put("properties", properties);

            JSONArray required = new JSONArray();
            required.put("pageIndex");
            required.put("transactionIndex");
            required.put("headerName");
            required.put("sourceType");
            schema.put("required", required);

            return schema;
        } catch (JSONException e) {
            // getInputSchema declares no checked exception, so a JSONException is wrapped in an
            // unchecked one.
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // Resolve target test case — explicit name takes precedence over active-UI.
            String testCaseName = args.optString("testCaseName", null);
            HTTPTestCase testCase;
            if (testCaseName != null && !testCaseName.trim().isEmpty()) {
                testCase = ListPagesTool.resolveTestCase(testCaseName);
                if (testCase == null) {
                    return errorResult("test_case_not_found",
                            "Test case '" + testCaseName + "' not found in any loaded repository.");
                }
            } else {
                testCase = testCaseProvider.getActiveTestCase();
                if (testCase == null) {
                    return errorResult("no_test_case", "No test case is currently open. Open a test case or pass testCaseName.");
                }
            }

            // Get parameters
            int pageIndex = args.getInt("pageIndex");
            int transactionIndex = args.getInt("transactionIndex");
            String headerName = args.getString("headerName");
            // Defaults to the first occurrence. Its range is checked only after the matching
            // headers are counted.
            int headerIndex = args.optInt("headerIndex", 1);
            String sourceType = args.getString("sourceType");
            String variableName = args.optString("variableName", null);
            String authPrefix = args.optString("authPrefix", null);
            String constantValue = args.optString("constantValue", null);
            String datasetName = args.optString("datasetName", null);
            String columnName = args.optString("columnName", null);

            // Validate required parameters based on sourceType
            if ("variable".equals(sourceType) && (variableName == null || variableName.trim().isEmpty())) {
                return errorResult("missing_variable_name", "variableName is required when sourceType is 'variable'");
            }
            if ("auth_token".equals(sourceType) && (variableName == null || variableName.trim().isEmpty())) {
                return errorResult("missing_variable_name", "variableName is required when sourceType is 'auth_token'");
            }
            if ("constant".equals(sourceType) && constantValue == null) {
                return errorResult("missing_constant_value", "constantValue is required when sourceType is 'constant'");
            }
            if ("dataset".equals(sourceType)) {
                if (datasetName == null || datasetName.trim().isEmpty()) {
                    return errorResult("missing_dataset_name", "datasetName is required when sourceType is 'dataset'");
                }
                if (columnName == null || columnName.trim().isEmpty()) {
                    return errorResult("missing_column_name", "columnName is required when sourceType is 'dataset'");
                }
            }

            // Find target page
            WebPage targetPage = McpToolUtils.findPage(testCase, pageIndex);
            if (targetPage == null) {
                return errorResult("invalid_page_index", McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
            }

            // Find transaction
            HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
            if (txn == null) {
                return errorResult("invalid_transaction_index",
                        McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex, targetPage.getCompositeSize()));
            }

            HttpRequest request = txn.getRequest();
            if (request == null) {
                return errorResult("no_request", "Transaction has no request data.");
            }

            // Get headers and find the target
            HttpRequestFieldFacade requestFacade = new HttpRequestFieldFacade(txn);
            List<NameValueFieldFacade> allHeaders = McpToolUtils.getHeaders(requestFacade);

            // Find matching headers by name
            List<NameValueFieldFacade> matchingHeaders = new ArrayList<>();
            // Headers are kept in request order, and headers with a null name are skipped.
            // Matching ignores case, so "authorization" selects an "Authorization" header.
            for (NameValueFieldFacade header : allHeaders) {
                String name = header.getName().getStringValue();
                if (name != null && name.equalsIgnoreCase(headerName)) {
                    matchingHeaders.add(header);
                }
            }

            // The error lists every header name in the request, separated by commas, for example
            // "Host, Accept, Cookie".
            if (matchingHeaders.isEmpty()) {
                StringBuilder availableHeaders = new StringBuilder();
                for (NameValueFieldFacade header : allHeaders) {
                    if (availableHeaders.length() > 0) availableHeaders.append(", ");
                    availableHeaders.append(header.getName().getStringValue());
                }
                return errorResult("header_not_found", String.format(
                        "No header named '%s' found in transaction. Available headers: %s",
                        headerName, availableHeaders.toString()));
            }

            // With two Cookie headers, headerIndex 3 fails with "valid range: 1-2", while
            // headerIndex 2 selects matchingHeaders.get(1).
            if (headerIndex < 1 || headerIndex > matchingHeaders.size()) {
                return errorResult("invalid_header_index", String.format(
                        "Header '%s' occurrence %d not found. There are %d header(s) with that name (valid range: 1-%d).",
                        headerName, headerIndex, matchingHeaders.size(), matchingHeaders.size()));
            }

            NameValueFieldFacade targetHeader = matchingHeaders.get(headerIndex - 1);
            FieldFacade valueFacade = targetHeader.getValue();

            // Create the new data source based on sourceType
            DataSource newDataSource;
            // One user-initiated context is shared by every newly built source. The recorded
            // branch does not use it.
            DataSourceInitializer init = DataSourceInitializer.createUserInitiatedContext();

            switch (sourceType) {
                case "variable":
                    newDataSource = new UserStateSource(init, variableName);
                    break;

                case "auth_token":
                    // A null authPrefix uses the two-argument constructor and its own default
                    // prefix. An empty string is not null, so it is passed through unchanged. The
                    // prefix actually in effect is reported back through getPrefix.
                    if (authPrefix != null) {
                        newDataSource = new BearerTokenValueDataSource(init, variableName, authPrefix);
                    } else {
                        newDataSource = new BearerTokenValueDataSource(init, variableName);
                    }
                    break;

                case "constant":
                    newDataSource = new FixedValueSource(init, constantValue);
                    break;

                case "dataset":
                    ParamID paramId = new ParamID(datasetName, columnName);
                    newDataSource = new DatasetParameterSource(init, paramId);
                    break;

                case "recorded":
                    // Revert to the original recorded value
                    newDataSource = valueFacade.getRecordedSource();
                    break;

                // Nothing has been modified yet at this point, because setSource runs only after
                // the switch produces a source.
                default:
                    return errorResult("invalid_source_type",
                            "sourceType must be 'variable', 'auth_token', 'constant', 'dataset', or 'recorded'");
            }

            // Set the new data source
            valueFacade.setSource(newDataSource, false, DataSourceReplacementConflictHandler.REPLACE_ALL);
            VerificationState.forTestCase(testCase).bump();
            testCaseProvider.refreshUI();

            // Build success response
            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("message", String.format("Configured header '%s' to use %s", headerName, sourceType));
            result.put("pageIndex", pageIndex);
            result.put("transactionIndex", transactionIndex);
            result.put("headerName", headerName);
            result.put("headerIndex", headerIndex);
            result.put("sourceType", sourceType);
            // The response echoes the fields that belong to the chosen type. The recorded type
            // adds nothing beyond the common fields.
            if ("variable".equals(sourceType)) {
                result.put("variableName", variableName);
            } else if ("auth_token".equals(sourceType)) {
                result.put("variableName", variableName);
                // The cast holds because the auth_token branch only ever builds a
                // BearerTokenValueDataSource.
                BearerTokenValueDataSource btds = (BearerTokenValueDataSource) newDataSource;
                result.put("prefix", btds.getPrefix());
            } else if ("constant".equals(sourceType)) {
                result.put("constantValue", constantValue);
            } else if ("dataset".equals(sourceType)) {
                result.put("datasetName", datasetName);
                result.put("columnName", columnName);
            }

            // Soft-warn on an unresolved variable reference
            if ("variable".equals(sourceType) || "auth_token".equals(sourceType)) {
                UnresolvedVariableCheck.addWarningIfUnresolved(result, testCase, variableName, sourceType);
            }

            return result;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Any JSONException is swallowed, so the method never throws. It returns whatever fields were
     * set before the failure.
     */
    private JSONObject errorResult(String error, String message) {
        JSONObject result = new JSONObject();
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
