package com.dalvinia.trainer.asm.assistant.mcp;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lightweight JSON Schema validator for MCP tool arguments.
 *
 * <p>Validates {@code tools/call} arguments against the tool's {@code inputSchema}
 * as defined in the MCP protocol. Checks two things:</p>
 * <ol>
 *   <li>All {@code required} fields are present in the arguments</li>
 *   <li>All provided fields match their declared type in {@code properties}</li>
 * </ol>
 */
public class McpInputValidator {

    /**
     * Validates tool arguments against the tool's input schema.
     *
     * <p>This method validates:</p>
     * <ul>
     *   <li>All fields listed in the schema's {@code required} array are present</li>
     *   <li>Any field present in {@code arguments} matches the type declared
     *       in the schema's {@code properties}</li>
     * </ul>
     *
     * <p>Supported type checks: {@code string}, {@code number}, {@code integer},
     * {@code boolean}, {@code object}, {@code array}.</p>
     *
     * @param schema the tool's inputSchema (JSON Schema object), may be null
     * @param arguments the arguments provided by the caller, may be null
     * @return null if valid, or a human-readable error message describing the violation
     */
    public static String validate(JSONObject schema, JSONObject arguments) {

        // A null schema imposes no constraints, so any arguments pass.
        if (schema == null) {
            return null;
        }

        // Treat null arguments as empty object for required-field checks
        if (arguments == null) {
            // Missing arguments count as an empty object. Every required field is then reported
            // missing, and the type pass finds nothing to check.
            arguments = new JSONObject();
        }

        try {
            // Check required fields
            if (schema.has("required")) {
                JSONArray required = schema.getJSONArray("required");
                StringBuilder missing = new StringBuilder();
                // All missing names are collected, not just the first. Example: required
                // ["a","b","c"] with only b given yields "Missing required field(s): a, c".
                for (int i = 0; i < required.length(); i++) {
                    String field = required.getString(i);
                    if (!arguments.has(field)) {
                        if (missing.length() > 0) {
                            missing.append(", ");
                        }
                        missing.append(field);
                    }
                }
                // Missing fields are reported first. Type errors are only reported when nothing
                // required is missing.
                if (missing.length() > 0) {
                    return "Missing required field(s): " + missing;
                }
            }

            // Check types of provided fields
            if (!schema.has("properties")) {
                return null;
            }

            JSONObject properties = schema.getJSONObject("properties");
            Iterator<?> keys = properties.keys();

            while (keys.hasNext()) {
                String key = (String) keys.next();

                // Properties absent from the arguments are skipped. Arguments not listed in
                // properties are never checked, so extra fields pass.
                if (!arguments.has(key)) {
                    continue;
                }

                // A property declared as something other than an object throws JSONException. That
                // exception surfaces as "Schema validation error".
                JSONObject fieldSchema = properties.getJSONObject(key);
                if (!fieldSchema.has("type")) {
                    continue;
                }

                String expectedType = fieldSchema.getString("type");
                Object value = arguments.get(key);

                // Only the first mismatch is returned. Which one comes first depends on the
                // iteration order of properties.keys().
                String error = checkType(key, expectedType, value);
                if (error != null) {
                    return error;
                }
            }
        } catch (JSONException e) {
            // Malformed schemas are reported as a validation message rather than thrown. An
            // example is "required" not being an array.
            return "Schema validation error: " + e.getMessage();
        }

        return null;
    }

    /**
     * Checks a single field's value against its expected type.
     */
    private static String checkType(String field, String expectedType, Object value) {

        switch (expectedType) {
            case "string":
                if (!(value instanceof String)) {

                    return "Field '" + field + "' must be a string";
                }
                break;

            case "number":
            // "integer" accepts any Number, so 1.5 passes as an integer. A JSON null value fails
            // every type listed here.
            case "integer":
                if (!(value instanceof Number)) {
                    return "Field '" + field + "' must be a " + expectedType;
                }
                break;

            case "boolean":
                if (!(value instanceof Boolean)) {
                    return "Field '" + field + "' must be a boolean";
                }
                break;

            case "object":
                if (!(value instanceof JSONObject)) {

                    return "Field '" + field + "' must be an object";
                }
                break;

            case "array":
                if (!(value instanceof JSONArray)) {
                    return "Field '" + field + "' must be an array";
                }
                break;

            // Unrecognised type names such as "null" accept any value.
            default:
                // Unknown type, skip validation
                break;
        }

        return null;
    }
}
