package com.dalvinia.trainer.asm.assistant.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class McpInputValidatorTest {

    private static final JSONObject SCHEMA = new JSONObject("{\"type\":\"object\",\"properties\":{"
            + "\"name\":{\"type\":\"string\"},\"count\":{\"type\":\"integer\"},\"flag\":{\"type\":\"boolean\"},"
            + "\"ids\":{\"type\":\"array\"},\"opts\":{\"type\":\"object\"}},\"required\":[\"name\",\"count\"]}");

    @Test
    void requiredFieldsAndTypesAreChecked() {
        assertNull(McpInputValidator.validate(SCHEMA, new JSONObject(
                "{\"name\":\"x\",\"count\":3,\"flag\":true,\"ids\":[1],\"opts\":{},\"extra\":1}")));
        assertEquals("Missing required field(s): name, count", McpInputValidator.validate(SCHEMA, null));
        assertEquals("Field 'count' must be a integer",
                McpInputValidator.validate(SCHEMA, new JSONObject("{\"name\":\"x\",\"count\":\"3\"}")));
        assertEquals("Field 'ids' must be an array",
                McpInputValidator.validate(SCHEMA, new JSONObject("{\"name\":\"x\",\"count\":3,\"ids\":\"1\"}")));
        assertEquals("Field 'name' must be a string",
                McpInputValidator.validate(SCHEMA, new JSONObject("{\"name\":5,\"count\":3}")));
        assertNull(McpInputValidator.validate(null, new JSONObject()));
    }
}
