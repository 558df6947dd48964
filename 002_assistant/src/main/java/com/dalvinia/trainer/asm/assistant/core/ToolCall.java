/*
 * Immutable record of one tool call requested by the model, the type
 * WorkflowEngine.evaluatePostToolResult receives. All three fields are null-checked in the
 * constructor.
 */
package com.dalvinia.trainer.asm.assistant.core;

import java.util.Objects;

/**
 * Model-initiated tool call: tool name, canonical JSON parameters, and
 * call id.
 */
public final class ToolCall {
    private final String name;
    private final String parametersCanonicalJson;
    private final String id;

    public ToolCall(String name, String parametersCanonicalJson, String id) {
        this.name = Objects.requireNonNull(name, "name");
        // The JSON text is stored exactly as given; this class neither parses nor canonicalizes
        // it.
        this.parametersCanonicalJson = Objects.requireNonNull(parametersCanonicalJson, "parametersCanonicalJson");
        this.id = Objects.requireNonNull(id, "id");
    }

    public String name() { return name; }
    public String parametersCanonicalJson() { return parametersCanonicalJson; }
    public String id() { return id; }
}
