/*
 * Returns sample rows from a named dataset in the active test case's repository, or the sample
 * values of one chosen column. execute first clamps the requested row count. It then resolves the
 * repository, the dataset and the optional column in that order, returning a success-false object
 * at the first that is missing. Finally it reads at most the clamped number of rows, passing each
 * value through truncateValue. The three constants set the default row count, the row cap and the
 * maximum value length, which the schema text and execute share.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.param.DataSet;
import com.aldelix.util.Debug;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MCP Tool for getting sample data from a specific dataset.
 *
 * This tool returns sample rows from a dataset, allowing you to see actual
 * values and verify they're suitable for a specific field.
 */
public class GetDatasetSampleTool implements McpTool {

    private final ActiveTestCaseProvider testCaseProvider;

    /** Default number of sample rows to return */
    private static final int DEFAULT_SAMPLE_SIZE = 5;

    /** Maximum number of sample rows to return */
    private static final int MAX_SAMPLE_SIZE = 20;

    /** Maximum length for values before truncation */
    private static final int MAX_VALUE_LENGTH = 200;

    /**
     * Create a new GetDatasetSampleTool
     *
     * @param testCaseProvider Provider to get the active test case and repository from
     */
    public GetDatasetSampleTool(ActiveTestCaseProvider testCaseProvider) {
        // execute uses the provider without a null check, so it must be non-null.
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "get_dataset_sample";
    }

    @Override
    public String getDescription() {
        return "Get sample data rows from a specific dataset to see actual values. " +
               "Use this to understand the data format and verify it's suitable for a field.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject datasetName = new JSONObject();
            datasetName.put("type", "string");
            datasetName.put("description", "The name of the dataset");
            properties.put("datasetName", datasetName);

            JSONObject rowCount = new JSONObject();
            rowCount.put("type", "integer");
            rowCount.put("description", "Number of sample rows to return (default: " +
                DEFAULT_SAMPLE_SIZE + ", max: " + MAX_SAMPLE_SIZE + ")");
            // The schema gives the cap only as description text, with no minimum or maximum
            // keyword, so execute does the clamping itself.
            rowCount.put("default", DEFAULT_SAMPLE_SIZE);
            properties.put("rowCount", rowCount);

            JSONObject columnName = new JSONObject();
            columnName.put("type", "string");
            columnName.put("description", "Optional: Return only this column's values");
            properties.put("columnName", columnName);

            schema.put("properties", properties);

            JSONArray required = new JSONArray();
            required.put("datasetName");
            schema.put("required", required);

            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject arguments) throws Exception {
        try {
            String datasetName = arguments.getString("datasetName");
            // A missing or non-integer rowCount falls back to DEFAULT_SAMPLE_SIZE.
            int requestedRows = arguments.optInt("rowCount", DEFAULT_SAMPLE_SIZE);
            // With a null default, optString returns null when columnName is absent. An empty
            // string is treated the same way below, meaning all columns.
            String columnName = arguments.optString("columnName", null);

            // Validate row count
            if (requestedRows < 1) {
                // Values below 1 reset to the default rather than to 1, and values above the cap
                // are lowered to it: 0 becomes 5 and 50 becomes 20.
                requestedRows = DEFAULT_SAMPLE_SIZE;
            } else if (requestedRows > MAX_SAMPLE_SIZE) {
                requestedRows = MAX_SAMPLE_SIZE;
            }

            // Get the repository
            Repository repository = testCaseProvider.getActiveRepository();
            if (repository == null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", "No repository available");
                errorResult.put("message", "Please open a test case (.wpt file) in the editor.");
                return errorResult;
            }

            // Get the dataset
            DataSet dataset = repository.getDataset(datasetName);
            if (dataset == null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", "Dataset not found");
                errorResult.put("message", "No dataset named '" + datasetName + "' found. " +
                    "Use get_datasets to list available datasets.");
                return errorResult;
            }

            // Determine which column to sample
            int columnIndex = -1;
            if (columnName != null && !columnName.isEmpty()) {
                // The code treats -1 as "no such column". The error then lists every column name
                // so the caller can retry with a valid one.
                columnIndex = dataset.getFieldIndex(columnName);
                if (columnIndex == -1) {
                    JSONObject errorResult = new JSONObject();
                    errorResult.put("success", false);
                    errorResult.put("error", "Column not found");
                    errorResult.put("message", "No column named '" + columnName + "' in dataset '" +
                        datasetName + "'.");
                    // List available columns
                    JSONArray availableColumns = new JSONArray();
                    for (String name : dataset.getFieldNames()) {
                        availableColumns.put(name);
                    }
                    errorResult.put("availableColumns", availableColumns);
                    return errorResult;
                }
            }

            // Build result
            int totalRows = dataset.getNumberRows();
            // The sample cannot exceed the dataset size: a request for 20 rows from 8 returns 8,
            // and an empty dataset returns none.
            int rowsToReturn = Math.min(requestedRows, totalRows);

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("datasetName", datasetName);
            result.put("totalRows", totalRows);
            result.put("sampleRows", rowsToReturn);

            // Add columns info
            String[] fieldNames = dataset.getFieldNames();

            // columnIndex is non-negative only when a column name was given and found; otherwise
            // every column is sampled.
            if (columnIndex >= 0) {
                // Single column mode
                result.put("columnName", columnName);
                JSONArray values = new JSONArray();
                for (int row = 0; row < rowsToReturn; row++) {
                    String value = dataset.getValue(columnIndex, row);
                    values.put(truncateValue(value));
                }
                result.put("values", values);
                result.put("message", "Sample of " + rowsToReturn + " value(s) from column '" +
                    columnName + "' in dataset '" + datasetName + "'");
            } else {
                // All columns mode
                JSONArray columnNamesArray = new JSONArray();
                for (String name : fieldNames) {
                    columnNamesArray.put(name);
                }
                result.put("columns", columnNamesArray);

                JSONArray rows = new JSONArray();
                for (int row = 0; row < rowsToReturn; row++) {
                    JSONObject rowData = new JSONObject();
                    for (int col = 0; col < fieldNames.length; col++) {
                        String value = dataset.getValue(col, row);
                        // Each row object is keyed by field name, so if two columns share a name,
                        // the later value replaces the earlier one in that row.
                        rowData.put(fieldNames[col], truncateValue(value));
                    }
                    rows.put(rowData);
                }
                result.put("rows", rows);
                result.put("message", "Sample of " + rowsToReturn + " row(s) from dataset '" +
                    datasetName + "' (total: " + totalRows + " rows)");
            }

            // The note appears only when rows were left out, pointing to the rowCount cap.
            if (totalRows > rowsToReturn) {
                result.put("note", "Showing " + rowsToReturn + " of " + totalRows +
                    " total rows. Increase rowCount parameter to see more (max: " + MAX_SAMPLE_SIZE + ").");
            }

            Debug.log.out("GetDatasetSampleTool: Retrieved " + rowsToReturn +
                " sample rows from dataset '" + datasetName + "'");

            return result;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to process JSON", e);
        }
    }

    /**
     * Truncate a value if it's too long.
     */
    private String truncateValue(String value) {
        // A null value becomes an empty string, so every sampled entry is a string. Longer values
        // are cut to 197 characters plus "...", exactly MAX_VALUE_LENGTH.
        if (value == null) {
            return "";
        }
        if (value.length() > MAX_VALUE_LENGTH) {
            return value.substring(0, MAX_VALUE_LENGTH - 3) + "...";
        }
        return value;
    }
}
