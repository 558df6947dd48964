package com.dalvinia.trainer.asm.assistant.mcp;

import com.dalvinia.trainer.asm.assistant.model.TodoItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class TodoManager {

    /**
     * Singleton instance
     */
    private static TodoManager instance;

    private final Map<String, TodoItem> todosById = new ConcurrentHashMap<>();

    private final Map<String, Set<String>> todosByTestCaseId = new ConcurrentHashMap<>();

    private TodoManager() {
        // Singleton
    }

    /**
     * synchronized, so two threads making the first call at the same time cannot create two
     * instances.
     */
    public static synchronized TodoManager getInstance() {
        if (instance == null) {
            instance = new TodoManager();
        }
        return instance;
    }

    public TodoItem createTodo(final String title, final String description,
                               final TodoItem.Priority priority, final String testCaseId) {
        final TodoItem todo = new TodoItem(title, description, priority, testCaseId);
        // Going through addTodo applies its duplicate-id check and its index update to the new
        // item.
        this.addTodo(todo);
        return todo;
    }

    public void addTodo(final TodoItem todo) {
        if (todo == null) {
            throw new IllegalArgumentException("Todo item cannot be null");
        }

        final String id = todo.getId();
        // A duplicate id is rejected rather than overwritten, so the existing item and its index
        // entry are left untouched.
        if (this.todosById.containsKey(id)) {
            throw new IllegalArgumentException("Todo item with ID already exists: " + id);
        }

        this.todosById.put(id, todo);

        final String testCaseId = todo.getTestCaseId();
        if ((testCaseId != null) && !testCaseId.isEmpty()) {
            this.todosByTestCaseId.computeIfAbsent(testCaseId, k -> new HashSet<>()).add(id);
        }
    }

    public TodoItem getTodo(final String id) {
        return this.todosById.get(id);
    }

    public TodoItem updateTodo(final String id, final Map<String, Object> updates) {
        final TodoItem todo = this.getTodo(id);
        if (todo == null) {
            return null; // Todo not found
        }

        final String oldTestCaseId = todo.getTestCaseId();
        // Captured before the loop, alongside oldTestCaseId, so the index step below knows both
        // values. A non-String value under this key makes the cast throw ClassCastException before
        // any field changes.
        final String newTestCaseId = (String) updates.get("testCaseId");

        // Update fields based on the provided map
        for (final Map.Entry<String, Object> entry : updates.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();

            // Keys other than priority, status and testCaseId, including title and description,
            // leave the item unchanged.
            switch (key) {
                case "title":
                    // Not supported
                    break;
                case "description":
                    // Not supported
                    break;
                case "priority":
                    if (value instanceof String) {
                        try {
                            // The value is upper-cased before lookup, so lowercase names match. A
                            // name with no constant throws IllegalArgumentException, which is
                            // caught, so the old priority stays.
                            final TodoItem.Priority priority = TodoItem.Priority.valueOf(((String) value).toUpperCase());
                            todo.setPriority(priority);
                        } catch (final IllegalArgumentException e) {
                            // Invalid priority - ignore
                        }
                    }
                    break;
                case "status":
                    if (value instanceof String) {
                        try {
                            // Same rule as priority: the match ignores case, and an unknown name
                            // leaves the status as it was.
                            final TodoItem.Status status = TodoItem.Status.valueOf(((String) value).toUpperCase());
                            todo.setStatus(status);
                        } catch (final IllegalArgumentException e) {
                            // Invalid status - ignore
                        }
                    }
                    break;
                case "testCaseId":
                    if (value instanceof String) {
                        todo.setTestCaseId((String) value);
                    }
                    break;
            }
        }

        // Handle testCaseId index update if it changed
        if ((newTestCaseId != null) && !newTestCaseId.equals(oldTestCaseId)) {
            // Remove from old index
            if ((oldTestCaseId != null) && !oldTestCaseId.isEmpty()) {
                // The index moves only when testCaseId was given and differs from the old value.
                // Example: old "a" and new "" remove the id from the set for "a" and add it
                // nowhere, which matches addTodo, since that never indexes empty ids.
                final Set<String> oldSet = this.todosByTestCaseId.get(oldTestCaseId);
                if (oldSet != null) {
                    oldSet.remove(id);
                    // Empty sets are removed so that the index only holds test case ids that still
                    // have items.
                    if (oldSet.isEmpty()) {
                        this.todosByTestCaseId.remove(oldTestCaseId);
                    }
                }
            }

            // Add to new index
            if ((newTestCaseId != null) && !newTestCaseId.isEmpty()) {
                this.todosByTestCaseId.computeIfAbsent(newTestCaseId, k -> new HashSet<>()).add(id);
            }
        }

        return todo;
    }

    public boolean deleteTodo(final String id) {
        // Removing from the primary map first returns the item, and its stored test case id says
        // which index set to clean.
        final TodoItem todo = this.todosById.remove(id);
        if (todo == null) {
            return false; // Todo not found
        }

        // Remove from testCaseId index
        final String testCaseId = todo.getTestCaseId();
        if ((testCaseId != null) && !testCaseId.isEmpty()) {
            final Set<String> set = this.todosByTestCaseId.get(testCaseId);
            if (set != null) {
                set.remove(id);
                if (set.isEmpty()) {
                    this.todosByTestCaseId.remove(testCaseId);
                }
            }
        }

        return true;
    }

    public List<TodoItem> getAllTodos() {
        // A fresh copy, so sorting here and later changes by the caller leave the store untouched.
        final List<TodoItem> all = new ArrayList<>(this.todosById.values());
        // The arguments are swapped in the compare so that a larger createdAt sorts first: times
        // 100 and 200 come out as 200, 100.
        all.sort((a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt())); // Newest first
        return all;
    }

    public List<TodoItem> getTodosForTestCase(final String testCaseId) {
        if ((testCaseId == null) || testCaseId.isEmpty()) {
            // Return todos without a test case ID
            final List<TodoItem> result = new ArrayList<>();
            for (final TodoItem todo : this.todosById.values()) {
                if ((todo.getTestCaseId() == null) || todo.getTestCaseId().isEmpty()) {
                    result.add(todo);
                }
            }
            result.sort((a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt()));
            return result;
        }

        final Set<String> todoIds = this.todosByTestCaseId.get(testCaseId);
        if ((todoIds == null) || todoIds.isEmpty()) {
            // This empty list is immutable, unlike the ArrayList returned in every other case.
            return Collections.emptyList();
        }

        final List<TodoItem> result = new ArrayList<>(todoIds.size());
        for (final String id : todoIds) {
            final TodoItem todo = this.todosById.get(id);
            // Skips index ids that have no item in the primary map.
            if (todo != null) {
                result.add(todo);
            }
        }

        result.sort((a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt()));
        return result;
    }

    public List<TodoItem> getTodosByStatus(final TodoItem.Status status) {
        if (status == null) {
            // A null status means no filter, so every item is returned.
            return this.getAllTodos();
        }

        final List<TodoItem> result = new ArrayList<>();
        for (final TodoItem todo : this.todosById.values()) {
            if (todo.getStatus() == status) {
                result.add(todo);
            }
        }

        result.sort((a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt()));
        return result;
    }

    public List<TodoItem> getTodosByPriority(final TodoItem.Priority priority) {
        if (priority == null) {
            return this.getAllTodos();
        }

        final List<TodoItem> result = new ArrayList<>();
        for (final TodoItem todo : this.todosById.values()) {
            if (todo.getPriority() == priority) {
                result.add(todo);
            }
        }

        result.sort((a, b) -> Long.compare(b.getCreatedAt(), a.getCreatedAt()));
        return result;
    }

    public void clearAll() {
        this.todosById.clear();
        this.todosByTestCaseId.clear();
    }

    public int clearForTestCase(final String testCaseId) {
        if ((testCaseId == null) || testCaseId.isEmpty()) {
            return 0;
        }

        final Set<String> todoIds = this.todosByTestCaseId.remove(testCaseId);
        if ((todoIds == null) || todoIds.isEmpty()) {
            return 0;
        }

        int count = 0;
        for (final String id : todoIds) {
            if (this.todosById.remove(id) != null) {
                count++;
            }
        }

        return count;
    }

    public int getTotalCount() {
        return this.todosById.size();
    }

    public Map<TodoItem.Status, Integer> getCountByStatus() {
        // Pre-filling every status with zero makes each one appear in the result even with no
        // items, and gives the increment below a count to add to.
        final Map<TodoItem.Status, Integer> counts = new EnumMap<>(TodoItem.Status.class);
        for (final TodoItem.Status status : TodoItem.Status.values()) {
            counts.put(status, 0);
        }

        for (final TodoItem todo : this.todosById.values()) {
            // Example: a status held by three items goes 0, 1, 2, 3.
            counts.put(todo.getStatus(), counts.get(todo.getStatus()) + 1);
        }

        return counts;
    }
}
