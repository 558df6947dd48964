package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.TodoManager;
import com.dalvinia.trainer.asm.assistant.model.TodoItem;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages todo items for plan mode.
 * Supports create, update, delete, mark_complete, and clear actions.
 */
public class TodoWriteTool implements McpTool {
    
    /**
     * Supplies the active test case; may be null, in which case create and clear get no default
     * test case.
     */
    private final ActiveTestCaseProvider testCaseProvider;
    
    public TodoWriteTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }
    
    @Override
    public String getName() {
        return "todo_write";
    }
    
    @Override
    public String getDescription() {
        // The action names listed here must match the switch cases in execute and the enum in
        // getInputSchema.
        return "Create, update, delete, or manage todo items for plan mode. " +
            "Actions: create (create new todo), " +
            "update (update existing todo), " +
            "delete (delete todo), " +
            "mark_complete (mark todo as completed), " +
            "clear (clear all todos). " +
            "Use this to track tasks during test case configuration.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            
            JSONObject properties = new JSONObject();
            
            // Action (required)
            JSONObject actionProp = new JSONObject();
            actionProp.put("type", "string");
            // execute lower-cases the action before the switch, so these spellings match whatever
            // case the caller sends.
            actionProp.put("enum", new JSONArray()
                .put("create")
                .put("update")
                .put("delete")
                .put("mark_complete")
                .put("clear"));
            actionProp.put("description", "Action to perform");
            properties.put("action", actionProp);
            
            // ID (required for update, delete, mark_complete)
            JSONObject idProp = new JSONObject();
            idProp.put("type", "string");
            idProp.put("description", "Todo item ID (required for update, delete, mark_complete)");
            properties.put("id", idProp);
            
            // Title (required for create)
            JSONObject titleProp = new JSONObject();
            titleProp.put("type", "string");
            titleProp.put("description", "Todo item title (required for create)");
            properties.put("title", titleProp);
            
            // Description (optional)
            JSONObject descProp = new JSONObject();
            descProp.put("type", "string");
            descProp.put("description", "Todo item description (optional)");
            properties.put("description", descProp);
            
            // Priority (optional)
            JSONObject priorityProp = new JSONObject();
            priorityProp.put("type", "string");
            priorityProp.put("enum", new JSONArray()
                .put("low")
                .put("medium")
                .put("high")
                .put("critical"));
            priorityProp.put("description", "Priority level (default: medium)");
            properties.put("priority", priorityProp);
            
            // Status (optional for create/update)
            JSONObject statusProp = new JSONObject();
            statusProp.put("type", "string");
            statusProp.put("enum", new JSONArray()
                .put("pending")
                .put("in_progress")
                .put("completed"));
            statusProp.put("description", "Status (default: pending)");
            properties.put("status", statusProp);
            
            // Test case ID (optional)
            JSONObject testCaseIdProp = new JSONObject();
            testCaseIdProp.put("type", "string");
            testCaseIdProp.put("description", "Test case ID to associate with (defaults to active test case)");
            properties.put("testCaseId", testCaseIdProp);
            
            schema.put("properties", properties);
            
            // Required fields per action (built but not added to the schema)
            JSONObject actionRequirements = new JSONObject();
            actionRequirements.put("create", new JSONArray().put("title"));
            actionRequirements.put("update", new JSONArray().put("id"));
            actionRequirements.put("delete", new JSONArray().put("id"));
            actionRequirements.put("mark_complete", new JSONArray().put("id"));
            actionRequirements.put("clear", new JSONArray());
            
            // The per-action handlers validate their own required fields
            schema.put("required", new JSONArray().put("action"));
            
            return schema;
        } catch (JSONException e) {
            // The schema uses fixed keys and values only, so a JSONException is rethrown unchecked
            // instead of becoming a tool error.
            throw new RuntimeException("Failed to create input schema", e);
        }
    }
    
    @Override
    public JSONObject execute(JSONObject arguments) throws Exception {
        try {
            // Get action (required)
            String action = arguments.optString("action", "").toLowerCase();
            // optString defaults to empty, so a missing action and an empty string both end here;
            // the lower-casing above lets 'CREATE' reach the create case.
            if (action.isEmpty()) {
                return errorResponse("Missing required field: action");
            }
            
            TodoManager todoManager = TodoManager.getInstance();
            
            // Get active test case ID if available
            String activeTestCaseId = null;
            // The active test case is looked up before dispatch even for actions that ignore it;
            // its name serves as the test case id.
            if (testCaseProvider != null) {
                HTTPTestCase activeTestCase = testCaseProvider.getActiveTestCase();
                if (activeTestCase != null) {
                    activeTestCaseId = activeTestCase.getName();
                }
            }
            
            // Perform action based on type
            switch (action) {
                case "create":
                    return handleCreate(arguments, todoManager, activeTestCaseId);
                case "update":
                    return handleUpdate(arguments, todoManager);
                case "delete":
                    return handleDelete(arguments, todoManager);
                case "mark_complete":
                    return handleMarkComplete(arguments, todoManager);
                case "clear":
                    return handleClear(arguments, todoManager, activeTestCaseId);
                default:
                    // The lower-cased action is echoed in the error.
                    return errorResponse("Unknown action: " + action);
            }
            
        } catch (JSONException e) {
            return errorResponse("Invalid JSON arguments: " + e.getMessage());
        } catch (Exception e) {
            return errorResponse("Tool execution failed: " + e.getMessage());
        }
    }
    
    /**
     * Handle create action.
     */
    private JSONObject handleCreate(JSONObject arguments, TodoManager todoManager, String activeTestCaseId) 
            throws JSONException {
        // Get required fields
        String title = arguments.optString("title", "").trim();
        // The title is trimmed first, so a title of only spaces is rejected like a missing one.
        if (title.isEmpty()) {
            return errorResponse("Title is required for create action");
        }
        
        // Get optional fields
        String description = arguments.optString("description", "").trim();
        String priorityStr = arguments.optString("priority", "medium").toLowerCase();
        String testCaseId = arguments.optString("testCaseId", "").trim();
        
        // Use active test case ID if not provided
        if (testCaseId.isEmpty()) {
            testCaseId = activeTestCaseId;
        }
        
        // Parse priority
        TodoItem.Priority priority;
        try {
            // Example: 'High' becomes HIGH, while 'urgent' makes valueOf throw
            // IllegalArgumentException and falls back to MEDIUM, so create never fails on
            // priority.
            priority = TodoItem.Priority.valueOf(priorityStr.toUpperCase());
        } catch (IllegalArgumentException e) {
            priority = TodoItem.Priority.MEDIUM;
        }
        
        // Create todo item
        TodoItem todo = todoManager.createTodo(title, description, priority, testCaseId);
        
        // Build response
        JSONObject result = new JSONObject();
        result.put("action", "create");
        result.put("success", true);
        result.put("todo", new JSONObject(todo.toMap()));
        result.put("message", "Todo item created successfully");
        return result;
    }
    
    /**
     * Handle update action. Only status, priority and testCaseId are updated.
     */
    private JSONObject handleUpdate(JSONObject arguments, TodoManager todoManager) throws JSONException {
        // Get required ID
        String id = arguments.optString("id", "").trim();
        // As in create, the id is trimmed, so a whitespace-only id counts as missing.
        if (id.isEmpty()) {
            return errorResponse("ID is required for update action");
        }
        
        // Check if todo exists
        TodoItem existing = todoManager.getTodo(id);
        // Existence is checked before building the updates so an unknown id reports not found
        // rather than the generic failure further down.
        if (existing == null) {
            return errorResponse("Todo item not found: " + id);
        }
        
        // Build updates map
        Map<String, Object> updates = new HashMap<>();
        
        if (arguments.has("status")) {
            updates.put("status", arguments.getString("status"));
        }
        if (arguments.has("priority")) {
            updates.put("priority", arguments.getString("priority"));
        }
        if (arguments.has("testCaseId")) {
            updates.put("testCaseId", arguments.getString("testCaseId"));
        }
        
        if (updates.isEmpty()) {
            return errorResponse("No valid fields to update");
        }
        
        // Update todo item
        TodoItem updated = todoManager.updateTodo(id, updates);
        // A null result from updateTodo, even after the existence check above, is reported as a
        // failure to update.
        if (updated == null) {
            return errorResponse("Failed to update todo item: " + id);
        }
        
        // Build response
        JSONObject result = new JSONObject();
        result.put("action", "update");
        result.put("success", true);
        result.put("todo", new JSONObject(updated.toMap()));
        result.put("message", "Todo item updated successfully");
        return result;
    }
    
    /**
     * Handle delete action.
     */
    private JSONObject handleDelete(JSONObject arguments, TodoManager todoManager) throws JSONException {
        // Get required ID
        String id = arguments.optString("id", "").trim();
        if (id.isEmpty()) {
            return errorResponse("ID is required for delete action");
        }
        
        // Delete todo item
        boolean deleted = todoManager.deleteTodo(id);
        // deleteTodo reports whether the id existed through its boolean, so no separate getTodo
        // lookup is needed as in update.
        if (!deleted) {
            return errorResponse("Todo item not found: " + id);
        }
        
        // Build response
        JSONObject result = new JSONObject();
        result.put("action", "delete");
        result.put("success", true);
        result.put("message", "Todo item deleted successfully");
        return result;
    }
    
    /**
     * Handle mark_complete action.
     */
    private JSONObject handleMarkComplete(JSONObject arguments, TodoManager todoManager) throws JSONException {
        // Get required ID
        String id = arguments.optString("id", "").trim();
        if (id.isEmpty()) {
            return errorResponse("ID is required for mark_complete action");
        }
        
        // Check if todo exists
        TodoItem existing = todoManager.getTodo(id);
        if (existing == null) {
            return errorResponse("Todo item not found: " + id);
        }
        
        // Mark as completed
        Map<String, Object> updates = new HashMap<>();
        // Completion goes through the same updateTodo path as update, with the string 'completed'
        // as the new status.
        updates.put("status", "completed");
        TodoItem updated = todoManager.updateTodo(id, updates);
        
        // Build response
        JSONObject result = new JSONObject();
        result.put("action", "mark_complete");
        result.put("success", true);
        result.put("todo", new JSONObject(updated.toMap()));
        result.put("message", "Todo item marked as completed");
        return result;
    }
    
    /**
     * Handle clear action.
     */
    private JSONObject handleClear(JSONObject arguments, TodoManager todoManager, String activeTestCaseId) 
            throws JSONException {
        // Get test case ID filter (optional)
        String testCaseId = arguments.optString("testCaseId", "").trim();
        
        // Use active test case ID if not provided
        if (testCaseId.isEmpty()) {
            testCaseId = activeTestCaseId;
        }
        
        int clearedCount;
        
        if (testCaseId != null && !testCaseId.isEmpty()) {
            // Clear todos for specific test case
            clearedCount = todoManager.clearForTestCase(testCaseId);
        } else {
            // Clear all todos, counting them first
            clearedCount = todoManager.getTotalCount();
            todoManager.clearAll();
        }
        
        // Build response
        JSONObject result = new JSONObject();
        result.put("action", "clear");
        result.put("success", true);
        result.put("clearedCount", clearedCount);
        
        // The same scope test picks the message, and the testCaseId key appears only for a scoped
        // clear.
        if (testCaseId != null && !testCaseId.isEmpty()) {
            result.put("testCaseId", testCaseId);
            result.put("message", "Cleared " + clearedCount + " todo items for test case");
        } else {
            result.put("message", "Cleared all todo items");
        }
        
        return result;
    }
    
    private JSONObject errorResponse(String message) {
        try {
            JSONObject error = new JSONObject();
            error.put("success", false);
            error.put("error", message);
            return error;
        } catch (JSONException e) {
            // Fallback
            return new JSONObject();
        }
    }
}
