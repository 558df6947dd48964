package com.dalvinia.trainer.asm.assistant.report;

import com.aldelix.util.Debug;
import com.dalvinia.datamodel.metrics.loadtest.EmbeddedDashboardContext;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisSettings;
import com.dalvinia.trainer.asm.assistant.client.ConversationBlockModel;
import com.dalvinia.trainer.asm.assistant.client.ProviderAdapterFactory;
import com.dalvinia.trainer.asm.assistant.core.AdapterBridge;
import com.dalvinia.trainer.asm.assistant.core.AdapterResponse;
import com.dalvinia.trainer.asm.assistant.core.CancellationToken;
import com.dalvinia.trainer.asm.assistant.core.ConversationState;
import com.dalvinia.trainer.asm.assistant.core.ModelProfile;
import com.dalvinia.trainer.asm.assistant.core.ModelProfileRegistry;
import com.dalvinia.trainer.asm.assistant.core.ProviderAdapter;
import com.dalvinia.trainer.asm.assistant.core.ToolCall;
import com.dalvinia.trainer.asm.assistant.core.ToolSchema;
import com.dalvinia.trainer.asm.assistant.mcp.McpTool;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolFactory;
import com.dalvinia.trainer.asm.assistant.mcp.McpToolRegistry;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.regex.Matcher;

import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.widgets.Display;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Generates a performance analysis report in four phases:
 * 1. Extracts structured data → [1/4] Collecting performance data...
 * 2. Generates charts via XChart → [2/4] Generating charts...
 * 3. Lets the AI gather data through tools and write the report → [3/4] AI analyzing performance data...
 * 4. Assembles the HTML preview with embedded charts → [4/4] Assembling report...
 */
public class ReportGenerator {

	private static final int CHART_TIMEOUT_SECONDS = 30;

	private static final int TOTAL_PHASES = 4;

	private final Browser _browser;
	/**
	 * Written by cancel() on the caller's thread and read by the background thread, so it is
	 * volatile.
	 */
	private volatile boolean _cancelled;

	// Accumulated state
	private String _dataJson;
	private String _markdownReport;
	private Map<String, byte[]> _charts;
	// Log all tool calls for diagnostics
	private final StringBuilder _toolLog = new StringBuilder();

	private static final int REPORT_MAX_TOKENS = 16384;
	private static final int MAX_AGENTIC_ITERATIONS = 25;

	/** 10 minutes timeout for report generation requests. */
	private static final int REPORT_REQUEST_TIMEOUT_MS = 10 * 60 * 1000;

	/**
	 * Constructor.
	 *
	 * @param browser SWT Browser embedding the report UI
	 */
	public ReportGenerator(Browser browser) {
		if (browser == null)
			throw new IllegalArgumentException("browser must not be null");
		_browser = browser;
	}

	/**
	 * Start report generation asynchronously. Progress is reported via JavaScript
	 * callbacks on the browser.
	 *
	 * @param configJson JSON string with {authorName, organizationName,
	 *                   responseTimeThresholdMs}
	 */
	public void start(final String configJson) {
		// Cleared before the thread starts, so a cancel() from an earlier run does not stop this
		// one.
		_cancelled = false;
		Thread t = new Thread(new Runnable() {
			@Override public void run() { generate(configJson); }
		}, "ReportGenerator");
		// Daemon, so a running generation does not keep the JVM alive on shutdown.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Cancel report generation.
	 */
	public void cancel() {
		_cancelled = true;
	}

	/**
	 * Export the generated report as a DOCX file.
	 *
	 * @param outputFile target file for the DOCX
	 * @throws Exception if export fails
	 */
	public void exportToDocx(File outputFile) throws Exception {
		// Non-empty only after phase 3 assigned a report. The fallback text guarantees that once
		// phase 3 has run.
		if (_markdownReport == null || _markdownReport.isEmpty())
			throw new IllegalStateException("No report generated yet");
		ReportDocxExporter.exportFromMarkdown(_markdownReport, _charts, outputFile);
		Debug.log.out("ReportGenerator: Exported DOCX to " + outputFile.getAbsolutePath());
	}

	/**
	 * Get the raw markdown report text.
	 */
	public String getMarkdownReport() {
		return _markdownReport;
	}

	// ====================================================================
	// MAIN GENERATION (background thread)
	// ====================================================================

	private void generate(String configJson) {
		// The report-scoped response-time threshold is applied only while
		// generating; the original analysis settings are restored in the
		// finally block.
		LoadtestResult rtResult = null;
		LoadtestAnalysisSettings rtOriginalSettings = null;
		boolean rtOverrideApplied = false;
		try {
			// A null config is treated as "{}", so every option takes its default.
			JSONObject config = new JSONObject(configJson != null ? configJson : "{}");
			String authorName = config.optString("authorName", "");
			String organizationName = config.optString("organizationName", "");
			// Clamped to 100..60000 ms, with 3000 when the key is absent. For example, 50 becomes
			// 100 and 90000 becomes 60000.
			int rtThresholdMs = Math.max(100, Math.min(60000, config.optInt("responseTimeThresholdMs", 3000)));

			// Phase 1: Extract data (with the report-scoped RT threshold applied
			// on the live result)
			updateStatus("Collecting performance data...", 1);
			Debug.log.out("ReportGenerator: Phase 1 — Extracting data");
			EmbeddedDashboardContext ctx = EmbeddedDashboardContext.getInstance();
			LoadtestResult result = ctx.getLoadtestResult();
			if (result == null) {
				reportError("No load test result is currently open. Please open a test result first.");
				return;
			}

			// Snapshot the configured settings, then apply a copy carrying the
			// report-scoped threshold. The finally block restores the original.
			rtResult = result;
			// Take the snapshot before the override is set, so the finally block can put back
			// exactly what was configured.
			rtOriginalSettings = result.getConfiguredAnalysisSettings();
			// The override copies the effective settings and changes only the duration threshold.
			// The configured settings object is never modified.
			LoadtestAnalysisSettings rtOverride = new LoadtestAnalysisSettings(result.getAnalysisSettings());
			rtOverride.setDurationThreshold(rtThresholdMs);
			result.setAnalysisSettings(rtOverride);
			// Set only after the override is in place. An early return before this point leaves
			// the result's settings untouched, so there is nothing to restore.
			rtOverrideApplied = true;
			Debug.log.out("ReportGenerator: report-scoped RT threshold = " + rtThresholdMs + "ms");

			_dataJson = ReportDataExtractor.extract(result);
			if (_dataJson == null || _dataJson.isEmpty()) {
				reportError("Failed to extract data from the load test result.");
				return;
			}
			Debug.log.out("ReportGenerator: Data extracted (" + _dataJson.length() + " chars)");
			// Cancellation is checked only between phases. A running phase finishes first, and the
			// finally block still restores the settings.
			if (_cancelled) return;

			// Phase 2: Generate charts (XChart)
			updateStatus("Generating charts...", 2);
			Debug.log.out("ReportGenerator: Phase 2 — Generating charts");
			_charts = generateCharts(_dataJson);
			Debug.log.out("ReportGenerator: Generated " + (_charts != null ? _charts.size() : 0) + " charts");
			if (_cancelled) return;

			// Phase 3: AI narrative generation
			updateStatus("AI analyzing performance data...", 3);
			Debug.log.out("ReportGenerator: Phase 3 — AI narrative generation");
			_markdownReport = generateNarrative(_dataJson, authorName, organizationName);
			if (_markdownReport == null || _markdownReport.isEmpty()) {
				Debug.log.out("ReportGenerator: AI returned empty — generating data-only report");
				// Keeps the report non-empty after phase 3, so exportToDocx works even without an
				// AI provider.
				_markdownReport = "# Performance Analysis Report\n\nAI narrative generation was not available. Data was collected successfully. Please export to DOCX for the data tables and charts.";
			}
			// Strip thinking/planning preamble before the first heading
			_markdownReport = stripAiPreamble(_markdownReport);
			Debug.log.out("ReportGenerator: Narrative generated (" + _markdownReport.length() + " chars after stripping preamble)");
			// A cancel here skips the log file, the preview and persistence, even though a
			// narrative exists.
			if (_cancelled) return;

			// Write log file for diagnostics
			writeReportLog(_markdownReport);

			// Phase 4: Assemble final report
			updateStatus("Assembling report...", 4);
			Debug.log.out("ReportGenerator: Phase 4 — Assembly");
			String reportHtml = assembleHtmlPreview(_markdownReport, _charts);
			showReport(reportHtml);

			// Persist the AI report (markdown + charts) on the result.
			try {
				AiReportEnvelope envelope = AiReportEnvelope.ofMarkdownWithCharts(
					_markdownReport, _charts, reportHtml);
				byte[] bytes = AiReportEnvelope.encode(envelope);
				result.setAiReportBytes(bytes);
				Debug.log.out("ReportGenerator: persisted AI report ("
					+ (bytes != null ? bytes.length : 0)
					+ " bytes, markdown+charts) to " + result.getName());
			} catch (Exception persistErr) {
				Debug.log.out("ReportGenerator: WARNING — failed to persist AI report: "
					+ persistErr.getMessage());
			}
			Debug.log.out("ReportGenerator: Report generation complete");

		} catch (Exception e) {
			Debug.log.out("ReportGenerator: Failed — " + e.getMessage());
			e.printStackTrace();
			reportError("Report generation failed: " + e.getMessage());
		} finally {
			// Restore the original analysis settings so the report-scoped
			// threshold does not stay on the live result.
			if (rtOverrideApplied && rtResult != null) {
				// Runs on every exit after the override, including cancellation, error and the
				// early return for empty data.
				rtResult.setAnalysisSettings(rtOriginalSettings);
			}
		}
	}

	// ====================================================================
	// CHART GENERATION
	// ====================================================================

	/**
	 * Generate all charts as PNG byte arrays using XChart.
	 */
	private Map<String, byte[]> generateCharts(String dataJson) {
		try {
			Map<String, byte[]> charts = ReportChartFactory.generateAll(dataJson);
			Debug.log.out("ReportGenerator: Generated " + charts.size() + " charts via XChart");
			return charts;
		} catch (Exception e) {
			Debug.log.out("ReportGenerator: Chart generation failed: " + e.getMessage());
			// A chart failure does not stop the report. Placeholders with no chart stay as grey
			// boxes in the preview.
			return Collections.emptyMap();
		}
	}

	// ====================================================================
	// AI NARRATIVE GENERATION (Agentic Tool-Calling Loop)
	// ====================================================================

	/**
	 * Curated list of MCP tools relevant to report generation.
	 */
	private static final List<String> REPORT_TOOLS = Arrays.asList(
		"get_test_result_summary",
		"get_test_structure",
		"get_load_test_time_series",
		"get_load_test_metrics_by_user_level",
		"get_load_test_page_metrics",
		"get_load_test_slowest_transactions",
		"get_load_test_server_metrics",
		"get_estimated_capacity",
		"get_load_test_errors",
		"get_load_test_error_details",
		"get_load_test_http_transactions"
	);

	/**
	 * Agentic loop: AI drives the conversation by requesting tools, gets results,
	 * asks for more if needed, then writes the final report.
	 */
	private String generateNarrative(String dataJson, String authorName, String organizationName) {
		// Track the adapter we open so we can close it deterministically.
		ProviderAdapter adapter = null;
		try {
			if (!ProviderAdapterFactory.isConfigured()) {
				Debug.log.out("ReportGenerator: No AI provider configured — skipping narrative");
				return null;
			}

			// Create MCP tool registry for tool execution
			McpToolRegistry registry = McpToolFactory.createRegistry();

			// Build tool definitions for the curated MCP-tool list.
			JSONArray tools = buildToolDefinitions(registry);

			// Convert tool definitions to adapter tool schemas.
			List<ToolSchema> toolSchemas = AdapterBridge.toToolSchemaList(tools);

			String systemPrompt = ReportPromptTemplate.getAgenticSystemPrompt(authorName, organizationName);
			String userMessage = ReportPromptTemplate.getAgenticUserMessage();

			// Initialize conversation messages
			List<ConversationBlockModel.Message> messages = new ArrayList<>();
			List<ConversationBlockModel.Block> firstBlocks = new ArrayList<>();
			firstBlocks.add(new ConversationBlockModel.TextBlock(userMessage));
			messages.add(new ConversationBlockModel.Message(
				ConversationBlockModel.Role.USER, firstBlocks));

			Debug.log.out("ReportGenerator: Starting agentic loop with " + tools.length() + " tools");

			// Adapter + per-call request shaping. Larger max-tokens and a longer
			// request timeout for the report-generation loop.
			adapter = ProviderAdapterFactory.createProviderAdapterWithMaxTokens(REPORT_MAX_TOKENS);
			ModelProfile profile = ModelProfileRegistry.profileFor(
				ProviderAdapterFactory.getConfiguredProviderKind(), ProviderAdapterFactory.getConfiguredModelId(),
				Optional.empty());
			// Override requestTimeoutMs in extraParams for this caller.
			Map<String, Object> reportExtraParams = new HashMap<>(profile.extraParams());
			reportExtraParams.put("requestTimeoutMs", REPORT_REQUEST_TIMEOUT_MS);
			profile = profile.withExtraParams(reportExtraParams);

			// Cancellation token wraps the existing _cancelled flag.
			final CancellationToken cancellation = new CancellationToken() {
				// Polled by the adapter, so cancel() can also stop a request in flight, as far as
				// the adapter checks it.
				@Override public boolean isCanceled() { return _cancelled; }
			};
			final String conversationId = "report-gen-" + System.currentTimeMillis();
			Map<Integer, List<String>> reasoningByAssistantOrdinal = new HashMap<>();
			int assistantOrdinal = 0;

			int iteration = 0;
			AdapterResponse lastResponse = null;
			// Each pass sends one request. Only tool-use replies loop, so at most 25 requests are
			// made. If all 25 ask for tools, the method returns null and the caller falls back to
			// the data-only text.
			while (iteration < MAX_AGENTIC_ITERATIONS) {
				if (_cancelled) return null;

				updateStatus("AI analyzing data... (step " + (iteration + 1) + ")", 3);

				// Build the conversation state from the current block-model conversation.
				ConversationBlockModel.Conversation conv = new ConversationBlockModel.Conversation(messages);
				// The whole conversation is rebuilt and sent on every iteration, so the request
				// size grows with each tool round.
				ConversationState state =
					AdapterBridge.toConversationState(conv, conversationId, reasoningByAssistantOrdinal);
				lastResponse = adapter.send(state, toolSchemas, systemPrompt, profile, cancellation);

				// Check for tool calls in response
				if (lastResponse instanceof AdapterResponse.ToolUseResponse) {
					AdapterResponse.ToolUseResponse tur = (AdapterResponse.ToolUseResponse) lastResponse;

					// Cache reasoning payloads for replay.
					List<String> reasoning = lastResponse.rawReasoningPayloads();
					if (reasoning != null && !reasoning.isEmpty()) {
						reasoningByAssistantOrdinal.put(assistantOrdinal, reasoning);
					}

					// Append assistant message with text (if any) + tool_use blocks
					List<ConversationBlockModel.Block> assistantBlocks = new ArrayList<>();
					String accompanying = tur.accompanyingText().orElse("");
					if (!accompanying.isEmpty()) {
						assistantBlocks.add(new ConversationBlockModel.TextBlock(accompanying));
					}
					for (ToolCall toolCall : tur.toolCalls()) {
						JSONObject toolInput = toolInputAsJsonObject(toolCall);
						assistantBlocks.add(new ConversationBlockModel.ToolUseBlock(
							toolCall.id(), toolCall.name(), toolInput));
					}
					messages.add(new ConversationBlockModel.Message(
						ConversationBlockModel.Role.ASSISTANT, assistantBlocks));
					// Counts every assistant message, including those without reasoning. This
					// keeps the reasoning map keys aligned with assistant message positions when
					// the conversation state is rebuilt.
					assistantOrdinal++;

					// Execute each tool, append user message with tool_results
					List<ConversationBlockModel.Block> resultBlocks = new ArrayList<>();
					for (ToolCall toolCall : tur.toolCalls()) {
						Debug.log.out("ReportGenerator: AI called tool: " + toolCall.name());

						JSONObject toolInput = toolInputAsJsonObject(toolCall);

						// Execute the tool
						String toolResult;
						try {
							McpTool tool = registry.getTool(toolCall.name());
							if (tool != null) {
								JSONObject result = tool.execute(toolInput);
								toolResult = result.toString();
								// Truncate very large results to avoid hitting token limits
								if (toolResult.length() > 20000) {
									Debug.log.out("ReportGenerator: Truncating tool result from "
										+ toolResult.length() + " chars");
									JSONObject truncated = new JSONObject();
									truncated.put("truncated", true);
									truncated.put("originalLength", toolResult.length());
									truncated.put("data", toolResult.substring(0, 19500));
									toolResult = truncated.toString();
								}
							} else {
								// Unknown tools and failures are sent back to the model as tool
								// results. They do not end the loop.
								toolResult = "{\"error\": \"Unknown tool: " + toolCall.name() + "\"}";
							}
						} catch (Exception e) {
							toolResult = "{\"error\": \"Tool execution failed: " + e.getMessage() + "\"}";
							Debug.log.out("ReportGenerator: Tool " + toolCall.name()
								+ " failed: " + e.getMessage());
						}

						// Log to file (tool name, input, and result)
						_toolLog.append("\n========== TOOL: ").append(toolCall.name()).append(" ==========\n");
						if (toolInput.length() > 0)
							_toolLog.append("INPUT: ").append(toolInput.toString()).append("\n");
						_toolLog.append("RESULT (").append(toolResult.length()).append(" chars):\n");
						// The diagnostic log keeps at most 5000 chars per result, independent of
						// what the model received.
						_toolLog.append(toolResult.length() <= 5000 ? toolResult
							: toolResult.substring(0, 5000) + "\n...(truncated in log)");
						_toolLog.append("\n");

						// Each result carries the id of its ToolUseBlock, one per call and in call
						// order, so every tool use in the assistant message has a matching result.
						resultBlocks.add(new ConversationBlockModel.ToolResultBlock(
							toolCall.id(), toolResult));
					}

					// On a "gentle nudge" iteration, also add guidance text
					if (iteration == MAX_AGENTIC_ITERATIONS - 5) {
						resultBlocks.add(new ConversationBlockModel.TextBlock(
							"You have gathered extensive data. Please write the complete report now."));
					}
					messages.add(new ConversationBlockModel.Message(
						ConversationBlockModel.Role.USER, resultBlocks));

					iteration++;
					continue;
				}

				// AI returned a final text — this is the report
				if (lastResponse instanceof AdapterResponse.FinalTextResponse) {
					String reportText = ((AdapterResponse.FinalTextResponse) lastResponse).text();
					if (reportText != null && !reportText.isEmpty()) {
						Debug.log.out("ReportGenerator: Report generated (" + reportText.length() + " chars)");
						return reportText;
					}
					Debug.log.out("ReportGenerator: Empty response at iteration " + iteration);
					return null;
				}

				// Null / unknown response
				Debug.log.out("ReportGenerator: AI returned null/unknown response at iteration " + iteration);
				return null;
			}

			// Hit max iterations without a final report
			Debug.log.out("ReportGenerator: Max iterations (" + MAX_AGENTIC_ITERATIONS + ") reached");
			return null;

		} catch (Exception e) {
			Debug.log.out("ReportGenerator: AI narrative failed — " + e.getMessage());
			e.printStackTrace();
			return null;
		} finally {
			// Close the adapter if it holds resources.
			if (adapter instanceof AutoCloseable) {
				try {
					((AutoCloseable) adapter).close();
				} catch (Exception closeErr) {
					Debug.log.out("ReportGenerator: ProviderAdapter close() threw (" +
						closeErr.getMessage() + ") — ignoring");
				}
			}
		}
	}

	/**
	 * Convert {@link ToolCall#parametersCanonicalJson()} to a JSONObject for
	 * tool.execute(...) consumption.
	 */
	private static JSONObject toolInputAsJsonObject(ToolCall tc) {
		String canon = tc.parametersCanonicalJson();
		// Null, empty or malformed parameters all produce an empty object, so the tool runs with
		// no arguments.
		if (canon == null || canon.isEmpty()) {
			return new JSONObject();
		}
		try {
			return new JSONObject(canon);
		} catch (JSONException e) {
			// Return empty so malformed parameters don't crash the loop.
			return new JSONObject();
		}
	}

	/**
	 * Build tool definitions from the curated report tool list.
	 */
	private JSONArray buildToolDefinitions(McpToolRegistry registry) {
		JSONArray tools = new JSONArray();
		// Order follows REPORT_TOOLS. Tools absent from the registry, or whose definition fails,
		// are left out, so the model is offered only tools that can run.
		for (String toolName : REPORT_TOOLS) {
			McpTool tool = registry.getTool(toolName);
			if (tool != null) {
				try {
					JSONObject toolDef = new JSONObject();
					toolDef.put("name", tool.getName());
					toolDef.put("description", tool.getDescription());
					toolDef.put("input_schema", tool.getInputSchema());
					tools.put(toolDef);
				} catch (Exception e) {
					Debug.log.out("ReportGenerator: Failed to build definition for tool " + toolName);
				}
			} else {
				Debug.log.out("ReportGenerator: Report tool not found in registry: " + toolName);
			}
		}
		return tools;
	}

	// ====================================================================
	// ASSEMBLY
	// ====================================================================

	/**
	 * Assemble the HTML preview for the UI.
	 * Renders the AI markdown as HTML, embeds chart PNGs as data URIs.
	 */
	private String assembleHtmlPreview(String markdown, Map<String, byte[]> charts) {
		// Convert markdown to HTML
		String html = markdownToHtml(markdown);

		// Replace chart placeholders with embedded images
		if (charts != null) {
			for (Map.Entry<String, byte[]> entry : charts.entrySet()) {
				String chartId = entry.getKey();
				byte[] pngBytes = entry.getValue();
				String base64 = Base64.getEncoder().encodeToString(pngBytes);
				String imgTag = "<div class=\"report-chart\"><img src=\"data:image/png;base64,"
					+ base64 + "\" alt=\"" + chartId + "\" style=\"max-width:100%;height:auto;\"/></div>";
				// Replace the entire placeholder div, not just the text inside it
				html = html.replaceAll(
					"(?s)<div class=\"chart-placeholder\"[^>]*>\\s*\\[CHART:\\s*" + chartId + "[^\\]]*\\]\\s*</div>",
					Matcher.quoteReplacement(imgTag));
				// Fallback: raw [CHART: name] without div wrapper
				html = html.replaceAll(
					"\\[CHART:\\s*" + chartId + "[^\\]]*\\]",
					Matcher.quoteReplacement(imgTag));
			}
		}

		// Wrap in styled container
		StringBuilder styled = new StringBuilder();
		styled.append("<div class=\"report-generated\" style=\"font-family:'Calibri','Segoe UI',sans-serif;");
		styled.append("max-width:900px;margin:0 auto;padding:20px;color:#333;\">");
		styled.append(html);
		styled.append("</div>");

		return styled.toString();
	}

	/**
	 * Convert markdown to HTML for the browser preview.
	 * Uses a line-based state machine for table/list/heading handling;
	 * horizontal rules are skipped.
	 */
	static String markdownToHtml(String markdown) {
		if (markdown == null) return "";
		StringBuilder html = new StringBuilder();
		String[] lines = markdown.split("\n");
		boolean inTable = false;
		String listType = null; // "ol" or "ul"
		boolean inParagraph = false;
		boolean headerRow = true;

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			String trimmed = line.trim();

			// Empty line — close paragraph only; open tables and lists stay open.
			if (trimmed.isEmpty()) {
				if (inParagraph) { html.append("</p>\n"); inParagraph = false; }
				continue;
			}

			// Close an open list when this line is not a list item (ordered or unordered).
			boolean isOrderedListItem = trimmed.matches("^\\d+\\.\\s+.*");
			boolean isBulletListItem = trimmed.startsWith("- ") || trimmed.startsWith("* ");
			// Runs before the horizontal-rule check, so a "---" line also ends an open list.
			if (listType != null && !isOrderedListItem && !isBulletListItem) {
				html.append("</").append(listType).append(">\n");
				listType = null;
			}

			// Horizontal rule
			if (trimmed.matches("^-{3,}$") || trimmed.matches("^\\*{3,}$") || trimmed.matches("^_{3,}$")) {
				if (inParagraph) { html.append("</p>\n"); inParagraph = false; }
				continue; // Not rendered in the preview
			}

			// Table row
			if (trimmed.startsWith("|") && trimmed.endsWith("|")) {
				// Separator rows are skipped before headerRow flips, so the first real row after
				// the table opens becomes the header.
				if (trimmed.matches("\\|[\\s\\-:|]+\\|")) continue; // separator row
				if (!inTable) {
					if (inParagraph) { html.append("</p>\n"); inParagraph = false; }
					html.append("<table class=\"report-table\" style=\"width:100%;border-collapse:collapse;margin:16px 0;\">\n");
					inTable = true;
					headerRow = true;
				}
				String tag = headerRow ? "th" : "td";
				String style = headerRow
					? "style=\"background:#34495e;color:#fff;padding:8px 16px;text-align:center;font-size:13px;\""
					: "style=\"padding:8px 16px;text-align:center;border-bottom:1px solid #eee;\"";
				String[] cells = trimmed.substring(1, trimmed.length() - 1).split("\\|");
				html.append("<tr>");
				for (String cell : cells) {
					html.append("<").append(tag).append(" ").append(style).append(">")
						.append(inlineFormat(cell.trim()))
						.append("</").append(tag).append(">");
				}
				html.append("</tr>\n");
				headerRow = false;
				continue;
			}

			// Non-table line — close table
			if (inTable && !trimmed.startsWith("|")) { html.append("</table>\n"); inTable = false; }

			// Headings — close paragraph first
			if (trimmed.startsWith("### ")) {
				if (inParagraph) { html.append("</p>\n"); inParagraph = false; }
				html.append("<h3 style=\"font-size:16px;font-weight:bold;margin-top:24px;margin-bottom:8px;\">")
					.append(inlineFormat(trimmed.substring(4))).append("</h3>\n");
				continue;
			}
			if (trimmed.startsWith("## ")) {
				if (inParagraph) { html.append("</p>\n"); inParagraph = false; }
				html.append("<h2 style=\"font-size:18px;font-weight:bold;color:#333;margin-top:32px;margin-bottom:4px;\">")
					.append(inlineFormat(trimmed.substring(3))).append("</h2>\n");
				html.append("<hr style=\"border:none;border-bottom:2px solid #cc0000;margin-bottom:16px;\"/>\n");
				continue;
			}
			if (trimmed.startsWith("# ")) {
				if (inParagraph) { html.append("</p>\n"); inParagraph = false; }
				html.append("<h1 style=\"font-size:28px;font-weight:normal;color:#333;margin-bottom:8px;\">")
					.append(inlineFormat(trimmed.substring(2))).append("</h1>\n");
				continue;
			}

			// Ordered list (1. 2. 3. etc.) — close any open paragraph, open <ol> once
			if (trimmed.matches("^\\d+\\.\\s+.*")) {
				if (inParagraph) { html.append("</p>\n"); inParagraph = false; }
				// If we were in a <ul>, close it
				if ("ul".equals(listType)) { html.append("</ul>\n"); listType = null; }
				if (listType == null) {
					html.append("<ol style=\"margin:12px 0;padding-left:24px;\">\n");
					listType = "ol";
				}
				String content = trimmed.replaceFirst("^\\d+\\.\\s+", "");
				html.append("<li style=\"margin-bottom:8px;line-height:1.5;\">")
					.append(inlineFormat(content)).append("</li>\n");
				continue;
			}

			// Unordered list (- or *)
			if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
				if (inParagraph) { html.append("</p>\n"); inParagraph = false; }
				// If we were in an <ol>, close it
				if ("ol".equals(listType)) { html.append("</ol>\n"); listType = null; }
				if (listType == null) {
					html.append("<ul style=\"margin:12px 0;padding-left:24px;\">\n");
					listType = "ul";
				}
				String content = trimmed.substring(2);
				html.append("<li style=\"margin-bottom:4px;line-height:1.5;\">")
					.append(inlineFormat(content)).append("</li>\n");
				continue;
			}

			// Chart placeholder div — close any open paragraph first
			if (trimmed.startsWith("[CHART:")) {
				if (inParagraph) { html.append("</p>\n"); inParagraph = false; }
				html.append("<div class=\"chart-placeholder\" style=\"text-align:center;padding:40px;color:#999;background:#f8f8f8;border:1px dashed #ddd;margin:16px 0;\">")
					.append(trimmed.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</div>\n");
				continue;
			}

			// Regular paragraph
			if (!inParagraph) {
				html.append("<p style=\"margin:0 0 8px 0;line-height:1.5;\">");
				inParagraph = true;
			} else {
				// Consecutive text lines join with a space into one paragraph, for example "a\nb"
				// becomes "<p ...>a b</p>".
				html.append(" ");
			}
			html.append(inlineFormat(trimmed));
		}

		// Close any open elements
		if (inParagraph) html.append("</p>\n");
		if (inTable) html.append("</table>\n");
		if (listType != null) html.append("</").append(listType).append(">\n");

		return html.toString();
	}

	/**
	 * Apply inline formatting (bold, italic, code) and escape HTML.
	 */
	private static String inlineFormat(String text) {
		if (text == null) return "";
		// Escaping comes first so the tags added below are not escaped themselves.
		text = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// Bold must run before italic, or "**a**" would be taken as two italic spans. For example,
		// "**a** *b*" becomes "<strong>a</strong> <em>b</em>".
		text = text.replaceAll("\\*\\*(.+?)\\*\\*", "<strong>$1</strong>");
		text = text.replaceAll("\\*(.+?)\\*", "<em>$1</em>");
		text = text.replaceAll("`(.+?)`", "<code style=\"background:#f5f5f5;padding:1px 4px;border-radius:3px;font-size:0.9em;\">$1</code>");
		return text;
	}

	// ====================================================================
	// LOGGING
	// ====================================================================

	private void writeReportLog(String reportMarkdown) {
		try {
			String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
			File logDir = new File(System.getProperty("user.home"), "WebPerformance7/reports");
			logDir.mkdirs();
			File logFile = new File(logDir, "report_generation_" + timestamp + ".log");

			StringBuilder log = new StringBuilder();
			log.append("=== REPORT GENERATION LOG ===\n");
			log.append("Timestamp: ").append(timestamp).append("\n");
			log.append("Data JSON size: ").append(_dataJson != null ? _dataJson.length() : 0).append(" chars\n");
			log.append("Charts generated: ").append(_charts != null ? _charts.size() : 0).append("\n");
			log.append("AI report size: ").append(reportMarkdown != null ? reportMarkdown.length() : 0).append(" chars\n\n");

			log.append("=== TOOL CALLS AND RESULTS ===\n");
			log.append(_toolLog);

			log.append("\n\n=== AI GENERATED REPORT (MARKDOWN) ===\n");
			log.append(reportMarkdown != null ? reportMarkdown : "(empty)");

			FileWriter fw = new FileWriter(logFile);
			fw.write(log.toString());
			fw.close();
			Debug.log.out("ReportGenerator: Log written to " + logFile.getAbsolutePath());
		} catch (Exception e) {
			Debug.log.out("ReportGenerator: Failed to write log: " + e.getMessage());
		}
	}

	// ====================================================================
	// PREAMBLE STRIPPING
	// ====================================================================

	/**
	 * Strip AI thinking/planning preamble from the report. Everything before
	 * the first {@code #}, {@code ##} or {@code ###} heading (or a {@code ---}
	 * line followed by a non-empty line) is cut.
	 */
	static String stripAiPreamble(String markdown) {
		if (markdown == null || markdown.isEmpty()) return markdown;

		// split drops trailing empty strings, so a stripped result loses any trailing newlines.
		String[] lines = markdown.split("\n");
		int reportStartLine = -1;

		for (int i = 0; i < lines.length; i++) {
			String trimmed = lines[i].trim();
			// Look for the first heading — report content start
			if (trimmed.startsWith("# ") || trimmed.startsWith("## ")
					|| trimmed.startsWith("### ")) {
				reportStartLine = i;
				break;
			}
			// Also treat a lone --- followed by a non-empty line as the start
			if (trimmed.equals("---") && i + 1 < lines.length) {
				String next = lines[i + 1].trim();
				// Reduces to "next line is non-empty". For example, "Let me look...\n---\nSummary"
				// starts at the "---" line.
				if (next.startsWith("# ") || next.startsWith("## ") || !next.isEmpty()) {
					reportStartLine = i;
					break;
				}
			}
		}

		if (reportStartLine > 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = reportStartLine; i < lines.length; i++) {
				sb.append(lines[i]);
				if (i < lines.length - 1) sb.append("\n");
			}
			Debug.log.out("ReportGenerator: Stripped " + reportStartLine + " preamble lines");
			return sb.toString();
		}
		return markdown;
	}

	// ====================================================================
	// UI HELPERS — JavaScript callbacks
	// ====================================================================

	private void updateStatus(final String message, final int phase) {
		if (_browser.isDisposed()) return;
		Display display = _browser.getDisplay();
		// Widgets may only be touched on the display thread. Disposal is checked again because the
		// browser can be disposed between posting and running.
		display.asyncExec(new Runnable() {
			@Override public void run() {
				if (!_browser.isDisposed()) {
					String script = "if(window.report && window.report.setStatus) { window.report.setStatus('"
						+ escapeJs(message) + "', " + phase + ", " + TOTAL_PHASES + "); }";
					_browser.execute(script);
				}
			}
		});
	}

	private void showReport(String html) {
		if (_browser.isDisposed()) return;
		// Base64 has no quote, backslash or newline, so the HTML cannot break the single-quoted JS
		// string.
		String encoded = Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8));
		Display display = _browser.getDisplay();
		display.asyncExec(new Runnable() {
			@Override public void run() {
				if (!_browser.isDisposed()) {
					String script = "if(window.report && window.report.showReport) { window.report.showReport('"
						+ encoded + "'); }";
					_browser.execute(script);
				}
			}
		});
	}

	private void reportError(final String message) {
		if (_browser.isDisposed()) return;
		Display display = _browser.getDisplay();
		display.asyncExec(new Runnable() {
			@Override public void run() {
				if (!_browser.isDisposed()) {
					String script = "if(window.report && window.report.reportError) { window.report.reportError('"
						+ escapeJs(message) + "'); }";
					_browser.execute(script);
				}
			}
		});
	}

	private static String escapeJs(String text) {
		if (text == null) return "";
		// Backslashes are escaped first, so the backslashes added for quotes and newlines are not
		// doubled.
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
	}

}
