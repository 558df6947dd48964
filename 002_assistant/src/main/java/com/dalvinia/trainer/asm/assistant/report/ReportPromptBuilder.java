/*
 * Assembles the text prompt for one section's AI call. buildSectionPrompt writes fixed
 * instructions, an optional analysis-window boundary, section data chosen by appendSectionData
 * from the section id, the findings that were not removed, and a closing task asking for one to
 * three observations, each with its supporting data and metric. Section ids are the same strings
 * the renderer and exporter use. An id with no branch in appendSectionData, such as
 * "stress_appendix", gets an empty data block after its header.
 */
package com.dalvinia.trainer.asm.assistant.report;

import java.util.List;

/**
 * Builds section-specific prompts for AI analysis during report generation.
 * Each prompt includes the deterministic findings for the section and the
 * relevant data, and instructs the AI to identify insights NOT already covered.
 *
 * AI prompts focus on the analysis window (clean data boundary).
 * Data beyond the analysis window is described as overload.
 */
public class ReportPromptBuilder {

	/**
	 * Build the full prompt for a section's AI call.
	 *
	 * @param sectionId The section being generated (e.g., "response_time")
	 * @param data The structured report data
	 * @param window The analysis window, or null if none
	 * @param existingFindings Deterministic findings already emitted for this section
	 * @return The assembled prompt string
	 */
	public static String buildSectionPrompt(String sectionId, ReportData data,
			AnalysisWindow window, List<ContentBlock> existingFindings) {
		StringBuilder prompt = new StringBuilder();

		// System instruction
		prompt.append("You are a performance analysis expert reviewing load test results. ");
		// Underscores become spaces, so "response_time" reads as "response time".
		prompt.append("Below is the data for the ").append(sectionId.replace('_', ' '));
		prompt.append(" section of a performance report, along with deterministic ");
		prompt.append("findings already identified.\n\n");

		prompt.append("Your task: Identify additional patterns, concerns, or ");
		prompt.append("insights NOT already covered by the deterministic ");
		prompt.append("findings. Be specific and reference the data. ");
		prompt.append("Do NOT repeat what the deterministic findings already say.\n\n");

		// Analysis window context
		if (window != null) {
			// With a window of 10 to 50 users this reads "Analysis Window: 10-50 concurrent users
			// ... Data beyond 50 users is overload".
			prompt.append("Analysis Window: ");
			prompt.append(window.getMinUsers()).append("-");
			prompt.append(window.getMaxUsers()).append(" concurrent users ");
			prompt.append("(clean data boundary). ");
			prompt.append("Data beyond ").append(window.getMaxUsers());
			prompt.append(" users is overload and should be treated separately.\n\n");
		}

		// Section-specific data
		prompt.append("=== SECTION DATA ===\n");
		appendSectionData(prompt, sectionId, data, window);

		// Existing deterministic findings
		if (existingFindings != null && !existingFindings.isEmpty()) {
			prompt.append("\n=== DETERMINISTIC FINDINGS (already identified) ===\n");
			for (ContentBlock finding : existingFindings) {
				if (!finding.isRemoved()) {
					// Findings are quoted by their plain text, one per line.
					prompt.append("- ").append(finding.getText()).append("\n");
				}
			}
		}

		// Task boundary
		prompt.append("\n=== YOUR TASK ===\n");
		prompt.append("Identify 1-3 additional observations not covered above. ");
		prompt.append("For each observation, state:\n");
		prompt.append("1. The observation (one concise sentence)\n");
		prompt.append("2. The supporting data point(s)\n");
		prompt.append("3. The metric(s) this observation is based on ");
		prompt.append("(e.g., 'response_time', 'cpu_utilization')\n");
		prompt.append("If there are no additional insights beyond the ");
		prompt.append("deterministic findings, say so.\n");

		return prompt.toString();
	}

	private static void appendSectionData(StringBuilder prompt, String sectionId,
			ReportData data, AnalysisWindow window) {
		// Literal-first comparisons; any id not matched adds nothing to the prompt.
		if ("exec_summary".equals(sectionId)) {
			appendExecSummaryData(prompt, data, window);
		} else if ("response_time".equals(sectionId)) {
			appendResponseTimeData(prompt, data, window);
		} else if ("server_correlation".equals(sectionId)) {
			appendServerCorrelationData(prompt, data);
		} else if ("transaction_analysis".equals(sectionId)) {
			appendTransactionData(prompt, data);
		} else if ("page_analysis".equals(sectionId)) {
			appendPageData(prompt, data);
		} else if ("error_analysis".equals(sectionId)) {
			appendErrorData(prompt, data);
		} else if ("recommendations".equals(sectionId)) {
			appendRecommendationsData(prompt, data, window);
		}
	}

	private static void appendExecSummaryData(StringBuilder prompt,
			ReportData data, AnalysisWindow window) {
		prompt.append("Test: ").append(data.getTestName()).append("\n");
		prompt.append("Max Users: ").append(data.getMaxUsers()).append("\n");
		prompt.append("Total Requests: ").append(data.getTotalRequests()).append("\n");
		prompt.append("Total Errors: ").append(data.getTotalErrors()).append("\n");
		// The fraction is scaled to percent; 0.025 prints as "2.5%".
		prompt.append("Error Rate: ").append(
			String.format("%.1f%%", data.getErrorRate() * 100.0)).append("\n");
		if (window != null) {
			prompt.append("Effective Capacity: ~")
				.append(window.getMaxUsers()).append(" users\n");
		}
	}

	private static void appendResponseTimeData(StringBuilder prompt,
			ReportData data, AnalysisWindow window) {
		prompt.append("User Level Metrics:\n");
		for (ReportData.UserLevelPoint level : data.getUserLevelMetrics()) {
			// For example 100 users, 1.234 s, error rate 0.02, 75.4% CPU gives "100 users:
			// avg=1.2s, errors=2.0%, cpu=75%".
			prompt.append(String.format(
				"  %d users: avg=%.1fs, errors=%.1f%%, cpu=%.0f%%, status=%s\n",
				level.users, level.avgDurationSec, level.errorRate * 100.0,
				level.avgCpuPercent, level.status));
		}
	}

	private static void appendServerCorrelationData(StringBuilder prompt,
			ReportData data) {
		// An explicit note is written instead of leaving the data block empty.
		if (!data.hasServerMetrics()) {
			prompt.append("No server metrics available.\n");
			return;
		}
		// Every server is listed here, while the metrics tables show only the first.
		for (ReportData.ServerMetric server : data.getServerMetrics()) {
			prompt.append(String.format(
				"Server: %s — avg CPU: %.0f%%, peak CPU: %.0f%%, " +
				"avg memory: %.0f%%, avg bandwidth: %.1f MB/s\n",
				server.serverName, server.avgCpuPercent, server.peakCpuPercent,
				server.avgMemoryPercent, server.avgBandwidthMBps));
		}
	}

	private static void appendTransactionData(StringBuilder prompt,
			ReportData data) {
		prompt.append("Top Slowest Transactions:\n");
		for (ReportData.TransactionMetric txn : data.getSlowestTransactions()) {
			// Degradation is load over baseline, e.g. 0.9 s / 0.2 s = 4.5x; a baseline of zero or
			// below gives 0.0 instead of dividing.
			double degradation = (txn.baselineDurationSec > 0.0)
				? txn.loadDurationSec / txn.baselineDurationSec : 0.0;
			prompt.append(String.format(
				"  %s: baseline=%.3fs, load=%.3fs (%.1fx), %d completions, %d bytes\n",
				txn.endpoint, txn.baselineDurationSec, txn.loadDurationSec,
				degradation, txn.completions, txn.totalBytes));
		}
	}

	private static void appendPageData(StringBuilder prompt,
			ReportData data) {
		prompt.append("Slowest Pages:\n");
		for (ReportData.PageMetric page : data.getSlowestPages()) {
			// The page's stored degradationRatio is used as given, not recomputed from the two
			// durations.
			prompt.append(String.format(
				"  %s [%s]: baseline=%.3fs, load=%.3fs (%.1fx degradation)\n",
				page.pageName, page.testCaseName,
				page.baselineDurationSec, page.loadDurationSec,
				page.degradationRatio));
		}
	}

	private static void appendErrorData(StringBuilder prompt,
			ReportData data) {
		prompt.append("Error Summary:\n");
		// The overall totals line comes before the per-message counts.
		prompt.append(String.format("  Total: %d errors / %d requests (%.1f%%)\n",
			data.getTotalErrors(), data.getTotalRequests(),
			data.getErrorRate() * 100.0));
		for (ReportData.ErrorCategory error : data.getErrorSummary()) {
			prompt.append(String.format("  %s: %d occurrences\n",
				error.errorMessage, error.count));
		}
	}

	private static void appendRecommendationsData(StringBuilder prompt,
			ReportData data, AnalysisWindow window) {
		// For recommendations, include a broad summary of the data
		appendExecSummaryData(prompt, data, window);
		// The check keeps the "No server metrics available" line out of this prompt.
		if (data.hasServerMetrics()) {
			appendServerCorrelationData(prompt, data);
		}
		if (!data.getSlowestTransactions().isEmpty()) {
			// The first entry of the slowest-transactions list is taken as the slowest endpoint,
			// so this depends on the list's order.
			prompt.append("Slowest endpoint: ");
			prompt.append(data.getSlowestTransactions().get(0).endpoint);
			prompt.append("\n");
		}
	}
}
