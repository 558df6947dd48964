/*
 * Defines the fixed set of tool palettes and which tool names each may offer. The palettes are
 * built once in a static block from named tool groups. Shared groups are merged into several
 * palettes, and duplicates collapse. Callers look a palette up by name, by Capability through
 * capabilityToPalette, or by workflow stage through select. They then call offeredToolNames, which
 * adds the always-available tools to that palette's own list. All sets and the map are
 * unmodifiable, so the catalog can be read from anywhere without copying.
 */
package com.dalvinia.trainer.asm.assistant.mcp.palette;

import com.dalvinia.trainer.asm.assistant.prompts.ScenarioRouter;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class PaletteCatalog {

    /**
     * These strings equal the Capability wire names and are the keys of DESCRIPTORS, so a wire
     * name can be used directly as a palette name.
     */
    public static final String CONFIGURE = "configure";
    public static final String STRUCTURE_EDIT = "structure_edit";
    public static final String RUN = "run";
    public static final String REPORT_ANALYSIS = "report_analysis";

    /**
     * Never stored in a descriptor. offeredToolNames appends these to every palette, so
     * request_tool_palette stays reachable whatever palette is active.
     */
    public static final Set<String> ALWAYS_AVAILABLE = set(
            // Task-list conventions.
            "todo_read",
            "todo_write",

            // Generic utility — useful from any sub-agent when triaging.
            "get_http_status_info",

            // Palette escape hatch.
            "request_tool_palette",
            "search_manual"
    );

    // Shared read-only telemetry tools.
    public static final Set<String> SHARED_LIVE_READERS = set(
            "list_load_test_results",
            "select_load_test_result",
            "get_load_test_status",
            "get_load_test_metrics",
            "get_load_test_time_series",
            "get_load_test_errors",
            "get_load_test_error_details",
            "get_errors_by_status"
    );

    // Model-navigation tools — inspection of structure/content, valuable
    // in any diagnostic sub-agent.
    public static final Set<String> SHARED_INSPECT = set(
            "get_test_structure",
            "get_transaction_summary",
            "select_transaction",
            "get_selected_transaction",
            "get_request_details",
            "get_response_content",
            "list_pages"
    );

    // Triage tool shared by the run and report_analysis palettes.
    public static final Set<String> SHARED_TRIAGE = set("get_triage_prompt");

    /**
     * Private groups are reachable only through the descriptors built below. SHARED_INSPECT is
     * merged into configure and structure_edit, and the live readers and triage group into run and
     * report_analysis.
     */
    private static final Set<String> CORRELATION_TOOLS = set(
            "create_boundary_extractor",
            "create_regex_extractor",
            "create_scripted_extractor",
            "create_json_array_collector",
            "create_pkce_secrets_extractor",
            "create_reblaze_challenge_extractor",
            "list_extractors",
            "get_extractor_details",
            "delete_extractor",
            "configure_field_datasource",
            "configure_header_datasource",
            "create_scripted_datasource",
            "list_field_datasources",
            "list_header_datasources",
            "list_test_case_correlation",
            "list_filter_bindings",
            "clear_filter_binding",
            "get_url_substitutions",
            "get_unconfigured_fields",
            "diagnose_variable",
            "find_value_origin",
            "detect_orphan_cookies",
            "fix_orphan_cookie",
            "create_cookie_processor",
            "list_detection_rules",
            "enable_detection_rule",
            "enable_platform_rules",
            "apply_detection_rule",
            "detect_platforms",
            "open_detection_rules_dialog",
            "get_datasets",
            "get_dataset_columns",
            "get_dataset_sample",
            "find_renamed_resource",
            "run_asm",
            "get_asm_status"
    );

    private static final Set<String> REPLAY_TOOLS = set(
            "check_test_case_ready_for_replay",
            "run_replay",
            "get_replay_status",
            "get_replay_errors",
            "clear_replays"
    );

    private static final Set<String> PAGE_CONFIG_TOOLS = set(
            "set_expected_status_codes",
            "get_page_properties",
            "set_page_title",
            "set_page_think_time",
            "set_page_duration_goal",
            "set_page_failure_goal"
    );

    /** Configure-palette orientation tools. */
    private static final Set<String> CONFIGURE_ORIENTATION_TOOLS = set(
            "get_workflow_state",
            "get_recipe"
    );

    private static final Set<String> STRUCTURE_EDIT_TOOLS = set(
            "list_testcases",
            "backup_testcase",
            "copy_pages_from_testcase",
            "delete_pages",
            "strip_static_resources"
    );

    private static final Set<String> RUN_LIFECYCLE_TOOLS = set(
            "list_load_profiles",
            "create_load_profile",
            "configure_load_levels",
            "start_load_test",
            "stop_load_test",
            "halt_load_test"
    );

    private static final Set<String> RESULTS_ANALYSIS_TOOLS = set(
            "get_load_test_page_metrics",
            "get_load_test_metrics_by_user_level",
            "get_load_test_page_trend",
            "get_load_test_slowest_transactions",
            "get_load_test_error_timeline",
            "get_load_test_http_transactions",
            "get_load_test_server_metrics",
            "get_performance_correlation",
            "get_page_analysis",
            "get_cumulative_impact",
            "get_degradation_points",
            "get_estimated_capacity",
            "get_load_test_profile",
            // Post-run summary tools — shape-of-run context lives on report_analysis,
            // not on the lifecycle-control run slice.
            "get_test_result_summary",
            "get_test_result_metrics"
    );

    /**
     * Keyed by the palette constants, and iterated in insertion order: configure, structure_edit,
     * run, report_analysis.
     */
    private static final Map<String, AgentDescriptor> DESCRIPTORS;
    static {
        // The static block must stay below every set it unions. Static initializers run in textual
        // order, so moving it up would pass null sets to union and fail class initialization with
        // a NullPointerException.
        Map<String, AgentDescriptor> m = new LinkedHashMap<String, AgentDescriptor>();
        m.put(CONFIGURE, new AgentDescriptor(
                CONFIGURE,
                "Configure & Debug — correlation, replay, page config",
                union(CORRELATION_TOOLS, REPLAY_TOOLS, PAGE_CONFIG_TOOLS, CONFIGURE_ORIENTATION_TOOLS, SHARED_INSPECT)
        ));
        m.put(STRUCTURE_EDIT, new AgentDescriptor(
                STRUCTURE_EDIT,
                "Test-case structure — list/backup/copy/delete pages, strip static",
                union(STRUCTURE_EDIT_TOOLS, SHARED_INSPECT)
        ));
        // For example, run gets 6 lifecycle tools, 8 live readers and 1 triage tool, 15 names with
        // no overlap. offeredToolNames makes that 20 with the 5 always-available tools.
        m.put(RUN, new AgentDescriptor(
                RUN,
                "Run — execution & live monitoring",
                union(RUN_LIFECYCLE_TOOLS, SHARED_LIVE_READERS, SHARED_TRIAGE)
        ));
        m.put(REPORT_ANALYSIS, new AgentDescriptor(
                REPORT_ANALYSIS,
                "Report — results analysis",
                union(RESULTS_ANALYSIS_TOOLS, SHARED_LIVE_READERS, SHARED_TRIAGE)
        ));
        DESCRIPTORS = Collections.unmodifiableMap(m);
    }

    private PaletteCatalog() {}

    /**
     * Returns null for any name not among the four constants, including null.
     */
    public static AgentDescriptor descriptor(String paletteName) {
        return DESCRIPTORS.get(paletteName);
    }

    /**
     * The returned map is the unmodifiable view itself, so callers cannot add or replace palettes.
     */
    public static Map<String, AgentDescriptor> descriptors() {
        return DESCRIPTORS;
    }

    /**
     * The descriptor's own tools come first in iteration order, followed by any always-available
     * tools not already present.
     */
    public static Set<String> offeredToolNames(AgentDescriptor descriptor) {
        if (descriptor == null)
            throw new IllegalArgumentException("descriptor must be non-null");
        return union(descriptor.getAllowedToolNames(), ALWAYS_AVAILABLE);
    }

    /**
     * Each enum value maps to the palette of the same string, and null maps to null.
     */
    public static String capabilityToPalette(Capability capability) {
        if (capability == null) return null;
        switch (capability) {
            case CONFIGURE:         return CONFIGURE;
            case STRUCTURE_EDIT:    return STRUCTURE_EDIT;
            case RUN:               return RUN;
            case REPORT_ANALYSIS:   return REPORT_ANALYSIS;
            // Reached only if a Capability is added without a palette here. The throw surfaces
            // that case instead of returning null.
            default:
                throw new IllegalArgumentException("Unmapped capability: " + capability);
        }
    }

    /**
     * Load-test stage gives run, analysis stage gives report_analysis, and every other stage,
     * including null, gives configure. structure_edit is never chosen here, only by name or
     * capability.
     */
    public static AgentDescriptor select(ScenarioRouter.WorkflowStage stage) {
        if (stage == ScenarioRouter.WorkflowStage.STAGE_2_LOAD_TEST)
            return DESCRIPTORS.get(RUN);
        if (stage == ScenarioRouter.WorkflowStage.STAGE_3_ANALYSIS)
            return DESCRIPTORS.get(REPORT_ANALYSIS);
        return DESCRIPTORS.get(CONFIGURE);
    }

    /**
     * Drops duplicate arguments, keeps first-seen order, and returns a read-only set.
     */
    private static Set<String> set(String... names) {
        return Collections.unmodifiableSet(new LinkedHashSet<String>(Arrays.asList(names)));
    }

    @SafeVarargs
    private static Set<String> union(Set<String>... sets) {
        LinkedHashSet<String> u = new LinkedHashSet<String>();
        for (Set<String> s : sets) u.addAll(s);
        return Collections.unmodifiableSet(u);
    }
}
