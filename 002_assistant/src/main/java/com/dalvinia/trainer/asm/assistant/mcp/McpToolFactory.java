package com.dalvinia.trainer.asm.assistant.mcp;

import com.dalvinia.trainer.asm.assistant.mcp.tools.ApplyDetectionRuleTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.BackupTestcaseTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.CheckTestCaseReadyForReplayTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ClearFilterBindingTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ClearReplaysTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ConfigureFieldDatasourceTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ConfigureHeaderDatasourceTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ConfigureLoadLevelsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.CopyPagesFromTestcaseTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.CreateBoundaryExtractorTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.CreateCookieProcessorTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.CreateJsonArrayCollectorTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.CreateLoadProfileTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.CreatePkceSecretsExtractorTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.CreateReblazeChallengeExtractorTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.CreateRegexExtractorTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.CreateScriptedDatasourceTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.CreateScriptedExtractorTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.DeleteExtractorTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.DeletePagesTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.DetectOrphanCookiesTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.DetectPlatformsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.DiagnoseVariableTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.EnableDetectionRuleTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.EnablePlatformRulesTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.FindRenamedResourceTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.FindValueOriginTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.FixOrphanCookieTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GenerateReportTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetAsmStatusTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetCumulativeImpactTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetDatasetColumnsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetDatasetSampleTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetDatasetsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetDegradationPointsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetErrorsByStatusTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetEstimatedCapacityTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetExtractorDetailsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetHttpStatusInfoTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetLoadTestErrorDetailsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetLoadTestErrorTimelineTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetLoadTestErrorsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetLoadTestHttpTransactionsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetLoadTestMetricsByUserLevelTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetLoadTestMetricsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetLoadTestPageMetricsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetLoadTestPageTrendTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetLoadTestProfileTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetLoadTestServerMetricsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetLoadTestSlowestTransactionsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetLoadTestStatusTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetLoadTestTimeSeriesDataTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetPageAnalysisTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetPagePropertiesTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetPerformanceCorrelationTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetRecipeTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetReplayErrorsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetReplayStatusTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetRequestDetailsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetResponseContentTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetSelectedTransactionTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetTestResultMetricsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetTestResultSummaryTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetTestStructureTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetTransactionSummaryTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetTriagePromptTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetUnconfiguredFieldsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetUrlSubstitutionsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.GetWorkflowStateTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.HaltLoadTestTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ListDetectionRulesTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ListExtractorsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ListFieldDatasourcesTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ListFilterBindingsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ListHeaderDatasourcesTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ListLoadProfilesTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ListLoadTestResultsTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ListPagesTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ListTestCaseCorrelationTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ListTestcasesTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.ManualSearchTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.OpenDetectionRulesDialogTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.RequestToolPaletteTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.RunAsmTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.RunReplayTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.SelectLoadTestResultTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.SelectTransactionTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.SetExpectedStatusCodesTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.SetPageDurationGoalTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.SetPageFailureGoalTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.SetPageThinkTimeTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.SetPageTitleTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.StartLoadTestTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.StopLoadTestTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.StripStaticResourcesTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.TodoReadTool;
import com.dalvinia.trainer.asm.assistant.mcp.tools.TodoWriteTool;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;

/**
 * Factory for creating and registering MCP tools.
 *
 * All tools are registered here.
 */
public class McpToolFactory {

    /**
     * Register all available tools with the given registry.
     * Uses workbench-backed test-case and transaction-selection adapters.
     */
    public static void registerAllTools(McpToolRegistry registry) {
        // Builds new workbench adapters on every call. The three-argument overload also creates
        // its own load-test result provider, detection context and backup tool each time, so
        // separate calls share none of that state.
        registerAllTools(registry, new WorkbenchActiveTestCaseProvider(), new WorkbenchTransactionSelectionView());
    }

    /**
     * Register all available tools with the given registry.
     * Uses the provided test-case adapter with no-op UI selection view.
     *
     * @param registry Tool registry to populate
     */
    public static void registerAllTools(McpToolRegistry registry, ActiveTestCaseProvider testCaseProvider) {
        // Only SelectTransactionTool receives the selection view. Passing
        // NoOpTransactionSelectionView changes where its selection requests go and leaves every
        // other tool as in the workbench setup.
        registerAllTools(registry, testCaseProvider, new NoOpTransactionSelectionView());
    }

    /**
     * Register all available tools with the given registry using the provided adapters.
     */
    public static void registerAllTools(McpToolRegistry registry, ActiveTestCaseProvider testCaseProvider, TransactionSelectionView selectionView) {
        // Create load test result provider
        ActiveLoadTestResultProvider loadTestResultProvider = new ActiveLoadTestResultProvider();

        // Create shared context for field assignment detection
        FieldAssignmentDetectorContext detectorContext = new FieldAssignmentDetectorContext();

        // Get transaction summary without creating variables
        registry.registerTool(new GetTransactionSummaryTool(testCaseProvider));

        // Get errors from replays
        registry.registerTool(new GetReplayErrorsTool(testCaseProvider));

        // Get full response content of any replayed transaction
        registry.registerTool(new GetResponseContentTool(testCaseProvider));

        // Apply detection rule to selected fields
        registry.registerTool(new ApplyDetectionRuleTool(detectorContext, testCaseProvider));

        // === Load Test Provider Tools ===

        // List available load test results from the active assistant test case
        registry.registerTool(new ListLoadTestResultsTool(loadTestResultProvider));

        // Select a specific load test result from the active assistant test case
        registry.registerTool(new SelectLoadTestResultTool(loadTestResultProvider));

        // Summarize the currently selected load test result
        registry.registerTool(new GetTestResultSummaryTool(loadTestResultProvider));

        // Get full metrics from the currently selected load test result
        registry.registerTool(new GetTestResultMetricsTool(loadTestResultProvider));

        // Get grouped error information from the currently selected load test result
        registry.registerTool(new GetLoadTestErrorsTool(loadTestResultProvider));

        // Get detailed error information from the currently selected load test result
        registry.registerTool(new GetLoadTestErrorDetailsTool(loadTestResultProvider));

        // Get status breakdown from the currently selected load test result
        registry.registerTool(new GetLoadTestStatusTool(loadTestResultProvider));

        // Get aggregated metrics from the currently selected load test result
        registry.registerTool(new GetLoadTestMetricsTool(loadTestResultProvider));

        // Get load profile from the currently selected load test result
        registry.registerTool(new GetLoadTestProfileTool(loadTestResultProvider));

        // Get aggregated per-page metrics from the currently selected load test result
        registry.registerTool(new GetLoadTestPageMetricsTool(loadTestResultProvider));

        // Get error timeline from the currently selected load test result
        registry.registerTool(new GetLoadTestErrorTimelineTool(loadTestResultProvider));

        // Get metrics grouped by user level to find breaking points
        registry.registerTool(new GetLoadTestMetricsByUserLevelTool(loadTestResultProvider));

        // Get time-windowed page trend data for spotting degradation and spikes
        registry.registerTool(new GetLoadTestPageTrendTool(loadTestResultProvider));

        // Estimate system capacity from load test results
        registry.registerTool(new GetEstimatedCapacityTool(loadTestResultProvider));

        // Get slowest individual HTTP transactions from the currently selected load test result
        registry.registerTool(new GetLoadTestSlowestTransactionsTool(loadTestResultProvider));

        // Get server metrics from the currently selected load test result
        registry.registerTool(new GetLoadTestServerMetricsTool(loadTestResultProvider));

        // Get HTTP transaction list from the currently selected load test result
        registry.registerTool(new GetLoadTestHttpTransactionsTool(loadTestResultProvider));

        // Get test structure from the currently selected load test result
        registry.registerTool(new GetTestStructureTool(loadTestResultProvider));

        // Get page performance analysis from the currently selected load test result
        registry.registerTool(new GetPageAnalysisTool(loadTestResultProvider));

        // Get time series data for trend analysis from the currently selected load test result
        registry.registerTool(new GetLoadTestTimeSeriesDataTool(loadTestResultProvider));

        // Get errors by status code from the currently selected load test result
        registry.registerTool(new GetErrorsByStatusTool(loadTestResultProvider));

        // Get cumulative impact analysis
        registry.registerTool(new GetCumulativeImpactTool(loadTestResultProvider));

        // Get correlation of performance with error rates from the currently selected load test result
        registry.registerTool(new GetPerformanceCorrelationTool(loadTestResultProvider));

        // Get degradation points where performance starts to collapse
        registry.registerTool(new GetDegradationPointsTool(loadTestResultProvider));

        // Generate a performance report of the active load test result
        registry.registerTool(new GenerateReportTool(loadTestResultProvider, registry));

        // List load profiles
        registry.registerTool(new ListLoadProfilesTool(testCaseProvider));

        // List available test cases
        registry.registerTool(new ListTestcasesTool(testCaseProvider));

        // Create a new load profile
        registry.registerTool(new CreateLoadProfileTool(testCaseProvider));

        // Configure load levels for a test case
        registry.registerTool(new ConfigureLoadLevelsTool(testCaseProvider));

        // Start a load test
        registry.registerTool(new StartLoadTestTool(testCaseProvider));

        // Stop the active load test
        registry.registerTool(new StopLoadTestTool());

        // Halt the active load test immediately
        registry.registerTool(new HaltLoadTestTool());

        // Get complete request details
        registry.registerTool(new GetRequestDetailsTool(testCaseProvider));

        // Find where a value originated
        registry.registerTool(new FindValueOriginTool(testCaseProvider));

        // Get URL string substitutions
        registry.registerTool(new GetUrlSubstitutionsTool(testCaseProvider));

        // List detection rules
        registry.registerTool(new ListDetectionRulesTool());

        // Set the enabled state of a specific detection rule
        registry.registerTool(new EnableDetectionRuleTool());

        // Enable or disable the rules associated with a platform
        registry.registerTool(new EnablePlatformRulesTool());

        // Detect platforms
        registry.registerTool(new DetectPlatformsTool(testCaseProvider));

        // Open the detection rules management dialog
        registry.registerTool(new OpenDetectionRulesDialogTool());

        // Get the currently selected transaction
        registry.registerTool(new GetSelectedTransactionTool());

        // Select a transaction to view in the workbench
        registry.registerTool(new SelectTransactionTool(testCaseProvider, selectionView));

        // Get list of unconfigured fields
        registry.registerTool(new GetUnconfiguredFieldsTool(testCaseProvider));

        // Run ASM
        registry.registerTool(new RunAsmTool(testCaseProvider));

        // Poll ASM job status
        registry.registerTool(new GetAsmStatusTool());

        // Run a replay
        registry.registerTool(new RunReplayTool(testCaseProvider));

        // Poll replay status
        registry.registerTool(new GetReplayStatusTool(testCaseProvider));

        // Get datasets for a test case
        registry.registerTool(new GetDatasetsTool(testCaseProvider));

        // Get column headers for a dataset
        registry.registerTool(new GetDatasetColumnsTool(testCaseProvider));

        // Get sample rows from a dataset
        registry.registerTool(new GetDatasetSampleTool(testCaseProvider));

        // Get page properties for a test case
        registry.registerTool(new GetPagePropertiesTool(testCaseProvider));

        // Set the title for a page
        registry.registerTool(new SetPageTitleTool(testCaseProvider));

        // Set the per-page think time
        registry.registerTool(new SetPageThinkTimeTool(testCaseProvider));

        // Set the page duration goal
        registry.registerTool(new SetPageDurationGoalTool(testCaseProvider));

        // Set the page failure goal
        registry.registerTool(new SetPageFailureGoalTool(testCaseProvider));

        // Backup tool shared with the page-modifying tools
        BackupTestcaseTool backupTool = new BackupTestcaseTool(testCaseProvider);
        // The registry keeps insertion order, so tools/list shows these tools in the order they
        // are registered here.
        registry.registerTool(new ListPagesTool(testCaseProvider));
        // One BackupTestcaseTool instance is registered as its own tool and also handed to the
        // page-deleting and page-copying tools. All three therefore share one backup object per
        // registration.
        registry.registerTool(backupTool);
        registry.registerTool(new DeletePagesTool(testCaseProvider, backupTool));
        registry.registerTool(new CopyPagesFromTestcaseTool(testCaseProvider, backupTool));

        // Set the list of expected HTTP status codes
        registry.registerTool(new SetExpectedStatusCodesTool(testCaseProvider));

        // Get reference info for HTTP status codes
        registry.registerTool(new GetHttpStatusInfoTool());

        // Search the user manual
        registry.registerTool(new ManualSearchTool());

        // Write TODO list
        registry.registerTool(new TodoWriteTool(testCaseProvider));

        // Read current TODO state
        registry.registerTool(new TodoReadTool(testCaseProvider));

        // Extractor and datasource tools
        registry.registerTool(new ListExtractorsTool(testCaseProvider));
        // Every tool name must be unique across the whole registry. A duplicate makes registerTool
        // throw IllegalArgumentException, which stops this method partway and leaves the registry
        // holding only the tools registered before it.
        registry.registerTool(new GetExtractorDetailsTool(testCaseProvider));
        registry.registerTool(new CreateBoundaryExtractorTool(testCaseProvider));
        registry.registerTool(new CreateRegexExtractorTool(testCaseProvider));
        registry.registerTool(new CreateScriptedExtractorTool(testCaseProvider));
        registry.registerTool(new CreatePkceSecretsExtractorTool(testCaseProvider));
        registry.registerTool(new CreateReblazeChallengeExtractorTool(testCaseProvider));
        registry.registerTool(new CreateJsonArrayCollectorTool(testCaseProvider));
        registry.registerTool(new DeleteExtractorTool(testCaseProvider));
        registry.registerTool(new ListFieldDatasourcesTool(testCaseProvider));
        registry.registerTool(new ConfigureFieldDatasourceTool(testCaseProvider));
        registry.registerTool(new CreateScriptedDatasourceTool(testCaseProvider));
        registry.registerTool(new ListHeaderDatasourcesTool(testCaseProvider));
        registry.registerTool(new ConfigureHeaderDatasourceTool(testCaseProvider));

        // Correlation, cookie and resource tools
        registry.registerTool(new ListTestCaseCorrelationTool(testCaseProvider));
        registry.registerTool(new DetectOrphanCookiesTool(testCaseProvider));
        registry.registerTool(new FixOrphanCookieTool(testCaseProvider));
        registry.registerTool(new CreateCookieProcessorTool(testCaseProvider));
        registry.registerTool(new FindRenamedResourceTool());
        registry.registerTool(new StripStaticResourcesTool(testCaseProvider));

        // Triage prompt
        registry.registerTool(new GetTriagePromptTool());

        // Recipe
        registry.registerTool(new GetRecipeTool());

        // Filter binding tools
        registry.registerTool(new ListFilterBindingsTool(testCaseProvider));
        registry.registerTool(new ClearFilterBindingTool(testCaseProvider));

        // Variable diagnosis
        registry.registerTool(new DiagnoseVariableTool(testCaseProvider));

        // Replay management
        registry.registerTool(new ClearReplaysTool(testCaseProvider));
        registry.registerTool(new CheckTestCaseReadyForReplayTool(testCaseProvider));
        registry.registerTool(new GetWorkflowStateTool(testCaseProvider));

        // Tool palette request
        registry.registerTool(new RequestToolPaletteTool());
    }

    /**
     * Create a new registry with all tools registered (workbench-backed context).
     *
     * @return Tool registry with all tools registered
     */
    public static McpToolRegistry createRegistry() {
        McpToolRegistry registry = new McpToolRegistry();
        // registerTool rejects any name already present. Running registerAllTools a second time on
        // the same registry would throw at the first tool, so each createRegistry call starts from
        // an empty registry.
        registerAllTools(registry);
        // If any registration throws, the exception propagates and no registry is returned, so a
        // caller never receives a partly filled one from this method.
        return registry;
    }

    /**
     * Create a new registry with all tools registered using the provided adapter.
     *
     * @param testCaseProvider Adapter used by test-case-dependent tools
     * @return Tool registry with all tools registered
     */
    public static McpToolRegistry createRegistry(ActiveTestCaseProvider testCaseProvider) {
        // Delegates to the two-argument registerAllTools, so transaction selection goes to the
        // no-op view.
        McpToolRegistry registry = new McpToolRegistry();
        registerAllTools(registry, testCaseProvider);
        return registry;
    }

    /**
     * Create a new registry with all tools registered using the provided adapters.
     *
     * @param testCaseProvider Adapter used by test-case-dependent tools
     * @param selectionView UI view used by select-transaction tool
     * @return Tool registry with all tools registered
     */
    public static McpToolRegistry createRegistry(ActiveTestCaseProvider testCaseProvider, TransactionSelectionView selectionView) {
        // Only the two adapters passed in are shared between registries built from them. The
        // load-test result provider, the detection context and the backup tool are created anew
        // inside registerAllTools for each registry.
        McpToolRegistry registry = new McpToolRegistry();
        registerAllTools(registry, testCaseProvider, selectionView);
        return registry;
    }
}
