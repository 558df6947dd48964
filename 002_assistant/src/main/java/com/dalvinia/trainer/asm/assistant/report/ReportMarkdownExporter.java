/*
 * Writes the report to disk as a Markdown file plus a sibling "<base>_images" directory. export
 * first writes every chart in the draft to that directory as <chartId>.png, then builds the text
 * with toMarkdown and writes it as UTF-8, so the relative image links resolve from the .md file's
 * location. toMarkdown uses the same section order and configuration switches as the HTML
 * renderer, but it leaves out pending and failed sections and blank blocks instead of showing
 * placeholders. Block text goes into the output without escaping.
 */
package com.dalvinia.trainer.asm.assistant.report;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Exports a {@link ReportDraft} to Markdown format with a sibling
 * &lt;name&gt;_images directory containing externalized PNG chart files.
 */
public class ReportMarkdownExporter {

	/**
	 * Export the report to a .md file and an images directory.
	 *
	 * File structure:
	 *   MyReport.md
	 *   MyReport_images/
	 *       &lt;chartId&gt;.png
	 *       ...
	 */
	public static void export(ReportDraft draft, File destination)
			throws Exception {
		// Create images directory
		String baseName = destination.getName();
		// Only a ".md" suffix is stripped: "MyReport.md" gives "MyReport_images", while "r.txt"
		// gives "r.txt_images".
		if (baseName.endsWith(".md")) {
			baseName = baseName.substring(0, baseName.length() - 3);
		}
		File imagesDir = new File(destination.getParentFile(),
			baseName + "_images");
		if (!imagesDir.exists()) {
			// mkdirs also creates any missing parent directories.
			imagesDir.mkdirs();
		}
		// Links use only the directory's own name, so they stay relative to the .md file.
		String imagesDirName = imagesDir.getName();

		// Write all chart PNGs to the images directory
		for (Map.Entry<String, byte[]> chart : draft.getCharts().entrySet()) {
			File chartFile = new File(imagesDir,
				chart.getKey() + ".png");
			// An existing file with the same name is overwritten; the stream is closed in finally
			// even if the write throws.
			FileOutputStream fos = new FileOutputStream(chartFile);
			try {
				fos.write(chart.getValue());
			} finally {
				fos.close();
			}
		}

		// Build the markdown content
		String md = toMarkdown(draft, imagesDirName);

		// Write the .md file as UTF-8
		Writer writer = new OutputStreamWriter(
			new FileOutputStream(destination), StandardCharsets.UTF_8);
		try {
			writer.write(md);
		} finally {
			writer.close();
		}
	}

	/**
	 * Renders the report as Markdown: its sections in report order, the metrics
	 * table after the executive summary, and each chart it holds after its
	 * section, as an image in the images directory or, when that is null, as a
	 * {@code [CHART:id]} placeholder.
	 */
	static String toMarkdown(ReportDraft draft, String imagesDirName) {
		StringBuilder md = new StringBuilder();
		ReportData data = draft.getReportData();
		ReportConfiguration reportConfig = draft.getReportConfig();

		String testName = data.getTestName() != null
			? data.getTestName() : "Performance Analysis Report";
		// The title is written as a level-one heading; the same null fallback as the HTML renderer
		// applies.
		md.append("# ").append(testName).append("\n\n");

		appendSection(md, draft, "exec_summary", "Executive Summary",
			imagesDirName);
		// If the executive summary is skipped, the metrics table follows the title directly.
		appendMetricsTable(md, data);

		appendSection(md, draft, "response_time", "Response Time Analysis",
			imagesDirName);
		appendChartRef(md, draft, "timeline", "Full Test Timeline with Analysis Zones",
			imagesDirName);
		appendChartRef(md, draft, "rt_by_userlevel", "Response Time by Load Level",
			imagesDirName);

		if (reportConfig.isIncludeServerCorrelation()) {
			appendSection(md, draft, "server_correlation",
				"Server Performance Correlation", imagesDirName);
			appendChartRef(md, draft, "cpu_vs_rt", "CPU vs Response Time Divergence",
				imagesDirName);
			appendChartRef(md, draft, "server_cpu", "Server CPU Timeline",
				imagesDirName);
			appendChartRef(md, draft, "server_memory", "Server Memory Utilization",
				imagesDirName);
			appendChartRef(md, draft, "bandwidth", "Network Bandwidth",
				imagesDirName);
		}

		appendSection(md, draft, "transaction_analysis",
			"Slowest Transaction Analysis", imagesDirName);
		appendChartRef(md, draft, "slowest_txns", "Slowest HTTP Transactions",
			imagesDirName);

		appendSection(md, draft, "page_analysis", "Page Performance Analysis",
			imagesDirName);
		appendChartRef(md, draft, "slowest_pages", "Slowest Pages",
			imagesDirName);

		appendSection(md, draft, "error_analysis", "Error Analysis",
			imagesDirName);
		appendChartRef(md, draft, "error_dist", "Error Distribution",
			imagesDirName);

		appendSection(md, draft, "recommendations", "Recommendations",
			imagesDirName);

		if (reportConfig.isIncludeStressAppendix()) {
			appendSection(md, draft, "stress_appendix",
				"Appendix A: Stress Test Observations", imagesDirName);
		}

		return md.toString();
	}

	// --- Private helpers ---

	private static void appendSection(StringBuilder md, ReportDraft draft,
			String sectionId, String heading, String imagesDirName) {
		SectionContent section = draft.getSection(sectionId);
		// A section missing from the draft produces nothing, not even its heading.
		if (section == null) return;

		SectionContent.Snapshot snap = section.getSnapshot();
		// Pending and failed sections are omitted with their heading, while a streaming section is
		// written with the blocks it has so far.
		if (snap.status == SectionContent.Status.PENDING
				|| snap.status == SectionContent.Status.ERROR) {
			return; // skip pending and failed sections
		}

		md.append("## ").append(heading).append("\n\n");

		for (ContentBlock block : snap.blocks) {
			if (block.isRemoved()) continue;
			// The plain text of the block is used, not its HTML.
			String text = block.getText();
			// Null or whitespace-only text is skipped, so a section can end up as a bare heading.
			if (text == null || text.trim().isEmpty()) continue;

			if (block.getTier() == ContentBlock.Tier.AI_OBSERVATION
					&& !block.isPromoted()) {
				// The prefix marks only unpromoted observations; promoted ones read like
				// deterministic text.
				md.append("*AI Observation:* ");
			}
			// Use text (unescaped) for Markdown, which handles
			// its own formatting
			md.append(text).append("\n\n");
		}
	}

	private static void appendChartRef(StringBuilder md, ReportDraft draft,
			String chartId, String altText, String imagesDirName) {
		byte[] pngBytes = draft.getChart(chartId);
		// No chart means no line at all, unlike the HTML placeholder.
		if (pngBytes == null) return;
		if (imagesDirName == null) {
			// With no images directory a textual marker such as [CHART:timeline] is written
			// instead of a link.
			md.append("[CHART:").append(chartId).append("]\n\n");
			return;
		}

		// For example "![Slowest Pages](MyReport_images/slowest_pages.png)", matching the file
		// name export writes.
		md.append("![").append(altText).append("](")
			.append(imagesDirName).append("/").append(chartId).append(".png)\n\n");
	}

	private static void appendMetricsTable(StringBuilder md, ReportData data) {
		// The rows and formats match the HTML metrics table, including showing the peak CPU of
		// only the first server.
		md.append("### Key Performance Metrics\n\n");
		md.append("| Metric | Value |\n");
		md.append("|--------|-------|\n");
		md.append("| Peak Concurrent Users | ").append(data.getMaxUsers()).append(" |\n");
		md.append("| Total Requests | ").append(String.format("%,d", data.getTotalRequests())).append(" |\n");
		md.append("| Total Errors | ").append(String.format("%,d", data.getTotalErrors())).append(" |\n");
		md.append("| Error Rate | ").append(String.format("%.1f%%", data.getErrorRate() * 100.0)).append(" |\n");

		AnalysisWindow window = data.getAnalysisWindow();
		if (window != null) {
			md.append("| Effective Capacity | ~").append(window.getMaxUsers()).append(" users |\n");
		}
		if (data.hasServerMetrics()) {
			ReportData.ServerMetric server = data.getServerMetrics().get(0);
			md.append("| Peak Server CPU | ").append(String.format("%.0f%%", server.peakCpuPercent)).append(" |\n");
		}
		md.append("\n");
	}
}
