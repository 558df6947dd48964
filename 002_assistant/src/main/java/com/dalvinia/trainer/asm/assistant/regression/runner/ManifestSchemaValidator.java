/*
 * Checks a parsed corpus manifest against a fixed schema and collects every violation instead of
 * stopping at the first, so CorpusEnumerator can turn each ValidationError into its own diagnostic
 * and skip the case. validate runs its checks in a set order: unknown top-level keys; the required
 * mode, id, description and ci_eligible; the optional arrays and positive-integer budgets; then
 * the fields whose presence depends on mode. The static sets act as allow-lists for property
 * names, stage names and backend URLs. optString and optInt turn wrong-typed values into null, so
 * a mistyped string field is reported as missing and a mistyped number as not a positive integer.
 */
package com.dalvinia.trainer.asm.assistant.regression.runner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Validates a {@link JSONObject} against the corpus manifest schema.
 *
 * <p>The manifest is small enough that hand-rolled validation is used here.
 *
 * <p>Returns a list of {@link ValidationError}s; an empty list means the
 * manifest is valid. The caller surfaces these as {@code Diagnostic}s.
 */
public final class ManifestSchemaValidator {

    /**
     * The first character must be a lowercase letter or digit, and the rest may also contain
     * hyphens, so "case-01" passes while "Case-01" and "-case" fail. The pattern sets no upper
     * length; that limit is checked separately.
     */
    private static final Pattern ID_PATTERN = Pattern.compile("^[a-z0-9][a-z0-9-]*$");

    /** Base URLs allowed for {@code demo_backend_url}. */
    private static final Set<String> ALLOWED_BACKENDS = new HashSet<String>(Arrays.asList(
        "https://demo.example",
        "https://pkce-demo.example",
        "https://azure-demo.example",
        "http://localhost:3005"));

    /**
     * Each workflow_stages element must equal one of these names exactly, including letter case.
     */
    private static final Set<String> ALLOWED_STAGES = new HashSet<String>(Arrays.asList(
        "platform_detection",
        "asm",
        "correlation",
        "field_config",
        "debug_loop"));

    /**
     * Every top-level key outside this set is reported as an unknown property. A new manifest
     * field must be added here as well as checked below, or manifests that use it will fail.
     */
    private static final Set<String> KNOWN_PROPERTIES = new HashSet<String>(Arrays.asList(
        "mode",
        "id",
        "description",
        "ci_eligible",
        "external_service_dependencies",
        "token_budget_override",
        "wall_clock_budget_override_ms",
        "workflow_stages",
        "demo_backend_url",
        "baseline_check"));

    /** A single schema violation. */
    public static final class ValidationError {
        /**
         * Name of the offending property: the top-level key, "(root)" for a null manifest, or
         * "baseline_check" for problems inside that object, with the nested key given in the
         * message.
         */
        private final String field;
        private final String message;

        public ValidationError(String field, String message) {
            this.field = field;
            this.message = message;
        }

        public String getField() {
            return field;
        }

        public String getMessage() {
            return message;
        }

        @Override
        public String toString() {
            return field + ": " + message;
        }
    }

    /**
     * Validates the given manifest. Returns an empty list if valid.
     *
     * @param manifest the manifest as parsed by {@link org.json.JSONObject}
     */
    public List<ValidationError> validate(JSONObject manifest) {
        List<ValidationError> errors = new ArrayList<ValidationError>();
        // A null manifest returns at once with a single error, since every later check reads from
        // it.
        if (manifest == null) {
            errors.add(new ValidationError("(root)", "manifest is null"));
            return errors;
        }

        // Forbid unknown top-level properties (additionalProperties: false).
        Iterator<?> topKeys = manifest.keys();
        // Each unknown key adds its own error without stopping the remaining checks, so one
        // manifest can yield several errors.
        while (topKeys.hasNext()) {
            String key = (String) topKeys.next();
            if (!KNOWN_PROPERTIES.contains(key)) {
                errors.add(new ValidationError(key, "unknown property"));
            }
        }

        // mode
        String mode = optString(manifest, "mode");
        // Because optString maps non-strings to null, a numeric or boolean mode is reported as
        // required rather than as the wrong type.
        if (mode == null) {
            errors.add(new ValidationError("mode", "required"));
        } else if (!"comparison".equals(mode) && !"live-replay".equals(mode)) {
            errors.add(new ValidationError("mode",
                "must be \"comparison\" or \"live-replay\", got: " + mode));
        }

        // id
        String id = optString(manifest, "id");
        if (id == null) {
            errors.add(new ValidationError("id", "required"));
        } else {
            // A 65-character id passes ID_PATTERN but fails this bound. An empty id fails both
            // this check and the pattern, and so yields two errors.
            if (id.length() < 1 || id.length() > 64) {
                errors.add(new ValidationError("id", "length must be 1-64, got " + id.length()));
            }
            if (!ID_PATTERN.matcher(id).matches()) {
                errors.add(new ValidationError("id", "must match ^[a-z0-9][a-z0-9-]*$, got: " + id));
            }
        }

        // description
        String desc = optString(manifest, "description");
        if (desc == null) {
            errors.add(new ValidationError("description", "required"));
        } else if (desc.length() < 1 || desc.length() > 500) {
            errors.add(new ValidationError("description", "length must be 1-500, got " + desc.length()));
        }

        // ci_eligible
        if (!manifest.has("ci_eligible")) {
            errors.add(new ValidationError("ci_eligible", "required"));
        } else {
            // The value must be an actual JSON boolean, so the string "true" is rejected.
            Object v = manifest.opt("ci_eligible");
            if (!(v instanceof Boolean)) {
                errors.add(new ValidationError("ci_eligible", "must be boolean"));
            }
        }

        // external_service_dependencies (optional, array of strings)
        if (manifest.has("external_service_dependencies")) {
            Object v = manifest.opt("external_service_dependencies");
            if (!(v instanceof JSONArray)) {
                errors.add(new ValidationError("external_service_dependencies", "must be an array"));
            } else {
                JSONArray arr = (JSONArray) v;
                // Each non-string element is reported with its index; for example, ["svc", 3]
                // gives an error for element [1].
                for (int i = 0; i < arr.length(); i++) {
                    if (!(arr.opt(i) instanceof String)) {
                        errors.add(new ValidationError("external_service_dependencies",
                            "element [" + i + "] must be a string"));
                    }
                }
            }
        }

        // token_budget_override / wall_clock_budget_override_ms (optional positive ints)
        if (manifest.has("token_budget_override")) {
            // optInt returns null for anything but an int-range integer, so 0, -5, 2.5, "100" and
            // a number beyond int range all produce this same error.
            Integer n = optInt(manifest, "token_budget_override");
            if (n == null || n < 1) {
                errors.add(new ValidationError("token_budget_override", "must be a positive integer"));
            }
        }
        if (manifest.has("wall_clock_budget_override_ms")) {
            Integer n = optInt(manifest, "wall_clock_budget_override_ms");
            if (n == null || n < 1) {
                errors.add(new ValidationError("wall_clock_budget_override_ms", "must be a positive integer"));
            }
        }

        // workflow_stages (optional, array of allowed stage names, unique)
        if (manifest.has("workflow_stages")) {
            Object v = manifest.opt("workflow_stages");
            if (!(v instanceof JSONArray)) {
                errors.add(new ValidationError("workflow_stages", "must be an array"));
            } else {
                JSONArray arr = (JSONArray) v;
                Set<String> seen = new HashSet<String>();
                // seen records every string already met, valid or not, so a repeated unknown stage
                // gets a not-valid error each time plus a duplicate error on the repeat.
                for (int i = 0; i < arr.length(); i++) {
                    Object element = arr.opt(i);
                    if (!(element instanceof String)) {
                        errors.add(new ValidationError("workflow_stages",
                            "element [" + i + "] must be a string"));
                        // Non-string elements skip the stage and duplicate checks, so each reports
                        // exactly one error.
                        continue;
                    }
                    String stage = (String) element;
                    if (!ALLOWED_STAGES.contains(stage)) {
                        errors.add(new ValidationError("workflow_stages",
                            "element [" + i + "] not a valid stage: " + stage));
                    }
                    // Set.add returns false on a repeat, so ["asm", "asm"] reports one duplicate,
                    // for the second element.
                    if (!seen.add(stage)) {
                        errors.add(new ValidationError("workflow_stages",
                            "duplicate stage: " + stage));
                    }
                }
            }
        }

        // Mode-conditional fields. Note: this uses the user-supplied `mode`
        // value directly rather than the file's directory location, so the
        // schema validator is mode-aware independent of where the loader
        // found the manifest. Cross-checking against the parent directory
        // is the enumerator's job.
        boolean isLiveReplay = "live-replay".equals(mode);
        boolean isComparison = "comparison".equals(mode);
        boolean hasDemoUrl = manifest.has("demo_backend_url");
        boolean hasBaselineCheck = manifest.has("baseline_check");

        // A missing or invalid mode matches neither branch. The presence of demo_backend_url and
        // baseline_check is then neither required nor forbidden, but their content is still
        // checked below.
        if (isLiveReplay) {
            if (!hasDemoUrl) {
                errors.add(new ValidationError("demo_backend_url",
                    "required when mode=live-replay"));
            }
            if (!hasBaselineCheck) {
                errors.add(new ValidationError("baseline_check",
                    "required when mode=live-replay"));
            }
        }

        // In comparison mode a present field gets a forbidden error here and may also get content
        // errors from the checks below.
        if (isComparison) {
            if (hasDemoUrl) {
                errors.add(new ValidationError("demo_backend_url",
                    "forbidden when mode=comparison"));
            }
            if (hasBaselineCheck) {
                errors.add(new ValidationError("baseline_check",
                    "forbidden when mode=comparison"));
            }
        }

        // Content checks run whenever the key is present, whatever the mode, so a comparison
        // manifest with an unlisted URL reports both forbidden and not-allowed.
        if (hasDemoUrl) {
            Object raw = manifest.opt("demo_backend_url");
            if (!(raw instanceof String)) {
                errors.add(new ValidationError("demo_backend_url", "must be a string"));
            } else if (!ALLOWED_BACKENDS.contains(raw)) {
                errors.add(new ValidationError("demo_backend_url",
                    "must be an allowed backend, got: " + raw));
            }
        }

        // baseline_check must be an object whose type is exactly "replay". A missing or non-string
        // type is reported as required.
        if (hasBaselineCheck) {
            Object raw = manifest.opt("baseline_check");
            if (!(raw instanceof JSONObject)) {
                errors.add(new ValidationError("baseline_check", "must be an object"));
            } else {
                JSONObject bc = (JSONObject) raw;
                String type = optString(bc, "type");
                if (type == null) {
                    errors.add(new ValidationError("baseline_check", "type is required"));
                } else if (!"replay".equals(type)) {
                    errors.add(new ValidationError("baseline_check",
                        "type must be \"replay\", got: " + type));
                }
                // The minimum is optional but, when present, must be an int-range integer of at
                // least 1; for example, 0 or 1.5 fails.
                if (bc.has("expected_request_count_minimum")) {
                    Integer min = optInt(bc, "expected_request_count_minimum");
                    if (min == null || min < 1) {
                        errors.add(new ValidationError("baseline_check",
                            "expected_request_count_minimum must be a positive integer"));
                    }
                }
                // additionalProperties: false on baseline_check
                Iterator<?> bcKeys = bc.keys();
                // Only type and expected_request_count_minimum are accepted inside baseline_check,
                // and any other key gets an error naming it.
                while (bcKeys.hasNext()) {
                    String key = (String) bcKeys.next();
                    if (!"type".equals(key) && !"expected_request_count_minimum".equals(key)) {
                        errors.add(new ValidationError("baseline_check",
                            "unknown property in baseline_check: " + key));
                    }
                }
            }
        }

        return errors;
    }

    /**
     * Returns null both when the key is absent and when the value is not a String, so callers
     * cannot tell the two cases apart.
     */
    private static String optString(JSONObject o, String key) {
        Object v = o.opt(key);
        return v instanceof String ? (String) v : null;
    }

    /**
     * Accepts an Integer directly and narrows a Long only if it fits in int range, so a Long of
     * 3000000000 yields null. A Double, a string or any other type also yields null.
     */
    private static Integer optInt(JSONObject o, String key) {
        Object v = o.opt(key);
        if (v instanceof Integer) return (Integer) v;
        if (v instanceof Long && ((Long) v).longValue() <= Integer.MAX_VALUE
                && ((Long) v).longValue() >= Integer.MIN_VALUE) {
            return Integer.valueOf((int) ((Long) v).longValue());
        }
        return null;
    }
}
