/*
 * Models one task in the assistant's list, with a fixed id, title, description and creation time,
 * plus a status, priority and linked test case id that can change. Each of the three setters
 * stamps updatedAt with the current time, and markInProgress and markCompleted go through
 * setStatus, so they do too. toMap flattens the item into a string-keyed map with lower-case enum
 * names.
 */
package com.dalvinia.trainer.asm.assistant.model;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Represents a todo item in the assistant's task list.
 */
public class TodoItem {

    /**
     * setStatus can move any status to any other; no order among these values is enforced.
     */
    public enum Status {
        PENDING,
        IN_PROGRESS,
        COMPLETED
    }

    /**
     * Declared from LOW to CRITICAL; MEDIUM is used when the constructor receives null.
     */
    public enum Priority {
        LOW,
        MEDIUM,
        HIGH,
        CRITICAL
    }

    private final String id;
    private final String title;
    private final String description;
    private Status status;
    private Priority priority;
    private final long createdAt;
    /**
     * Starts equal to createdAt and is reset to the current time on each setter call.
     */
    private long updatedAt;
    private String testCaseId;

    /**
     * Creates a new TodoItem with auto-generated ID.
     */
    public TodoItem(String title, String description, Priority priority, String testCaseId) {
        this(generateId(), title, description, priority, testCaseId);
    }

    /**
     * Creates a new TodoItem with specified ID.
     */
    public TodoItem(String id, String title, String description, Priority priority, String testCaseId) {
        // Blank values such as "   " are rejected along with null, while description and priority
        // are defaulted instead.
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("Todo item ID cannot be null or empty");
        }
        if (title == null || title.trim().isEmpty()) {
            throw new IllegalArgumentException("Todo item title cannot be null or empty");
        }

        this.id = id;
        this.title = title;
        // A null description becomes "" and a null priority becomes MEDIUM, so toMap never writes
        // null for them.
        this.description = description != null ? description : "";
        this.status = Status.PENDING;
        this.priority = priority != null ? priority : Priority.MEDIUM;
        this.testCaseId = testCaseId;
        this.createdAt = System.currentTimeMillis();
        this.updatedAt = this.createdAt;
    }

    /**
     * Generates an ID from the current time and a random hex suffix.
     */
    private static String generateId() {
        // Example: a random value of 0.5 gives 32768, written as hex "8000"; the suffix ranges
        // from "0" to "ffff" with no zero padding.
        return "todo_" + System.currentTimeMillis() + "_" + Integer.toHexString((int) (Math.random() * 65536));
    }

    // Getters
    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public Status getStatus() {
        return status;
    }

    public Priority getPriority() {
        return priority;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public String getTestCaseId() {
        return testCaseId;
    }

    // Setters
    public void setStatus(Status status) {
        // Null is rejected before any change, so a failed call leaves both status and updatedAt as
        // they were.
        if (status == null) {
            throw new IllegalArgumentException("Status cannot be null");
        }
        this.status = status;
        this.updatedAt = System.currentTimeMillis();
    }

    public void setPriority(Priority priority) {
        if (priority == null) {
            throw new IllegalArgumentException("Priority cannot be null");
        }
        this.priority = priority;
        this.updatedAt = System.currentTimeMillis();
    }

    /**
     * Unlike the other setters, this one accepts null, which clears the link; toMap then leaves
     * testCaseId out.
     */
    public void setTestCaseId(String testCaseId) {
        this.testCaseId = testCaseId;
        this.updatedAt = System.currentTimeMillis();
    }

    // Convenience methods
    public void markInProgress() {
        setStatus(Status.IN_PROGRESS);
    }

    public void markCompleted() {
        setStatus(Status.COMPLETED);
    }

    public boolean isPending() {
        return status == Status.PENDING;
    }

    public boolean isInProgress() {
        return status == Status.IN_PROGRESS;
    }

    public boolean isCompleted() {
        return status == Status.COMPLETED;
    }

    @Override
    public String toString() {
        // Shows createdAt as a Date in the default time zone and leaves out description and
        // updatedAt.
        return "TodoItem{" +
                "id='" + id + '\'' +
                ", title='" + title + '\'' +
                ", status=" + status +
                ", priority=" + priority +
                ", createdAt=" + new Date(createdAt) +
                ", testCaseId='" + testCaseId + '\'' +
                '}';
    }

    /**
     * Converts this TodoItem to a Map.
     */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("id", id);
        map.put("title", title);
        map.put("description", description);
        // Enum names are lower-cased, e.g. IN_PROGRESS is written as "in_progress".
        map.put("status", status.name().toLowerCase());
        map.put("priority", priority.name().toLowerCase());
        map.put("createdAt", createdAt);
        map.put("updatedAt", updatedAt);
        // A null or empty testCaseId leaves the key out entirely rather than mapping it to an
        // empty value.
        if (testCaseId != null && !testCaseId.isEmpty()) {
            map.put("testCaseId", testCaseId);
        }
        return map;
    }
}
