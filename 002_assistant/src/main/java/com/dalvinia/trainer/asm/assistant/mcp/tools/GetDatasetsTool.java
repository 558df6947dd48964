/*
 * Reports the datasets held by the repository of the active test case, as a tool reply for an
 * assistant client. execute asks the provider for the repository on every call. If none is
 * returned, it replies with success false and instructions, and throws nothing. Otherwise it
 * builds one summary object per dataset, holding the name, the row and column counts, two flags
 * and the field names. It then adds a message and guidance text, chosen by whether the list is
 * empty. JSON failures are rethrown as unchecked exceptions with the cause kept.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.param.DataSet;
import com.aldelix.util.Debug;
import com.dalvinia.repository.Repository;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tool that lists all datasets available in the current repository.
 *
 * <p>Datasets contain data rows used during replay. Each dataset has a name
 * and contains multiple rows of data values.</p>
 */
public class GetDatasetsTool implements McpTool {

    /**
     * Read on every execute call instead of keeping a repository from construction, so each reply
     * reflects what the provider returns at that moment.
     */
    private final ActiveTestCaseProvider testCaseProvider;

    /**
     * Constructor.
     *
     * @param testCaseProvider The provider for the active test case
     */
    public GetDatasetsTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }

    @Override
    public String getName() {
        // The message built in execute names other tools by the same kind of identifier, so a
        // client can chain calls from the text alone.
        return "get_datasets";
    }

    @Override
    public String getDescription() {
        return "List all datasets available in the current repository. " +
               "Datasets contain columns of data values used for parameterization during replay. " +
               "Use this to see what data is available for data replacement.";
    }

    @Override
    public JSONObject getInputSchema() {
        try {
            // An empty properties object and an empty required array tell the client that the tool
            // takes no arguments.
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            schema.put("properties", new JSONObject());
            schema.put("required", new JSONArray());
            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject arguments) throws Exception {
        try {
            Repository repository = testCaseProvider.getActiveRepository();

            // A missing repository is sent back as an ordinary reply with success false, so the
            // caller gets the guidance text and not an exception.
            if (repository == null) {
                JSONObject error = new JSONObject();
                error.put("success", false);
                error.put("error", "No repository available");
                error.put("message", "Please open a test case (.wpt file) in the editor. " +
                         "The AI Assistant accesses datasets from the test case's repository.");
                error.put("howToCreateDataset", "To create a new dataset:\n" +
                         "1. In the Navigator view, right-click on your repository\n" +
                         "2. Select **New** -> **Dataset**\n" +
                         "3. You can import data from CSV files or enter it manually");
                return error;
            }

            List<DataSet> datasets = repository.getDatasetList();

            JSONObject result = new JSONObject();
            result.put("success", true);
            result.put("repositoryName", repository.getShortName());
            // Taken from the same list that the loop walks, so count always equals the length of
            // the datasets array.
            result.put("count", datasets.size());

            JSONArray datasetArray = new JSONArray();
            for (DataSet dataset : datasets) {
                JSONObject dsInfo = new JSONObject();
                dsInfo.put("name", dataset.getName());
                dsInfo.put("columns", dataset.getNumberFields());
                dsInfo.put("rows", dataset.getNumberRows());
                dsInfo.put("reusable", dataset.isReusable());
                dsInfo.put("sharable", dataset.isSharable());

                // Add field names
                JSONArray columnNames = new JSONArray();
                // Field names are copied in the order getFieldNames yields them, one string per
                // entry.
                for (String fieldName : dataset.getFieldNames()) {
                    columnNames.put(fieldName);
                }
                dsInfo.put("columnNames", columnNames);

                datasetArray.put(dsInfo);
            }
            result.put("datasets", datasetArray);

            // Exactly one of howToCreateDataset or nextSteps is added. With two datasets, for
            // example, the reply carries "Found 2 dataset(s). ..." and the nextSteps text. With
            // none, it carries the creation steps.
            if (datasets.isEmpty()) {
                result.put("message", "No datasets found in this repository. " +
                         "Datasets are used for data replacement during replay.");
                result.put("howToCreateDataset", "To create a new dataset:\n" +
                         "1. In the Navigator view, right-click on your repository\n" +
                         "2. Select **New** -> **Dataset**\n" +
                         "3. You can import data from CSV files or enter it manually\n" +
                         "4. Name your columns to match the type of data (e.g., 'username', 'password')");
            } else {
                result.put("message", "Found " + datasets.size() + " dataset(s). " +
                         "Use get_dataset_columns to see column details, " +
                         "or get_dataset_sample to see sample data.");
                result.put("nextSteps", "To configure data replacement:\n" +
                         "1. Right-click on a field in the test case\n" +
                         "2. Select **Data Replacement** -> **Select Column**\n" +
                         "3. Choose a dataset and column to use for that field");
            }

            // Logged only on the success path, after the reply is complete, with the same count
            // and repository name that the client receives.
            Debug.log.out("GetDatasetsTool: Found " + datasets.size() +
                                                " datasets in " + repository.getShortName());

            return result;

        } catch (JSONException e) {
            // Covers every put above, including those in the no-repository branch, so any JSON
            // failure surfaces as one RuntimeException type.
            throw new RuntimeException("Failed to process JSON", e);
        }
    }
}
