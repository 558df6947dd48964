/*
 * Describes the columns of one named dataset in the repository of the active test case. execute
 * gets the repository through the provider, fetches the dataset by name and returns its row and
 * column counts, reuse and sharing flags, and a lifespan label from getLifespanDescription. For
 * each column it adds the index, name and up to three shortened sample values, followed by usage
 * text. A missing repository or dataset yields success false with a message. A missing datasetName
 * argument makes getString throw a JSONException, which is rethrown as a RuntimeException.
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
 * MCP Tool for getting detailed column information about a specific dataset.
 *
 * This tool returns the columns (fields) in a specific dataset along with
 * their names and indices, to help identify which columns contain the right
 * type of data.
 */
public class GetDatasetColumnsTool implements McpTool {

    private final ActiveTestCaseProvider testCaseProvider;

    /**
     * Create a new GetDatasetColumnsTool
     *
     * @param testCaseProvider Provider to get the active test case and repository from
     */
    public GetDatasetColumnsTool(ActiveTestCaseProvider testCaseProvider) {
        // execute calls the provider without a null check, so it must be non-null.
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        return "get_dataset_columns";
    }

    @Override
    public String getDescription() {
        return "Get detailed information about the columns in a specific dataset. " +
               "Use this to understand what data is available for data replacement.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            JSONObject datasetName = new JSONObject();
            datasetName.put("type", "string");
            datasetName.put("description", "The name of the dataset to examine");
            properties.put("datasetName", datasetName);

            schema.put("properties", properties);

            JSONArray required = new JSONArray();
            // datasetName is the only required argument, and execute reads it with getString,
            // which throws when it is absent.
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

            // Get the active repository from the test case provider
            Repository repository = testCaseProvider.getActiveRepository();
            if (repository == null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", "No repository available");
                errorResult.put("message", "Please open a test case (.wpt file) in the editor.");
                return errorResult;
            }

            // Get the dataset from the repository
            DataSet dataset = repository.getDataset(datasetName);
            if (dataset == null) {
                JSONObject errorResult = new JSONObject();
                errorResult.put("success", false);
                errorResult.put("error", "Dataset not found");
                errorResult.put("message", "No dataset named '" + datasetName +
                    "' found in repository '" + repository.getShortName() + "'. " +
                    "Use get_datasets to list available datasets.");
                return errorResult;
            }

            // Get column information and sample values
            JSONObject result = new JSONObject();
            result.put("success", true);
            // The reported name comes from the dataset itself, while the message below repeats the
            // argument as given.
            result.put("datasetName", dataset.getName());
            result.put("rowCount", dataset.getNumberRows());
            result.put("columnCount", dataset.getNumberFields());
            result.put("reusable", dataset.isReusable());
            result.put("sharable", dataset.isSharable());
            result.put("lifespan", getLifespanDescription(dataset.getLifespan()));

            JSONArray columns = new JSONArray();
            String[] fieldNames = dataset.getFieldNames();
            for (int i = 0; i < fieldNames.length; i++) {
                JSONObject colInfo = new JSONObject();
                colInfo.put("index", i);
                colInfo.put("name", fieldNames[i]);

                // Get sample values from this column (up to 3 rows)
                int sampleCount = Math.min(3, dataset.getNumberRows());
                JSONArray sampleValues = new JSONArray();
                for (int row = 0; row < sampleCount; row++) {
                    // getValue takes the column index first and the row second.
                    String value = dataset.getValue(i, row);
                    // Truncate long values
                    if (value != null && value.length() > 50) {
                        value = value.substring(0, 47) + "...";
                    }
                    sampleValues.put(value);
                }
                colInfo.put("sampleValues", sampleValues);

                columns.put(colInfo);
            }
            result.put("columns", columns);

            // Add a helpful message
            result.put("message", "Dataset '" + datasetName + "' has " +
                fieldNames.length + " column(s) and " + dataset.getNumberRows() + " row(s).");

            // Add instructions for using data replacement
            result.put("howToUseForDataReplacement",
                "To use this dataset for data replacement:\n" +
                "1. Right-click on a field in the test case\n" +
                "2. Select **Data Replacement** -> **Select Column**\n" +
                "3. Choose dataset '" + datasetName + "' and the appropriate column");

            // Only successful lookups are logged; the early error returns above skip this line.
            Debug.log.out("GetDatasetColumnsTool: Retrieved " + fieldNames.length +
                " columns from dataset '" + datasetName + "'");

            return result;

        } catch (JSONException e) {
            throw new RuntimeException("Failed to process JSON", e);
        }
    }

    /**
     * Get human-readable description for lifespan value.
     */
    private String getLifespanDescription(int lifespan) {
        // The lifespan codes -1 through 3 map to fixed labels. Any other code is shown as "Unknown
        // (n)" with its number, for example "Unknown (7)".
        switch (lifespan) {
            case -1:
                return "Virtual User (same row for entire VU lifetime)";
            case 0:
                return "Test Case (same row for entire test case iteration)";
            case 1:
                return "Web Page (same row for each page)";
            case 2:
                return "URL (same row for each URL)";
            case 3:
                return "Single Use (new row for each use)";
            default:
                return "Unknown (" + lifespan + ")";
        }
    }
}
