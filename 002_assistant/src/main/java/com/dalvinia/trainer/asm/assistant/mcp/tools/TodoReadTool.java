package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.aldelix.trainer.model.HTTPTestCase;
import com.dalvinia.trainer.asm.assistant.mcp.ActiveTestCaseProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.TodoManager;
import com.dalvinia.trainer.asm.assistant.model.TodoItem;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads todo items with filtering options.
 * Filters by status, priority, and test case association.
 */
public class TodoReadTool implements McpTool {
    
    /**
     * Source of the active test case for a testCaseId of 'active'; may be null, in which case
     * 'active' is not translated and is used literally as a test case name.
     */
    private final ActiveTestCaseProvider testCaseProvider;
    
    public TodoReadTool(ActiveTestCaseProvider testCaseProvider) {
        this.testCaseProvider = testCaseProvider;
    }
    
    @Override
    public String getName() {
        return "todo_read";
    }
    
    @Override
    public String getDescription() {
        return "Read todo items with filtering options. " +
            "Filters: status (pending, in_progress, completed), " +
            "priority (low, medium, high, critical), " +
            "testCaseId (specific test case or empty for all). " +
            "Returns todo list with details and summary statistics.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");
            
            JSONObject properties = new JSONObject();
            
            // Status filter (optional)
            JSONObject statusProp = new JSONObject();
            statusProp.put("type", "string");
            statusProp.put("enum", new JSONArray()
                .put("pending")
                .put("in_progress")
                .put("completed")
                .put("all"));
            statusProp.put("description", "Filter by status (default: all)");
            properties.put("status", statusProp);
            
            // Priority filter (optional)
            JSONObject priorityProp = new JSONObject();
            priorityProp.put("type", "string");
            priorityProp.put("enum", new JSONArray()
                .put("low")
                .put("medium")
                .put("high")
                .put("critical")
                .put("all"));
            priorityProp.put("description", "Filter by priority (default: all)");
            properties.put("priority", priorityProp);
            
            // Test case ID filter (optional)
            JSONObject testCaseIdProp = new JSONObject();
            testCaseIdProp.put("type", "string");
            testCaseIdProp.put("description", "Filter by test case ID (empty for all, 'active' for active test case)");
            properties.put("testCaseId", testCaseIdProp);
            
            // Include statistics (optional)
            JSONObject statsProp = new JSONObject();
            statsProp.put("type", "boolean");
            statsProp.put("description", "Include summary statistics (default: true)");
            properties.put("includeStatistics", statsProp);
            
            // Limit results (optional)
            JSONObject limitProp = new JSONObject();
            limitProp.put("type", "integer");
            // Only a positive limit has an effect in execute; 0, a negative number or absence
            // returns every match.
            limitProp.put("minimum", 1);
            limitProp.put("description", "Maximum number of todo items to return (default: unlimited)");
            properties.put("limit", limitProp);
            
            schema.put("properties", properties);
            schema.put("required", new JSONArray()); // No required fields
            
            return schema;
        } catch (JSONException e) {
            // The schema is built from fixed keys and values, so a JSONException here is rethrown
            // unchecked rather than returned as a tool error.
            throw new RuntimeException("Failed to create input schema", e);
        }
    }
    
    @Override
    public JSONObject execute(JSONObject arguments) throws Exception {
        try {
            TodoManager todoManager = TodoManager.getInstance();
            
            // Get filter parameters
            String testCaseIdFilter = arguments.optString("testCaseId", "").trim();
            
            // If "active" is specified, get the active test case
            if ("active".equalsIgnoreCase(testCaseIdFilter) && testCaseProvider != null) {
                HTTPTestCase activeTestCase = testCaseProvider.getActiveTestCase();
                if (activeTestCase != null) {
                    testCaseIdFilter = activeTestCase.getName();
                } else {
                    testCaseIdFilter = ""; // No active test case, get all
                }
            }
            
            // Get todos based on filters
            List<TodoItem> filteredTodos = getFilteredTodos(todoManager, arguments, testCaseIdFilter);
            
            // Apply limit if specified
            int limit = arguments.optInt("limit", 0);
            // Example: 10 matches with limit 3 keep the first 3 through a subList view; a limit of
            // 0, the default when absent, skips this.
            if (limit > 0 && filteredTodos.size() > limit) {
                filteredTodos = filteredTodos.subList(0, limit);
            }
            
            // Build response
            JSONObject response = new JSONObject();
            response.put("success", true);
            
            // Convert todos to JSON array
            JSONArray todosArray = new JSONArray();
            for (TodoItem todo : filteredTodos) {
                todosArray.put(new JSONObject(todo.toMap()));
            }
            response.put("todos", todosArray);
            // count is the size after filtering and limit, while totalCount is the manager's
            // overall count regardless of any filter, so count 3 with totalCount 12 means three
            // returned out of twelve stored.
            response.put("count", filteredTodos.size());
            response.put("totalCount", todoManager.getTotalCount());
            
            // Add filters applied
            JSONObject filters = new JSONObject();
            // The test case is echoed as the resolved name, but status and priority are echoed as
            // passed, even when getFilteredTodos ignored an unrecognised value.
            filters.put("testCaseId", testCaseIdFilter.isEmpty() ? "all" : testCaseIdFilter);
            filters.put("status", arguments.optString("status", "all"));
            filters.put("priority", arguments.optString("priority", "all"));
            response.put("filters", filters);
            
            // Add statistics if requested (default: true)
            boolean includeStats = arguments.optBoolean("includeStatistics", true);
            if (includeStats) {
                // Statistics are rebuilt from the manager using only the test case filter, so
                // status, priority and limit do not narrow them.
                JSONObject stats = buildStatistics(todoManager, testCaseIdFilter);
                response.put("statistics", stats);
            }
            
            return response;
            
        } catch (JSONException e) {
            // Both catches turn failures into a success=false object so the tool always answers
            // with JSON, passing the exception message into the error text.
            return errorResponse("Invalid JSON arguments: " + e.getMessage());
        } catch (Exception e) {
            return errorResponse("Tool execution failed: " + e.getMessage());
        }
    }
    
    /**
     * Get todos based on filters.
     */
    private List<TodoItem> getFilteredTodos(TodoManager todoManager, JSONObject arguments, String testCaseIdFilter) {
        List<TodoItem> todos;
        
        // Start with all todos or filter by test case
        if (testCaseIdFilter != null && !testCaseIdFilter.isEmpty()) {
            // A non-empty test case filter narrows at the manager first; status and priority are
            // then removed from this list in place with removeIf, so the list the manager returns
            // must be modifiable.
            todos = todoManager.getTodosForTestCase(testCaseIdFilter);
        } else {
            todos = todoManager.getAllTodos();
        }
        
        // Apply status filter if specified
        String statusFilter = arguments.optString("status", "all");
        // The 'all' check is case-sensitive; any other value is upper-cased and looked up, e.g.
        // 'completed' becomes COMPLETED.
        if (!"all".equals(statusFilter)) {
            try {
                // valueOf throws IllegalArgumentException for an unknown name, and the catch
                // swallows it, so a bad value leaves the list unfiltered by status rather than
                // failing the call.
                TodoItem.Status status = TodoItem.Status.valueOf(statusFilter.toUpperCase());
                todos.removeIf(todo -> todo.getStatus() != status);
            } catch (IllegalArgumentException e) {
                // Invalid status, ignore filter
            }
        }
        
        // Apply priority filter if specified
        String priorityFilter = arguments.optString("priority", "all");
        if (!"all".equals(priorityFilter)) {
            try {
                // Same lookup as for status: 'high' becomes HIGH, and an unknown name leaves the
                // priority filter off.
                TodoItem.Priority priority = TodoItem.Priority.valueOf(priorityFilter.toUpperCase());
                todos.removeIf(todo -> todo.getPriority() != priority);
            } catch (IllegalArgumentException e) {
                // Invalid priority, ignore filter
            }
        }
        
        return todos;
    }
    
    /**
     * Build statistics for todos.
     */
    private JSONObject buildStatistics(TodoManager todoManager, String testCaseIdFilter) throws JSONException {
        JSONObject stats = new JSONObject();
        
        // Summary by status
        Map<TodoItem.Status, Integer> statusCounts = todoManager.getCountByStatus();
        // Status names are lower-cased for keys, e.g. COMPLETED becomes 'completed', to match the
        // filter spellings; the counts come from getCountByStatus, which takes no test case
        // argument, so unlike byPriority they are not narrowed by testCaseIdFilter.
        JSONObject statusStats = new JSONObject();
        for (Map.Entry<TodoItem.Status, Integer> entry : statusCounts.entrySet()) {
            statusStats.put(entry.getKey().name().toLowerCase(), entry.getValue());
        }
        stats.put("byStatus", statusStats);
        
        // Summary by priority (for filtered todos)
        List<TodoItem> relevantTodos;
        // Repeats the scope test of getFilteredTodos so the priority counts, completion rate and
        // oldest and newest items cover the test case scope, without the status, priority or limit
        // filters.
        if (testCaseIdFilter != null && !testCaseIdFilter.isEmpty()) {
            relevantTodos = todoManager.getTodosForTestCase(testCaseIdFilter);
        } else {
            relevantTodos = todoManager.getAllTodos();
        }
        
        JSONObject priorityStats = new JSONObject();
        // One counter per Priority constant, and all four keys are written even when a count is
        // zero.
        int low = 0, medium = 0, high = 0, critical = 0;
        for (TodoItem todo : relevantTodos) {
            switch (todo.getPriority()) {
                case LOW: low++; break;
                case MEDIUM: medium++; break;
                case HIGH: high++; break;
                case CRITICAL: critical++; break;
            }
        }
        priorityStats.put("low", low);
        priorityStats.put("medium", medium);
        priorityStats.put("high", high);
        priorityStats.put("critical", critical);
        stats.put("byPriority", priorityStats);
        
        // Completion rate
        int total = relevantTodos.size();
        int completed = (int) relevantTodos.stream().filter(todo -> todo.getStatus() == TodoItem.Status.COMPLETED).count();
        // Worked example: 1 completed of 3 gives 33.333..., and the rounding below yields 33.33;
        // an empty scope gives 0 instead of dividing by zero.
        double completionRate = total > 0 ? (completed * 100.0) / total : 0;
        stats.put("completionRate", Math.round(completionRate * 100.0) / 100.0);
        
        // Oldest and newest items
        if (!relevantTodos.isEmpty()) {
            relevantTodos.sort((a, b) -> Long.compare(a.getCreatedAt(), b.getCreatedAt()));
            TodoItem oldest = relevantTodos.get(0);
            TodoItem newest = relevantTodos.get(relevantTodos.size() - 1);
            
            JSONObject oldestJson = new JSONObject();
            oldestJson.put("id", oldest.getId());
            oldestJson.put("title", oldest.getTitle());
            oldestJson.put("createdAt", oldest.getCreatedAt());
            stats.put("oldestTodo", oldestJson);
            
            JSONObject newestJson = new JSONObject();
            newestJson.put("id", newest.getId());
            newestJson.put("title", newest.getTitle());
            newestJson.put("createdAt", newest.getCreatedAt());
            stats.put("newestTodo", newestJson);
        }
        
        return stats;
    }
    
    /**
     * If building even this object throws, an empty object is returned, which has no success key
     * at all.
     */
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
