/*
 * Builds a performance report for the active load test and writes it to disk as DOCX, Markdown or
 * both. On each call, execute checks that a test result is loaded, reads the optional outputDir
 * and format arguments, and makes sure the output directory exists. It then collects report data,
 * detects the analysis window and stores it on that data, builds a draft with standard sections,
 * and lets the findings engine fill it. The exporters run last, and a JSON summary of paths, flags
 * and window bounds is returned. A missing result or an unusable directory is returned as a JSON
 * error object rather than thrown.
 */
package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.trainer.asm.assistant.mcp.ActiveLoadTestResultProvider;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;
import com.dalvinia.trainer.asm.assistant.report.AnalysisWindow;
import com.dalvinia.trainer.asm.assistant.report.AnalysisWindowDetector;
import com.dalvinia.trainer.asm.assistant.report.DeterministicFindingsEngine;
import com.dalvinia.trainer.asm.assistant.report.ReportData;
import com.dalvinia.trainer.asm.assistant.report.ReportDataCollector;
import com.dalvinia.trainer.asm.assistant.report.ReportDocxExporter;
import com.dalvinia.trainer.asm.assistant.report.ReportDraft;
import com.dalvinia.trainer.asm.assistant.report.ReportMarkdownExporter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates a performance analysis report by invoking the ReportDataCollector,
 * AnalysisWindowDetector, DeterministicFindingsEngine, and export pipeline
 * in-process. No HTTP calls to the MCP server — all calls are direct Java.
 *
 * <p>Supports DOCX and Markdown export formats.</p>
 */
public class GenerateReportTool implements McpTool {

    /**
     * Queried for the current test context on every execute call. The constructor rejects null, so
     * execute uses it without checking.
     */
    private final ActiveLoadTestResultProvider _resultProvider;
    /**
     * Handed to a new ReportDataCollector on every call.
     */
    private final McpToolRegistry _toolRegistry;

    /**
     * Computed once, when the class loads, from the user.home system property. execute uses it
     * whenever the arguments carry no outputDir.
     */
    private static final String DEFAULT_REPORT_DIR =
            System.getProperty("user.home") + File.separator
            + "WebPerformance7" + File.separator + "reports";

    /**
     * Create a new GenerateReportTool.
     *
     * @param resultProvider the provider for accessing loaded test results
     * @param toolRegistry   the registry for looking up existing analysis tools
     */
    public GenerateReportTool(ActiveLoadTestResultProvider resultProvider,
                              McpToolRegistry toolRegistry) {
        // Failing here keeps a half-built tool out of use and lets execute dereference both fields
        // freely.
        if (resultProvider == null) {
            throw new IllegalArgumentException("resultProvider must not be null");
        }
        if (toolRegistry == null) {
            throw new IllegalArgumentException("toolRegistry must not be null");
        }
        _resultProvider = resultProvider;
        _toolRegistry = toolRegistry;
    }

    @Override
    public String getName() {
        return "generate_report";
    }

    @Override
    public String getDescription() {
        // The parameters listed here must stay in step with the properties declared in
        // getInputSchema.
        return "Generate a performance analysis report for the active load test result. "
                + "Collects metrics, detects the clean analysis window, produces "
                + "deterministic findings, and exports to DOCX and Markdown. "
                + "Optional parameters: outputDir (directory path), format ('docx', 'markdown', or 'both').";
    }

    @Override
    public JSONObject getInputSchema() {
        // org.json's put can throw a checked JSONException, which this method cannot declare, so
        // it is wrapped below.
        try {
            JSONObject schema = new JSONObject();
            schema.put("type", "object");

            JSONObject properties = new JSONObject();

            // outputDir property
            JSONObject outputDirProp = new JSONObject();
            outputDirProp.put("type", "string");
            outputDirProp.put("description",
                    "Directory where the report file will be written. "
                    + "Defaults to ~/WebPerformance7/reports/");
            properties.put("outputDir", outputDirProp);

            // format property
            JSONObject formatProp = new JSONObject();
            formatProp.put("type", "string");
            formatProp.put("description",
                    "Export format: 'docx', 'markdown', or 'both'. Defaults to 'both'.");
            // The enum only advises callers; execute still maps any other value to "both".
            formatProp.put("enum", new JSONArray(new String[]{"docx", "markdown", "both"}));
            properties.put("format", formatProp);

            schema.put("properties", properties);
            // Neither property is required, so an empty args object produces a report in both
            // formats in the default directory.
            schema.put("required", new JSONArray());

            return schema;
        } catch (JSONException e) {
            throw new RuntimeException("Failed to create input schema", e);
        }
    }

    @Override
    public JSONObject execute(JSONObject args) throws Exception {
        try {
            // ================================================================
            // Step 1: Verify load test result is available
            // ================================================================
            ActiveLoadTestResultProvider.LoadTestContext context =
                    _resultProvider.getActiveLoadTestContext();

            // A null context and a context without a result get the same JSON error. It is
            // returned as a normal result, so the caller sees a message rather than an exception.
            if (context == null || context.getResult() == null) {
                JSONObject error = new JSONObject();
                error.put("error", "No load test result available");
                error.put("message", "No load test is currently running and no load test result "
                        + "(.wpt file) is open in the editor. Open a completed test result or "
                        + "run a load test first.");
                return error;
            }

            // The name may be null; the file name and the JSON testName field each substitute
            // their own fallback further down.
            String testName = context.getResult().getName();

            // ================================================================
            // Step 2: Parse parameters
            // ================================================================
            String outputDirPath = args.optString("outputDir", DEFAULT_REPORT_DIR);
            String formatRaw = args.optString("format", "both");
            // Any unrecognised value, such as "pdf", quietly becomes "both" rather than an error.
            // This guarantees below that at least one export runs.
            final String format = ("docx".equals(formatRaw) || "markdown".equals(formatRaw) || "both".equals(formatRaw))
                    ? formatRaw : "both";

            // ================================================================
            // Step 3: Ensure output directory exists
            // ================================================================
            File outputDir = new File(outputDirPath);
            // mkdirs also creates missing parent directories. Its return value is not checked here
            // because the isDirectory test below covers both a failed creation and a path that
            // names an existing regular file.
            if (!outputDir.exists()) {
                outputDir.mkdirs();
            }
            if (!outputDir.isDirectory()) {
                JSONObject error = new JSONObject();
                error.put("error", "Invalid output directory");
                error.put("message", "Cannot create or access output directory: " + outputDirPath);
                return error;
            }

            // Generate file names based on test name and timestamp
            String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // The timestamp has one-second resolution and follows the test name, so repeated
            // reports for one test sort by time. A null name falls back to "report" before it is
            // cleaned.
            String safeName = sanitizeFilename(testName != null ? testName : "report");
            String baseName = safeName + "_" + timestamp;

            // ================================================================
            // Step 4: Collect report data (direct Java call)
            // ================================================================
            ReportDataCollector collector = new ReportDataCollector(_toolRegistry);
            // A new collector is made on every call, and the ReportData it returns is the single
            // object that every later step reads and changes.
            ReportData reportData = collector.collect();

            // ================================================================
            // Step 5: Detect analysis window
            // ================================================================
            AnalysisWindow window = AnalysisWindowDetector.detect(reportData);
            // The findings engine reads the window back from the report data, so it must be stored
            // here before analyze runs. A null window is allowed and turns off the window-based
            // findings.
            reportData.setAnalysisWindow(window);

            // ================================================================
            // Step 6: Create draft, initialize sections, generate findings
            // ================================================================
            ReportDraft draft = new ReportDraft(reportData);
            // Sections must exist before analysis: each engine generator looks up its section by
            // id and does nothing when that lookup returns null.
            draft.initializeStandardSections();

            DeterministicFindingsEngine engine = new DeterministicFindingsEngine();
            // The engine fills the draft's sections in place. Only after that is the draft marked
            // EXPORTED and written out by the exporters.
            engine.analyze(draft);

            // Transition to EXPORTED
            draft.setLifecycleState(ReportDraft.LifecycleState.EXPORTED);

            // ================================================================
            // Step 7: Export reports
            // ================================================================
            JSONObject result = new JSONObject();
            // Null becomes an empty string, so testName is always present in the result.
            result.put("testName", testName != null ? testName : "");
            result.put("status", "success");

            boolean doDocx = "docx".equals(format) || "both".equals(format);
            boolean doMarkdown = "markdown".equals(format) || "both".equals(format);

            if (doDocx) {
                File docxFile = new File(outputDir, baseName + ".report.docx");
                // The exists flag recorded just after the export lets the caller confirm that a
                // file was actually written at that path.
                ReportDocxExporter.export(draft, docxFile);
                result.put("docxPath", docxFile.getAbsolutePath());
                result.put("docxExists", docxFile.exists());
            }

            if (doMarkdown) {
                File mdFile = new File(outputDir, baseName + ".report.md");
                ReportMarkdownExporter.export(draft, mdFile);
                result.put("markdownPath", mdFile.getAbsolutePath());
                result.put("markdownExists", mdFile.exists());
            }

            // Include summary metadata
            if (window != null) {
                // Window bounds are added only when a window was detected, so a missing
                // analysisWindow key means none was found.
                JSONObject windowObj = new JSONObject();
                windowObj.put("minUsers", window.getMinUsers());
                windowObj.put("maxUsers", window.getMaxUsers());
                result.put("analysisWindow", windowObj);
            }

            result.put("sectionsGenerated", draft.getSectionIds().size());

            return result;

        } catch (JSONException e) {
            // Only failures in building JSON are converted here. Exceptions from the collector,
            // the engine or the exporters pass out through the method's throws clause.
            throw new RuntimeException("Failed to build result JSON", e);
        }
    }

    /**
     * Sanitize a string for use as a filename.
     * Replaces non-alphanumeric characters (except hyphens) with underscores.
     *
     * @param name the raw name
     * @return a filesystem-safe filename component
     */
    private static String sanitizeFilename(String name) {
        // A null or empty name yields the fallback at once.
        if (name == null || name.isEmpty()) {
            return "report";
        }
        // Replace any character that isn't alphanumeric or hyphen with underscore
        String sanitized = name.replaceAll("[^a-zA-Z0-9\\-]", "_");
        // Collapse multiple consecutive underscores
        sanitized = sanitized.replaceAll("_+", "_");
        // Trim leading/trailing underscores
        sanitized = sanitized.replaceAll("^_+|_+$", "");
        // Example: " Load Test (v2)!" first becomes "_Load_Test__v2__", then "_Load_Test_v2_"
        // after collapsing, then "Load_Test_v2" after trimming. A name made only of punctuation,
        // such as "!!!", shrinks to empty and returns "report". Non-ASCII letters are replaced
        // too.
        return sanitized.isEmpty() ? "report" : sanitized;
    }
}
