package com.dalvinia.trainer.asm.assistant.regression.runner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The corpus manifest schema: valid manifests of both modes, and each rule that rejects one. */
class ManifestSchemaValidatorTest {

    static final String COMPARISON =
        "{\"mode\":\"comparison\",\"id\":\"checkout-form\",\"description\":\"Checkout with a form token\","
        + "\"ci_eligible\":true,\"workflow_stages\":[\"asm\",\"correlation\"]}";

    static final String LIVE_REPLAY =
        "{\"mode\":\"live-replay\",\"id\":\"login\",\"description\":\"Login against the demo\","
        + "\"ci_eligible\":false,\"demo_backend_url\":\"http://localhost:3005\","
        + "\"baseline_check\":{\"type\":\"replay\",\"expected_request_count_minimum\":3}}";

    @Test
    void acceptsValidManifests() {
        assertTrue(new ManifestSchemaValidator().validate(new JSONObject(COMPARISON)).isEmpty());
        assertTrue(new ManifestSchemaValidator().validate(new JSONObject(LIVE_REPLAY)).isEmpty());
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', quoteCharacter = '"', value = {
        // base manifest | key to change | new value (JSON) | field reported
        "comparison  | mode                    | null                        | mode",
        "comparison  | mode                    | 'replay'                    | mode",
        "comparison  | id                      | 'Checkout_Form'             | id",
        "comparison  | description             | ''                          | description",
        "comparison  | ci_eligible             | 'yes'                       | ci_eligible",
        "comparison  | owner                   | 'qa'                        | owner",
        "comparison  | token_budget_override   | 0                           | token_budget_override",
        "comparison  | workflow_stages         | ['asm','asm']               | workflow_stages",
        "comparison  | workflow_stages         | ['replay']                  | workflow_stages",
        "comparison  | demo_backend_url        | 'http://localhost:3005'     | demo_backend_url",
        "live-replay | baseline_check          | null                        | baseline_check",
        "live-replay | baseline_check          | {type:'record'}             | baseline_check",
        "live-replay | demo_backend_url        | 'https://evil.example'      | demo_backend_url",
    })
    void rejectsABrokenManifest(String base, String key, String value, String field) {
        JSONObject manifest = new JSONObject(base.equals("comparison") ? COMPARISON : LIVE_REPLAY);
        Object v = new JSONObject("{\"v\":" + value + "}").opt("v");
        if (v == JSONObject.NULL) {
            manifest.remove(key);
        } else {
            manifest.put(key, v);
        }
        List<ManifestSchemaValidator.ValidationError> errors = new ManifestSchemaValidator().validate(manifest);
        assertEquals(1, errors.size(), errors.toString());
        assertEquals(field, errors.get(0).getField());
    }
}
