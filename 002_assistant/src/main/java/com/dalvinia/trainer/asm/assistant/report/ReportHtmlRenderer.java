/*
 * Builds the report page as one HTML string and the inner HTML for single sections. render writes
 * the document shell, inline CSS, the title, an optional data-only notice, a metrics table and a
 * fixed run of section containers, each holding a "Generating..." placeholder, with chart images
 * from the draft placed between them. renderSectionContent turns one section's snapshot into
 * markup for the element whose id is "content-" plus the section id that appendSectionDiv wrote.
 * Unpromoted AI observations get Promote and Remove buttons that call window.report functions in
 * the page. Titles, labels and block ids pass through escapeHtml, and ids placed in handler
 * strings pass through escapeJsString first.
 */
package com.dalvinia.trainer.asm.assistant.report;

import java.util.Base64;

/**
 * Renders a {@link ReportDraft} to HTML with embedded base64 PNG charts.
 * Sections show placeholders until their content is filled in.
 */
public class ReportHtmlRenderer {

	/**
	 * Render the full assembled report as a complete HTML document.
	 */
	public static String render(ReportDraft draft) {
		// All content comes from the draft: the metrics from its ReportData, and the optional
		// sections from its ReportConfiguration.
		StringBuilder html = new StringBuilder();
		ReportData data = draft.getReportData();
		ReportConfiguration reportConfig = draft.getReportConfig();

		html.append("<!DOCTYPE html>\n<html><head>\n");
		appendStyles(html);
		html.append("</head><body>\n");

		html.append("<div class=\"report-container\">\n");

		// A null test name falls back to a fixed title, and the same fallback is used by the
		// Markdown exporter.
		String testName = data.getTestName() != null
			? data.getTestName() : "Performance Analysis Report";
		html.append("<h1 class=\"report-title\">")
			.append(escapeHtml(testName)).append("</h1>\n");

		// The notice is written only when the draft reports a data-only report, placing it between
		// the title and the first section.
		if (draft.isDataOnlyReport()) {
			html.append("<div class=\"data-only-notice\">");
			html.append("<strong>Data-only report:</strong> ");
			html.append("AI narrative observations are not included because ");
			html.append("no AI provider was configured. ");
			html.append("Sections show deterministic findings only.");
			html.append("</div>\n");
		}

		// appendSectionDiv closes both of its divs, so the metrics table becomes a sibling placed
		// after the executive summary section, not inside its content area.
		appendSectionDiv(html, "exec_summary", "Executive Summary");
		appendMetricsTable(html, data);

		appendSectionDiv(html, "response_time", "Response Time Analysis");
		// Charts follow their section as siblings; a chart missing from the draft yields a "Chart
		// loading..." placeholder instead of an image.
		appendChartImage(html, draft, "timeline", "Full Test Timeline with Analysis Zones");
		appendChartImage(html, draft, "rt_by_userlevel", "Response Time by Load Level");

		// Section order and both configuration switches match ReportMarkdownExporter.toMarkdown,
		// so a section added or moved here appears in a different place in the two outputs unless
		// it is changed there too.
		if (reportConfig.isIncludeServerCorrelation()) {
			appendSectionDiv(html, "server_correlation", "Server Performance Correlation");
			appendChartImage(html, draft, "cpu_vs_rt", "CPU vs Response Time Divergence");
			appendChartImage(html, draft, "server_cpu", "Server CPU Timeline");
			appendChartImage(html, draft, "server_memory", "Server Memory Utilization");
			appendChartImage(html, draft, "bandwidth", "Network Bandwidth");
		}

		appendSectionDiv(html, "transaction_analysis", "Slowest Transaction Analysis");
		appendChartImage(html, draft, "slowest_txns", "Slowest HTTP Transactions");

		appendSectionDiv(html, "page_analysis", "Page Performance Analysis");
		appendChartImage(html, draft, "slowest_pages", "Slowest Pages");

		appendSectionDiv(html, "error_analysis", "Error Analysis");
		appendChartImage(html, draft, "error_dist", "Error Distribution");

		// Recommendations has no chart.
		appendSectionDiv(html, "recommendations", "Recommendations");

		if (reportConfig.isIncludeStressAppendix()) {
			appendSectionDiv(html, "stress_appendix", "Appendix A: Stress Test Observations");
		}

		// Closes report-container, body and html in that order, matching the three opening tags
		// above.
		html.append("</div>\n</body></html>");
		return html.toString();
	}

	/**
	 * Render a single section's content as inner HTML.
	 */
	public static String renderSectionContent(SectionContent.Snapshot snap) {
		StringBuilder html = new StringBuilder();

		// A pending section shows only the placeholder, the same text appendSectionDiv writes, and
		// any blocks already in the snapshot are ignored.
		if (snap.status == SectionContent.Status.PENDING) {
			html.append("<div class=\"section-pending\">Generating...</div>");
			return html.toString();
		}

		// While streaming, the blocks received so far are shown with a progress note after them,
		// so the note stays at the bottom as content grows.
		if (snap.status == SectionContent.Status.STREAMING) {
			for (ContentBlock block : snap.blocks) {
				if (!block.isRemoved()) {
					appendContentBlock(html, block);
				}
			}
			html.append("<div class=\"section-streaming\">")
				.append("Generating AI analysis...</div>");
			return html.toString();
		}

		// An error status replaces everything with the retry message; blocks in the snapshot are
		// not shown.
		if (snap.status == SectionContent.Status.ERROR) {
			html.append("<div class=\"section-error\">")
				.append("Section generation failed. ")
				.append("Click retry to regenerate.</div>");
			return html.toString();
		}

		// Any other status — render all non-removed blocks
		for (ContentBlock block : snap.blocks) {
			// Removed blocks stay in snap.blocks but are never rendered in either branch that
			// renders blocks.
			if (!block.isRemoved()) {
				appendContentBlock(html, block);
			}
		}
		return html.toString();
	}

	private static void appendContentBlock(StringBuilder html, ContentBlock block) {
		// Only AI observations that are not promoted get the badge and buttons; a promoted
		// observation renders exactly like a deterministic block.
		if (block.getTier() == ContentBlock.Tier.AI_OBSERVATION && !block.isPromoted()) {
			html.append("<div class=\"content-block ai-observation\" data-block-id=\"")
				.append(escapeHtml(block.getBlockId())).append("\">");
			html.append("<span class=\"ai-badge\">AI Observation</span>");
			html.append("<div class=\"block-actions\">");
			// The id is escaped for a JavaScript string first and then for the double-quoted
			// attribute; for example an id of a'b becomes a\'b, so the quote cannot end the string
			// literal.
			html.append("<button onclick=\"window.report.promoteInsight('")
				.append(escapeHtml(escapeJsString(block.getBlockId())))
				.append("')\">Promote</button>");
			html.append("<button onclick=\"window.report.removeInsight('")
				.append(escapeHtml(escapeJsString(block.getBlockId())))
				.append("')\">Remove</button>");
			html.append("</div>");
			// The block's HTML is appended verbatim, so its tags render as markup.
			html.append(block.getHtml());
			html.append("</div>\n");
		} else {
			html.append("<div class=\"content-block deterministic\" data-block-id=\"")
				.append(escapeHtml(block.getBlockId())).append("\">");
			html.append(block.getHtml());
			html.append("</div>\n");
		}
	}

	// --- Private helpers ---

	private static void appendSectionDiv(StringBuilder html, String sectionId,
			String heading) {
		// The section id is used as-is in two element ids, section-<id> and content-<id>;
		// renderSectionContent output is meant for the content-<id> element.
		html.append("<div class=\"report-section\" id=\"section-")
			.append(sectionId).append("\">\n");
		html.append("  <h2 class=\"section-heading\">")
			.append(escapeHtml(heading)).append("</h2>\n");
		html.append("  <hr class=\"section-rule\"/>\n");
		html.append("  <div class=\"section-content\" id=\"content-")
			.append(sectionId).append("\">\n");
		html.append("    <div class=\"section-pending\">Generating...</div>\n");
		html.append("  </div>\n");
		html.append("</div>\n\n");
	}

	private static void appendChartImage(StringBuilder html, ReportDraft draft,
			String chartId, String altText) {
		// A null result from getChart selects the placeholder branch.
		byte[] pngBytes = draft.getChart(chartId);
		if (pngBytes != null) {
			// The PNG is inlined as a data URI so the page needs no separate image files; base64
			// grows the size by about a third, so 3000 bytes become 4000 characters.
			String base64 = Base64.getEncoder().encodeToString(pngBytes);
			html.append("<div class=\"chart-container\" id=\"chart-")
				.append(chartId).append("\">\n");
			html.append("  <img src=\"data:image/png;base64,")
				.append(base64).append("\" ");
			html.append("alt=\"").append(escapeHtml(altText))
				.append("\" class=\"report-chart\"/>\n");
			html.append("</div>\n");
		} else {
			// The placeholder keeps the same chart-<id> element id as the image container but uses
			// class chart-placeholder instead of chart-container.
			html.append("<div class=\"chart-placeholder\" id=\"chart-")
				.append(chartId).append("\">\n");
			html.append("  <div class=\"chart-pending\">Chart loading...</div>\n");
			html.append("</div>\n");
		}
	}

	private static void appendMetricsTable(StringBuilder html, ReportData data) {
		html.append("<div class=\"metrics-table\">\n");
		html.append("<h3>Key Performance Metrics</h3>\n");
		html.append("<table class=\"data-table\"><thead><tr>");
		html.append("<th>Metric</th><th>Value</th>");
		html.append("</tr></thead><tbody>\n");

		appendTableRow(html, "Peak Concurrent Users",
			String.valueOf(data.getMaxUsers()));
		// %,d groups digits using the default locale, so 1234567 prints as "1,234,567" in an
		// English locale.
		appendTableRow(html, "Total Requests",
			String.format("%,d", data.getTotalRequests()));
		appendTableRow(html, "Total Errors",
			String.format("%,d", data.getTotalErrors()));
		// The error rate is a fraction scaled to percent; 0.0234 prints as "2.3%".
		appendTableRow(html, "Error Rate",
			String.format("%.1f%%", data.getErrorRate() * 100.0));

		AnalysisWindow window = data.getAnalysisWindow();
		// The capacity row appears only when an analysis window exists and shows its upper user
		// bound, e.g. "~50 users".
		if (window != null) {
			appendTableRow(html, "Effective Capacity",
				"~" + window.getMaxUsers() + " users");
		}

		if (data.hasServerMetrics()) {
			// Only the first server in the list is shown; %.0f rounds, so 87.6 prints as "88%".
			ReportData.ServerMetric server = data.getServerMetrics().get(0);
			appendTableRow(html, "Peak Server CPU",
				String.format("%.0f%%", server.peakCpuPercent));
		}

		html.append("</tbody></table>\n");
		html.append("</div>\n\n");
	}

	private static void appendTableRow(StringBuilder html, String label,
			String value) {
		// Both label and value are escaped, since formatted values are plain text.
		html.append("<tr><td>").append(escapeHtml(label)).append("</td>");
		html.append("<td>").append(escapeHtml(value)).append("</td></tr>\n");
	}

	private static void appendStyles(StringBuilder html) {
		// The style sheet is inlined so the document stands alone; its class names are the ones
		// emitted by the other methods here.
		html.append("<style>\n");
		html.append("body { font-family: 'Calibri', 'Segoe UI', sans-serif; ");
		html.append("color: #333; margin: 0; padding: 20px; background: #fff; }\n");
		html.append(".report-container { max-width: 900px; margin: 0 auto; }\n");
		html.append(".report-title { font-size: 28px; font-weight: normal; ");
		html.append("color: #333; margin-bottom: 8px; }\n");
		html.append(".section-heading { font-size: 18px; font-weight: bold; ");
		html.append("color: #333; margin-top: 32px; margin-bottom: 4px; }\n");
		html.append(".section-rule { border: none; border-bottom: 2px solid #cc0000; ");
		html.append("margin-bottom: 16px; }\n");
		html.append(".section-content { min-height: 40px; }\n");
		html.append(".section-pending { color: #999; font-style: italic; ");
		html.append("padding: 12px 0; }\n");
		html.append(".section-streaming { color: #0066cc; font-style: italic; ");
		html.append("padding: 8px 0; }\n");
		html.append(".section-error { color: #cc0000; font-style: italic; ");
		html.append("padding: 8px 0; }\n");
		html.append(".content-block { margin-bottom: 12px; }\n");
		html.append(".content-block.deterministic p { margin: 0 0 8px 0; ");
		html.append("line-height: 1.5; }\n");
		html.append(".content-block.ai-observation { background: #f8f4e8; ");
		html.append("border-left: 3px solid #e6a817; padding: 12px 16px; ");
		html.append("margin: 12px 0; border-radius: 4px; position: relative; }\n");
		html.append(".ai-badge { display: inline-block; background: #e6a817; ");
		html.append("color: #fff; font-size: 11px; font-weight: bold; ");
		html.append("padding: 2px 8px; border-radius: 3px; margin-bottom: 8px; }\n");
		html.append(".block-actions { position: absolute; top: 8px; right: 8px; }\n");
		html.append(".block-actions button { font-size: 11px; padding: 2px 8px; ");
		html.append("margin-left: 4px; cursor: pointer; border: 1px solid #ccc; ");
		html.append("border-radius: 3px; background: #fff; }\n");
		html.append(".block-actions button:hover { background: #f0f0f0; }\n");
		html.append(".report-chart { max-width: 100%; height: auto; ");
		html.append("display: block; margin: 16px auto; }\n");
		html.append(".chart-placeholder { text-align: center; padding: 40px; ");
		html.append("color: #999; background: #f8f8f8; border: 1px dashed #ddd; ");
		html.append("margin: 16px 0; }\n");
		html.append(".data-table { width: 100%; border-collapse: collapse; ");
		html.append("margin: 16px 0; }\n");
		html.append(".data-table th { background: #34495e; color: #fff; ");
		html.append("padding: 8px 16px; text-align: center; font-size: 13px; }\n");
		html.append(".data-table td { padding: 8px 16px; text-align: center; ");
		html.append("border-bottom: 1px solid #eee; }\n");
		html.append(".data-table tr:hover { background: #f5f5f5; }\n");
		html.append(".data-only-notice { background: #e8f4fd; ");
		html.append("border-left: 3px solid #2196f3; padding: 10px 16px; ");
		html.append("margin: 12px 0 20px 0; border-radius: 4px; ");
		html.append("color: #1565c0; font-size: 13px; }\n");
		html.append("</style>\n");
	}

	private static String escapeJsString(String text) {
		// A null id yields an empty string rather than "null".
		if (text == null) return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Each character is handled once, so a backslash added for escaping is never escaped
			// again.
			switch (c) {
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				default:
					if (c < 0x20 || c == '"' || c == '<' || c == '>'
							|| c == '&' || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

	private static String escapeHtml(String text) {
		// Ampersands are replaced first so the entities produced by the later replacements are not
		// escaped twice; single quotes are left unchanged.
		if (text == null) return "";
		return text.replace("&", "&amp;")
			.replace("<", "&lt;")
			.replace(">", "&gt;")
			.replace("\"", "&quot;");
	}
}
