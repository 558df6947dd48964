package com.dalvinia.trainer.asm.assistant.mcp.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Path;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.aldelix.param.DataSet;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;
import com.dalvinia.trainer.asm.assistant.mcp.TodoManager;

class DatasetAndTodoToolsTest {

    @TempDir
    Path folder;

    private ToolTestFixture fixture;
    private McpToolRegistry registry;

    @BeforeEach
    void setUp() throws Exception {
        fixture = new ToolTestFixture(folder);
        fixture.repository.addDataset(new DataSet("users", new String[] { "username", "password" },
            Arrays.asList(new String[] { "jane", "s3cret" }, new String[] { "joe", "hunter2" },
                new String[] { "ann", "pa55" }, new String[] { "bob", "letmein" }), 0, true, false));
        TodoManager.getInstance().clearAll();

        registry = new McpToolRegistry();
        registry.registerTool(new GetDatasetsTool(fixture.provider));
        registry.registerTool(new GetDatasetColumnsTool(fixture.provider));
        registry.registerTool(new GetDatasetSampleTool(fixture.provider));
        registry.registerTool(new TodoWriteTool(fixture.provider));
        registry.registerTool(new TodoReadTool(fixture.provider));
    }

    @Test
    void datasetsAreListedWithColumnsAndSamples() {
        JSONObject datasets = ToolTestFixture.call(registry, "get_datasets", new JSONObject());
        assertEquals(1, datasets.getInt("count"));
        JSONObject users = datasets.getJSONArray("datasets").getJSONObject(0);
        assertEquals(4, users.getInt("rows"));
        assertEquals("password", users.getJSONArray("columnNames").getString(1));

        JSONObject columns = ToolTestFixture.call(registry, "get_dataset_columns", new JSONObject().put("datasetName", "users"));
        assertEquals(2, columns.getInt("columnCount"));
        assertEquals(3, columns.getJSONArray("columns").getJSONObject(0).getJSONArray("sampleValues").length());
        assertEquals("Test Case (same row for entire test case iteration)", columns.getString("lifespan"));

        JSONObject sample = ToolTestFixture.call(registry, "get_dataset_sample",
            new JSONObject().put("datasetName", "users").put("columnName", "username").put("rowCount", 2));
        assertEquals("[\"jane\",\"joe\"]", sample.getJSONArray("values").toString());
        assertEquals(4, sample.getInt("totalRows"));
    }

    @Test
    void todosAreWrittenForTheActiveTestCaseAndRead() {
        JSONObject created = ToolTestFixture.call(registry, "todo_write", new JSONObject()
            .put("action", "create").put("title", "Wire csrf_token to the extracted token").put("priority", "high"));
        JSONObject todo = created.getJSONObject("todo");
        assertEquals(ToolTestFixture.TESTCASE_NAME, todo.getString("testCaseId"));
        ToolTestFixture.call(registry, "todo_write", new JSONObject()
            .put("action", "create").put("title", "Replay the test case").put("testCaseId", "Checkout"));

        JSONObject pending = ToolTestFixture.call(registry, "todo_read", new JSONObject().put("testCaseId", "active"));
        assertEquals(1, pending.getInt("count"));
        assertEquals(2, pending.getInt("totalCount"));
        assertEquals("high", pending.getJSONArray("todos").getJSONObject(0).getString("priority"));

        ToolTestFixture.call(registry, "todo_write", new JSONObject().put("action", "mark_complete").put("id", todo.getString("id")));
        JSONObject done = ToolTestFixture.call(registry, "todo_read", new JSONObject().put("status", "completed"));
        assertEquals(1, done.getInt("count"));
        assertEquals(todo.getString("id"), done.getJSONArray("todos").getJSONObject(0).getString("id"));
        JSONObject checkout = ToolTestFixture.call(registry, "todo_read", new JSONObject().put("testCaseId", "Checkout"));
        assertEquals(0.0, checkout.getJSONObject("statistics").getDouble("completionRate"));
    }

    @Test
    void unknownDatasetAndMissingTitleAreRefused() {
        JSONObject columns = ToolTestFixture.call(registry, "get_dataset_columns", new JSONObject().put("datasetName", "accounts"));
        assertFalse(columns.getBoolean("success"));
        assertEquals("Dataset not found", columns.getString("error"));

        JSONObject todo = ToolTestFixture.call(registry, "todo_write", new JSONObject().put("action", "create"));
        assertEquals("Title is required for create action", todo.getString("error"));
        assertEquals(0, TodoManager.getInstance().getTotalCount());
    }
}
