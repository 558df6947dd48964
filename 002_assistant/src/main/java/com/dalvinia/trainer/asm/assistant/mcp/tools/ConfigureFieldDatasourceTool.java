/*
 * Rewires the value of one form field or query parameter in a recorded HTTP transaction of the
 * active test case to a new datasource. The datasource can be a variable, constant, dataset
 * column, the recorded value, or a composite of these. execute checks the arguments, locates page,
 * transaction and field through McpToolUtils, and for variable sources first asks
 * DiagnoseVariableTool whether a producer runs before this consumer. It then builds a DataSource
 * from a spec object, sets it on the field's value facade, bumps the test case's VerificationState
 * and refreshes the UI. Most validation failures come back as JSON objects with success false
 * rather than exceptions. getInputSchema, strProp and sourceSpecSchema only describe the accepted
 * arguments.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.net.WebPage;
import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.VerificationState;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueBinaryFieldFacade;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP tool that configures the datasource for a form field or query parameter.
 * This allows linking a field to a variable, constant, dataset column, or
 * reverting it to the originally recorded value.
 */
public class ConfigureFieldDatasourceTool implements McpTool {

    /**
     * Source of the currently open test case and of UI refreshes; each execute call reads whatever
     * test case is active at that moment, and the tool holds no other state between calls.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    public ConfigureFieldDatasourceTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        // Name the tool is exposed under; the description and the refusal messages point callers
        // to other tools by similar names, such as list_field_datasources and diagnose_variable.
        return "configure_field_datasource";
    }

    @Override
    public String getDescription() {
        // Guidance text for the calling agent; the warning it promises is added by
        // UnresolvedVariableCheck at the end of execute and only when sourceType is variable, so
        // the text and that step must stay in step.
        return "Configure the datasource for a form field or query parameter. Link the field "
                + "to a user variable (from an extractor), a constant value, a dataset column, or revert "
                + "to the original recorded value. For a value that embeds a dataset/variable inside a "
                + "literal (e.g. the host in a query parameter like 'tenant1.portal.example'), use "
                + "sourceType=text_with_replaced_regions with a region matched on the dynamic substring "
                + "— do NOT compute the whole string in a scripted extractor. concatenation and transform "
                + "are also available. Use list_field_datasources first to see current configuration. "
                + "Before setting any field to reference ${var}, call diagnose_variable(variableName=var). "
                + "If declaringExtractors is empty, the variable has no producer and referencing it will "
                + "cause 'Missing user variable' at replay time. An enabled detection rule is NOT "
                + "sufficient — hthd rules do not populate variables at all, and regex/sread/JSON-array-collector "
                + "rules require run_asm to materialize extractors before the variable becomes declared. "
                + "If you proceed anyway, this tool's response will include an "
                + "unresolved_variable_reference entry in its warnings array — do not claim the "
                + "field is configured while that warning is present.";
    }

    @Override
    public JSONObject getInputSchema() {
        // org.json declares JSONException as checked, so any failure while assembling this fixed
        // schema is rethrown unchecked to keep the McpTool signature.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject pageIndex = new JSONObject();
            pageIndex.put("type", "integer");
            pageIndex.put("description", "1-based page number (1 = first page)");
            pageIndex.put("minimum", 1);
            properties.put("pageIndex", pageIndex);

            JSONObject transactionIndex = new JSONObject();
            transactionIndex.put("type", "integer");
            transactionIndex.put("description", "1-based transaction number within the page (1 = first transaction)");
            transactionIndex.put("minimum", 1);
            properties.put("transactionIndex", transactionIndex);

            JSONObject fieldType = new JSONObject();
            fieldType.put("type", "string");
            fieldType.put("description", "Type of field to configure");
            JSONArray fieldTypeEnum = new JSONArray();
            fieldTypeEnum.put("form_field");
            fieldTypeEnum.put("query_parameter");
            fieldType.put("enum", fieldTypeEnum);
            properties.put("fieldType", fieldType);

            JSONObject fieldIndex = new JSONObject();
            fieldIndex.put("type", "integer");
            fieldIndex.put("description", "1-based field index (from list_field_datasources)");
            fieldIndex.put("minimum", 1);
            properties.put("fieldIndex", fieldIndex);

            JSONObject sourceType = new JSONObject();
            sourceType.put("type", "string");
            sourceType.put("description", "Type of datasource to use");
            JSONArray sourceTypeEnum = new JSONArray();
            sourceTypeEnum.put("variable");
            sourceTypeEnum.put("constant");
            sourceTypeEnum.put("dataset");
            sourceTypeEnum.put("recorded");
            sourceTypeEnum.put("text_with_replaced_regions");
            sourceTypeEnum.put("concatenation");
            sourceTypeEnum.put("transform");
            sourceType.put("enum", sourceTypeEnum);
            properties.put("sourceType", sourceType);

            JSONObject variableName = new JSONObject();
            variableName.put("type", "string");
            variableName.put("description", "Variable name to use (when sourceType is 'variable')");
            properties.put("variableName", variableName);

            JSONObject constantValue = new JSONObject();
            constantValue.put("type", "string");
            constantValue.put("description", "Constant value to use (when sourceType is 'constant')");
            properties.put("constantValue", constantValue);

            JSONObject datasetName = new JSONObject();
            datasetName.put("type", "string");
            datasetName.put("description", "Dataset name to use (when sourceType is 'dataset')");
            properties.put("datasetName", datasetName);

            JSONObject columnName = new JSONObject();
            columnName.put("type", "string");
            columnName.put("description", "Column name in the dataset (when sourceType is 'dataset')");
            properties.put("columnName", columnName);

            // text_with_replaced_regions: base + regions[]
            properties.put("baseValue", strProp(
                "Optional base text for text_with_replaced_regions; defaults to the "
                    + "field's recorded value"));

            JSONObject regions = new JSONObject();
            regions.put("type", "array");
            regions.put("description",
                "Regions of the base to replace (sourceType=text_with_replaced_regions). "
                    + "Use this to embed a dataset/variable value inside a literal, e.g. "
                    + "replace 'tenant1' in 'tenant1.portal.example' with a dataset column.");
            // Each region item requires only source; a region is located either by match with an
            // optional occurrence or by byteOffset plus byteLength, and how those are resolved is
            // left to McpToolUtils.buildDataSource.
            JSONObject regionItem = new JSONObject();
            regionItem.put("type", "object");
            JSONObject regionProps = new JSONObject();
            regionProps.put("match", strProp(
                "Literal substring of the base to replace (located in the base bytes in "
                    + "the field charset)"));
            JSONObject occurrence = new JSONObject();
            occurrence.put("type", "integer");
            occurrence.put("minimum", 1);
            occurrence.put("description", "Which occurrence of 'match' to replace (1-based, default 1)");
            regionProps.put("occurrence", occurrence);
            JSONObject byteOffset = new JSONObject();
            byteOffset.put("type", "integer");
            byteOffset.put("minimum", 0);
            byteOffset.put("description", "Explicit byte offset into the base (alternative to 'match')");
            regionProps.put("byteOffset", byteOffset);
            JSONObject byteLength = new JSONObject();
            byteLength.put("type", "integer");
            byteLength.put("minimum", 1);
            byteLength.put("description", "Explicit byte length to replace (alternative to 'match')");
            regionProps.put("byteLength", byteLength);
            // Nested sources use sourceSpecSchema, which lists only type and the flat fields; the
            // composite fields of a nested spec are described in its text but not declared as
            // properties.
            regionProps.put("source", sourceSpecSchema("The replacement value for this region"));
            regionItem.put("properties", regionProps);
            regionItem.put("required", new JSONArray().put("source"));
            regions.put("items", regionItem);
            properties.put("regions", regions);

            // concatenation: parts[]
            JSONObject parts = new JSONObject();
            parts.put("type", "array");
            parts.put("description", "Ordered parts to concatenate (sourceType=concatenation)");
            parts.put("items", sourceSpecSchema("One part of the concatenation"));
            properties.put("parts", parts);

            // transform: transformName + source
            properties.put("transformName", strProp(
                "Transform display name (sourceType=transform), e.g. 'URL Encoder (UTF-8)', 'Base64', 'SHA-256'"));
            // The top-level source property is only meaningful for sourceType transform, where it
            // holds the value that transformName is applied to.
            properties.put("source", sourceSpecSchema(
                "The inner value to transform (sourceType=transform)"));

            schema.put("properties", properties);

            // Only the locating fields and sourceType are required here; variable, constant and
            // dataset inputs are checked in execute, while composite inputs are checked by
            // buildDataSource through SourceSpecException.
            JSONArray required = new JSONArray();
            required.put("pageIndex");
            required.put("transactionIndex");
            required.put("fieldType");
            required.put("fieldIndex");
            required.put("sourceType");
            schema.put("required", required);

            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // A missing test case is reported as an error result before any argument is read, so
            // even a call with bad arguments gets this message first.
            HTTPTestCase testCase = testCaseProvider.getActiveTestCase();
            if (testCase == null) {
                return errorResult("no_test_case", "No test case is currently open. Please open a test case first.");
            }

            // getInt and getString throw JSONException when a required key is absent or has the
            // wrong type; that lands in the outer catch and becomes a RuntimeException, not an
            // error result.
            int pageIndex = args.getInt("pageIndex");
            int transactionIndex = args.getInt("transactionIndex");
            String fieldType = args.getString("fieldType");
            int fieldIndex = args.getInt("fieldIndex");
            String sourceType = args.getString("sourceType");
            // Converts to a list position, e.g. fieldIndex 3 selects element 2 of the form field
            // or query parameter list.
            int fieldIndex0 = fieldIndex - 1;

            // Extract optional parameters
            String variableName = args.optString("variableName", null);
            // optString with a null default yields null for absent keys, which lets the checks
            // below and buildTopLevelSourceSpec tell an absent value from a supplied one.
            String constantValue = args.optString("constantValue", null);
            String datasetName = args.optString("datasetName", null);
            String columnName = args.optString("columnName", null);

            // Validate required parameters based on sourceType
            if ("variable".equals(sourceType) && (variableName == null || variableName.trim().isEmpty())) {
                return errorResult("missing_variable_name", "variableName is required when sourceType is 'variable'");
            }
            // A constant is only checked for null, so an empty string is an accepted constant,
            // whereas variable, dataset and column names are rejected when blank after trimming.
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

            // Find page and transaction
            WebPage targetPage = McpToolUtils.findPage(testCase, pageIndex);
            // The page is looked up on its own first so that an invalid transaction index can be
            // reported together with that page's composite size.
            if (targetPage == null) {
                return errorResult("invalid_page_index",
                        McpToolUtils.invalidPageMessage(pageIndex, testCase.getNumberPages()));
            }

            HttpTransaction txn = McpToolUtils.findTransaction(testCase, pageIndex, transactionIndex);
            if (txn == null) {
                return errorResult("invalid_transaction_index",
                        McpToolUtils.invalidTransactionMessage(pageIndex, transactionIndex, targetPage.getCompositeSize()));
            }

            HttpRequest request = txn.getRequest();
            // The request is needed by the field facade below; a transaction without one cannot
            // have form fields or query parameters to rewire.
            if (request == null) {
                return errorResult("no_request", "Transaction has no request data.");
            }

            // Get the target field
            HttpRequestFieldFacade requestFacade = new HttpRequestFieldFacade(txn);
            // Each branch below either assigns targetField and fieldName or returns, so both are
            // set once the if/else chain completes.
            NameValueBinaryFieldFacade targetField;
            String fieldName;

            if ("form_field".equals(fieldType)) {
                List<NameValueBinaryFieldFacade> formFields = McpToolUtils.getFormFields(requestFacade);
                // An empty form field list is reported as not_form_request before the index check,
                // while an empty query parameter list is reported as invalid_field_index.
                if (formFields.isEmpty()) {
                    return errorResult("not_form_request", "Transaction does not have form-encoded fields.");
                }
                // Catches both ends: with 4 form fields, fieldIndex 5 gives fieldIndex0 4, which
                // is not below 4, and fieldIndex 0 gives -1; both report valid range 1-4.
                if (fieldIndex0 < 0 || fieldIndex0 >= formFields.size()) {
                    return errorResult("invalid_field_index",
                            String.format("Form field %d not found. Request has %d form fields (valid range: 1-%d).",
                                    fieldIndex, formFields.size(), formFields.size()));
                }
                targetField = formFields.get(fieldIndex0);
                fieldName = targetField.getDisplayName();
            } else if ("query_parameter".equals(fieldType)) {
                List<NameValueBinaryFieldFacade> queryParams = McpToolUtils.getQueryParameters(requestFacade);
                if (queryParams.isEmpty()) {
                    return errorResult("invalid_field_index", "URL has no query parameters.");
                }
                if (fieldIndex0 < 0 || fieldIndex0 >= queryParams.size()) {
                    return errorResult("invalid_field_index",
                            String.format("Query parameter %d not found. URL has %d query parameters (valid range: 1-%d).",
                                    fieldIndex, queryParams.size(), queryParams.size()));
                }
                targetField = queryParams.get(fieldIndex0);
                fieldName = targetField.getDisplayName();
            } else {
                // An unknown fieldType is rejected only after page and transaction lookup, so a
                // bad page or transaction index is reported in its place.
                return errorResult("invalid_field_type", "fieldType must be 'form_field' or 'query_parameter'");
            }

            // Get the value facade
            BaseBinaryFieldFacade valueFacade = targetField.getValue();

            // Producer-ordering guard. If the caller wants to wire this field to a variable,
            // refuse (without touching the facade) when the variable is declared but no valid
            // producer runs before this consumer. If diagnose doesn't surface a declarer at all,
            // this proceeds and the unresolved-variable warning below applies instead.
            if ("variable".equals(sourceType)) {
                // Runs before the DataSource is built or set, so a refusal returns with the
                // field's current datasource unchanged and no verification bump or UI refresh.
                JSONObject refusal = checkProducerOrdering(testCase, variableName,
                    pageIndex, transactionIndex, fieldType, fieldIndex, fieldName);
                if (refusal != null) {
                    return refusal;
                }
            }

            // Build the DataSource
            DataSource newSource;
            // A SourceSpecException from either step becomes an error result with the exception's
            // own code and message; nothing has been written to the field at that point.
            try {
                JSONObject topSpec = buildTopLevelSourceSpec(sourceType, args,
                        variableName, constantValue, datasetName, columnName);
                newSource = McpToolUtils.buildDataSource(topSpec, valueFacade);
            } catch (McpToolUtils.SourceSpecException e) {
                return errorResult(e.getErrorCode(), e.getMessage());
            }

            // Set the datasource
            valueFacade.setSource(newSource, false, DataSourceReplacementConflictHandler.REPLACE_ALL);

            // Bump the verification state after direct model mutation
            VerificationState.forTestCase(testCase).bump();

            // Refresh GUI
            testCaseProvider.refreshUI();

            // Built only after the mutation succeeded; it echoes the locating arguments so the
            // caller can tell which field was changed.
            JSONObject result = new JSONObject();
            result.put("success", true);
            // For example fieldType form_field, field user and sourceType constant give
            // "Configured form field 'user' to use constant".
            result.put("message", String.format("Configured %s '%s' to use %s", 
                    fieldType.replace("_", " "), fieldName, sourceType));
            result.put("pageIndex", pageIndex);
            result.put("transactionIndex", transactionIndex);
            result.put("fieldType", fieldType);
            result.put("fieldIndex", fieldIndex);
            result.put("fieldName", fieldName);
            result.put("sourceType", sourceType);

            // Flat source types echo their inputs; composite types report only counts or the
            // transform name, and regionCount or partCount only when that array was supplied.
            if ("variable".equals(sourceType)) {
                result.put("variableName", variableName);
            } else if ("constant".equals(sourceType)) {
                result.put("constantValue", constantValue);
            } else if ("dataset".equals(sourceType)) {
                result.put("datasetName", datasetName);
                result.put("columnName", columnName);
            } else if ("text_with_replaced_regions".equals(sourceType)) {
                if (args.has("regions")) result.put("regionCount", args.getJSONArray("regions").length());
            } else if ("concatenation".equals(sourceType)) {
                if (args.has("parts")) result.put("partCount", args.getJSONArray("parts").length());
            } else if ("transform".equals(sourceType)) {
                // If transformName is absent, optString gives null and org.json's put with a null
                // value removes the key, so the result then has no transformName.
                result.put("transformName", args.optString("transformName", null));
            }

            // Non-regression guard: warn if wiring to an unresolved variable
            if ("variable".equals(sourceType)) {
                // Runs after success is already true, so a wiring to a variable with no producer
                // is still applied and only flagged through the warning.
                UnresolvedVariableCheck.addWarningIfUnresolved(result, testCase, variableName, sourceType);
            }

            return result;
        } catch (JSONException e) {
            // Besides failures while building the result, this also catches JSONException from
            // reading required arguments and from buildTopLevelSourceSpec, all surfacing as the
            // same RuntimeException.
            throw new RuntimeException("Failed to create result JSON", e);
        }
    }

    /**
     * Return a hard-failure JSON response if this wire would create a backward-producer
     * reference (a declaring extractor exists but no valid producer runs before the
     * consumer). Return null to proceed.
     *
     * <p>Fails open on ambiguity: if diagnose_variable returns no declaringExtractors,
     * the unresolved-variable warning downstream still applies and this tool does not
     * refuse.
     */
    private JSONObject checkProducerOrdering(HTTPTestCase testCase,
            String variableName, int consumerPage, int consumerTxn,
            String fieldType, int fieldIndex, String fieldName) throws JSONException {
        // The diagnosis is computed for the consumer's own page and transaction, so which
        // producers count as valid depends on this field's position.
        JSONObject diagnosis = DiagnoseVariableTool.diagnoseVariable(
                testCase, variableName, consumerPage, consumerTxn);
        JSONArray declares = diagnosis.optJSONArray("declaringExtractors");
        // No declaring extractor means the variable is unresolved rather than misordered; the tool
        // proceeds and leaves that case to the warning at the end of execute.
        if (declares == null || declares.length() == 0) {
            return null;  // unresolved — UnresolvedVariableCheck warning still fires at the end
        }
        JSONArray validProducers = diagnosis.optJSONArray("validProducersForConsumer");
        // At least one producer upstream of the consumer is enough to allow the wiring, even if
        // other declaring extractors run later.
        if (validProducers != null && validProducers.length() > 0) {
            return null;  // target variable has a valid producer upstream — proceed
        }

        // Only the first declaring extractor is named in the refusal; -1 is reported for its page
        // or transaction when that entry or field is missing.
        JSONObject offender = declares.optJSONObject(0);
        int offPage = offender != null ? offender.optInt("pageIndex", -1) : -1;
        int offTxn = offender != null ? offender.optInt("transactionIndex", -1) : -1;

        JSONObject result = new JSONObject();
        result.put("success", false);
        result.put("error", "backward_producer_ordering");
        result.put("requestedVariable", variableName);
        result.put("requestedProducerPage", offPage);
        result.put("requestedProducerTransaction", offTxn);
        result.put("consumerPage", consumerPage);
        result.put("consumerTransaction", consumerTxn);
        result.put("fieldType", fieldType);
        result.put("fieldIndex", fieldIndex);
        result.put("fieldName", fieldName);

        // An alternative variable is suggested only when the diagnosis lists family alternatives
        // that have valid positions; otherwise the longer guidance message below is used.
        JSONArray familyAlts = diagnosis.optJSONArray("familyAlternatives");
        JSONObject suggestion = pickLatestBeforeConsumer(familyAlts);
        if (suggestion != null) {
            String altName = suggestion.optString("variableName", null);
            int altPage = suggestion.optInt("pageIndex", -1);
            int altTxn = suggestion.optInt("transactionIndex", -1);
            result.put("suggestedVariable", altName);
            result.put("suggestedProducerPage", altPage);
            result.put("suggestedProducerTransaction", altTxn);
            result.put("message", "variable '" + variableName + "' is declared by an extractor on "
                    + "Page " + offPage + " / Transaction " + offTxn + ", which runs AFTER your "
                    + "consumer on Page " + consumerPage + " / Transaction " + consumerTxn + ". "
                    + "Wire to '" + altName + "' instead — it produces the same value via an "
                    + "extractor on Page " + altPage + " / Transaction " + altTxn + ", before "
                    + "your consumer.");
        } else {
            // Without an alternative, the message steers the agent toward creating a producer
            // ahead of the consumer via apply_detection_rule and run_asm instead of wiring to the
            // later one.
            result.put("message", "variable '" + variableName + "' is declared by an extractor on "
                    + "Page " + offPage + " / Transaction " + offTxn + ", which runs AFTER your "
                    + "consumer on Page " + consumerPage + " / Transaction " + consumerTxn + ". "
                    + "No valid earlier producer for this value is visible to "
                    + "diagnose_variable. (Note: dataset-driven variables, cookies, "
                    + "and request-header datasources are not enumerated by this check — "
                    + "if your variable comes from one of those sources, you should not "
                    + "be hitting this refusal at all; report it.) The fix is NOT to "
                    + "wire to a backward producer — it is to author a detection rule "
                    + "that creates a producer BEFORE the consumer. Inspect the response "
                    + "of a transaction that runs before Page " + consumerPage + " / "
                    + "Transaction " + consumerTxn + " via get_response_content to "
                    + "find where this value first appears, then call apply_detection_rule "
                    + "with a regex that captures it (e.g. for hidden form inputs: "
                    + "'name=\"<fieldName>\"\\s+value=\"([^\"]+)\"'). After the rule "
                    + "persists, run_asm to materialize the extractor, then re-call this tool.");
        }
        return result;
    }

    /** Pick the family alternative with the latest page/transaction position. */
    private static JSONObject pickLatestBeforeConsumer(JSONArray familyAlternatives) {
        // Entries that are not objects or lack a non-negative pageIndex or transactionIndex are
        // skipped; if none remain the result is null and no suggestion is made.
        if (familyAlternatives == null || familyAlternatives.length() == 0) return null;
        JSONObject best = null;
        int bestKey = Integer.MIN_VALUE;
        for (int i = 0; i < familyAlternatives.length(); i++) {
            JSONObject entry = familyAlternatives.optJSONObject(i);
            if (entry == null) continue;
            int page = entry.optInt("pageIndex", -1);
            int txn = entry.optInt("transactionIndex", -1);
            if (page < 0 || txn < 0) continue;
            // Packs the position into one sortable int with the page in the high bits, e.g. page 2
            // transaction 5 gives 131077 and page 3 transaction 1 gives 196609, so any later page
            // outranks an earlier one while transaction indexes fit in 16 bits.
            int key = (page << 16) | (txn & 0xFFFF);
            // The strict comparison keeps the first entry seen when two alternatives share the
            // same position.
            if (key > bestKey) {
                bestKey = key;
                best = entry;
            }
        }
        return best;
    }

    /**
     * Wrap the caller's args as the top-level "source specification" object
     * that {@link McpToolUtils#buildDataSource} expects.
     */
    private JSONObject buildTopLevelSourceSpec(String sourceType, JSONObject args,
            String variableName, String constantValue, String datasetName, String columnName)
            throws JSONException {
        // Flat values are copied only when non-null, so a spec for one type can still carry
        // another type's field if the caller supplied it.
        JSONObject spec = new JSONObject();
        spec.put("type", sourceType);
        if (variableName != null) spec.put("variableName", variableName);
        if (constantValue != null) spec.put("constantValue", constantValue);
        if (datasetName != null) spec.put("datasetName", datasetName);
        if (columnName != null) spec.put("columnName", columnName);

        // Pass through nested-spec fields for composite types
        if (args.has("baseValue")) spec.put("baseValue", args.getString("baseValue"));
        // Composite fields are copied whenever present, whatever the sourceType; a wrong JSON type
        // here throws JSONException, which passes the SourceSpecException handler and ends in
        // execute's outer catch.
        if (args.has("regions")) spec.put("regions", args.getJSONArray("regions"));
        if (args.has("parts")) spec.put("parts", args.getJSONArray("parts"));
        if (args.has("transformName")) spec.put("transformName", args.getString("transformName"));
        if (args.has("source")) spec.put("source", args.getJSONObject("source"));
        return spec;
    }

    /**
     * Shorthand for a string-typed schema property carrying only a description.
     */
    private JSONObject strProp(String description) throws JSONException {
        JSONObject o = new JSONObject();
        o.put("type", "string");
        o.put("description", description);
        return o;
    }

    /** Minimal schema for a nested source-specification object (type + matching fields). */
    private JSONObject sourceSpecSchema(String description) throws JSONException {
        // Only type is required in a nested spec; which other fields must accompany it is stated
        // in the description text and enforced when the spec is built.
        JSONObject s = new JSONObject();
        s.put("type", "object");
        s.put("description", description + ". {type: variable|constant|dataset|recorded|"
            + "text_with_replaced_regions|concatenation|transform, "
            + "plus the matching fields (variableName | constantValue | datasetName+columnName | regions | parts | transformName+source)}");
        JSONObject props = new JSONObject();
        JSONObject typeProp = new JSONObject();
        typeProp.put("type", "string");
        JSONArray typeEnum = new JSONArray();
        typeEnum.put("variable"); typeEnum.put("constant"); typeEnum.put("dataset");
        typeEnum.put("recorded"); typeEnum.put("text_with_replaced_regions");
        typeEnum.put("concatenation"); typeEnum.put("transform");
        typeProp.put("enum", typeEnum);
        typeProp.put("description", "Source type for this nested value");
        props.put("type", typeProp);
        props.put("variableName", strProp("Variable name (type=variable)"));
        props.put("constantValue", strProp("Constant text (type=constant)"));
        props.put("datasetName", strProp("Dataset name (type=dataset)"));
        props.put("columnName", strProp("Dataset column (type=dataset)"));
        s.put("properties", props);
        s.put("required", new JSONArray().put("type"));
        return s;
    }

    /**
     * Shared failure shape of success false, a machine-readable error code and a readable message;
     * execute and checkProducerOrdering's callers return it instead of throwing so the agent sees
     * the reason.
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
