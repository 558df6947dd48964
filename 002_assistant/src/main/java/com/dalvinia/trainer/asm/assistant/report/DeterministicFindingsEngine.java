/*
 * Turns report metrics into fixed-wording finding blocks for seven named sections of a draft.
 * analyze reads the report data and the analysis window stored on it, then runs one generator per
 * section. Each generator looks up its section by id and returns untouched if the draft lacks it;
 * otherwise it builds a fresh block list from metric values and fixed thresholds (a 5-second page
 * duration, 60% peak CPU), hands the list to the section and marks it COMPLETE. A null window
 * suppresses every block that depends on the detected user range. The engine holds no fields, so
 * all state lives in the draft it is given.
 */
package com.dalvinia.trainer.asm.assistant.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Converts captured data from {@link ReportData} into deterministic finding
 * {@link ContentBlock}s, organized by report section. All content is derived
 * mechanically from captured metric values — no AI inference.
 */
public class DeterministicFindingsEngine {

    /**
     * Analyze the report data and populate section content blocks in the draft.
     *
     * @param draft the ReportDraft to populate
     */
    public void analyze(ReportDraft draft) {
        // The window must already have been stored on the report data. It may be null, and every
        // generator tolerates that.
        ReportData data = draft.getReportData();
        AnalysisWindow window = data.getAnalysisWindow();

        // Each generator touches a different section id and reads only the data, so this order
        // does not change any section's content.
        generateExecSummaryFindings(draft, data, window);
        generateResponseTimeFindings(draft, data, window);
        generateServerCorrelationFindings(draft, data, window);
        generateTransactionFindings(draft, data, window);
        generatePageFindings(draft, data, window);
        generateErrorFindings(draft, data, window);
        generateRecommendations(draft, data, window);
    }

    private void generateExecSummaryFindings(ReportDraft draft, ReportData data,
                                              AnalysisWindow window) {
        SectionContent section = draft.getSection("exec_summary");
        if (section == null) return;

        List<ContentBlock> blocks = new ArrayList<ContentBlock>();

        // Capacity finding
        if (window != null) {
            // Example: with a window maximum of 150 and a test maximum of 300, the sentence reads
            // "up to approximately 150 concurrent users" and gains the overload clause. When the
            // test never went beyond the window, the first sentence stands alone.
            String capacityText = String.format(
                    "The system delivered acceptable performance up to approximately %d concurrent users.",
                    window.getMaxUsers())
                    + (data.getMaxUsers() > window.getMaxUsers()
                    ? " Beyond this level, response times increased sharply and error rates escalated."
                    : "");
            blocks.add(new ContentBlock("exec_capacity", ContentBlock.Tier.DETERMINISTIC,
                    "<p>" + capacityText + "</p>", capacityText,
                    Arrays.asList("response_time", "error_rate", "concurrent_users")));
        }

        // Error summary
        if (data.hasErrors()) {
            // The error rate is a fraction scaled to a percentage, so 0.0234 prints as "2.3%". %,d
            // adds grouping separators from the default locale, as in "12,345".
            String errorText = String.format(
                    "The test generated %,d errors across %,d requests (overall rate: %.1f%%).",
                    data.getTotalErrors(), data.getTotalRequests(),
                    data.getErrorRate() * 100.0);
            blocks.add(new ContentBlock("exec_errors", ContentBlock.Tier.DETERMINISTIC,
                    "<p>" + errorText + "</p>", errorText,
                    Arrays.asList("error_rate", "total_errors")));
        }

        // Methodological note about overload data exclusion
        if (window != null && data.getMaxUsers() > window.getMaxUsers()) {
            // This uses the same condition as the overload clause above, so the note appears
            // exactly when that clause does. The window maximum fills both placeholders, as in
            // "(150+ concurrent users)" and "up to ~150 users".
            String methodBody = String.format(
                    "Performance data collected during overload conditions "
                    + "(%d+ concurrent users) reflects a system in failure mode and "
                    + "should not be used to characterize normal system behavior. "
                    + "The analysis in this report draws conclusions from the normal "
                    + "operating window (up to ~%d users) where measurements are reliable.",
                    window.getMaxUsers(), window.getMaxUsers());
            // The HTML form bolds the label, while the plain-text form keeps the same words
            // without markup.
            blocks.add(new ContentBlock("exec_methodology", ContentBlock.Tier.DETERMINISTIC,
                    "<p><strong>Important methodological note:</strong> " + methodBody + "</p>",
                    "Important methodological note: " + methodBody,
                    Arrays.asList("analysis_window")));
        }

        // The list is handed over even when empty. With no window and no errors, the section ends
        // up COMPLETE with no blocks.
        section.updateBlocks(blocks);
        section.setStatus(SectionContent.Status.COMPLETE);
    }

    private void generateResponseTimeFindings(ReportDraft draft, ReportData data,
                                               AnalysisWindow window) {
        SectionContent section = draft.getSection("response_time");
        if (section == null) return;

        List<ContentBlock> blocks = new ArrayList<ContentBlock>();

        // Steady-state classification
        List<ReportData.UserLevelPoint> levels = data.getUserLevelMetrics();
        // With no user-level points, no steady-state block is produced and the section is still
        // marked complete.
        if (!levels.isEmpty()) {
            // The first user level is the baseline
            ReportData.UserLevelPoint baseline = levels.get(0);
            // Find the last user level at or below max clean users
            ReportData.UserLevelPoint atCapacity = null;
            if (window != null) {
                for (ReportData.UserLevelPoint level : levels) {
                    // The loop keeps the last matching entry in list order. With levels 10, 50,
                    // 100 and 200 and a window maximum of 150, it ends on 100.
                    if (level.users <= window.getMaxUsers()) {
                        atCapacity = level;
                    }
                }
            }

            // atCapacity stays null when there is no window or no level within it; in that case no
            // block is added.
            if (atCapacity != null && baseline != null) {
                // Only an average strictly below 5.0 counts as "within"; exactly 5.0 seconds
                // prints "above".
                String rtText = String.format(
                        "At %d concurrent users, average page duration was %.1f seconds "
                        + "(baseline at %d users: %.1f seconds). Response times remained "
                        + "%s the 5-second threshold during normal operation.",
                        atCapacity.users, atCapacity.avgDurationSec,
                        baseline.users, baseline.avgDurationSec,
                        atCapacity.avgDurationSec < 5.0 ? "within" : "above");
                blocks.add(new ContentBlock("rt_steady_state", ContentBlock.Tier.DETERMINISTIC,
                        "<p>" + rtText + "</p>", rtText,
                        Arrays.asList("response_time_p95", "concurrent_users")));
            }
        }

        section.updateBlocks(blocks);
        section.setStatus(SectionContent.Status.COMPLETE);
    }

    private void generateServerCorrelationFindings(ReportDraft draft, ReportData data,
                                                    AnalysisWindow window) {
        SectionContent section = draft.getSection("server_correlation");
        if (section == null) return;

        List<ContentBlock> blocks = new ArrayList<ContentBlock>();

        // Without server metrics a placeholder block is added. Its HTML carries a monitoring hint
        // that the plain text omits.
        if (!data.hasServerMetrics()) {
            blocks.add(new ContentBlock("server_no_data", ContentBlock.Tier.DETERMINISTIC,
                    "<p>Server metrics were not available for this test. "
                    + "Configure CloudWatch monitoring to enable server/frontend correlation "
                    + "analysis in future tests.</p>",
                    "Server metrics were not available for this test.",
                    Arrays.asList("cpu_utilization")));
        } else {
            // Only the first server metric is examined; any others are ignored by this section.
            ReportData.ServerMetric server = data.getServerMetrics().get(0);

            // CPU divergence finding
            if (server.peakCpuPercent < 60.0) {
                // Below 60% the finding says the limit is not CPU. %.0f rounds the value, so 42.7
                // prints as "43%". A value of exactly 60.0 falls to the CPU-bound branch.
                String cpuText = String.format(
                        "Server CPU never exceeded %.0f%% even during system failure, "
                        + "which rules out raw processing power as the constraint. "
                        + "The bottleneck is a concurrency limitation — most likely "
                        + "connection pool exhaustion, thread pool saturation, or "
                        + "database lock contention.",
                        server.peakCpuPercent);
                blocks.add(new ContentBlock("server_cpu_divergence",
                        ContentBlock.Tier.DETERMINISTIC,
                        "<p><strong>This proves the bottleneck is not CPU-bound.</strong> "
                        + cpuText + "</p>",
                        cpuText,
                        Arrays.asList("cpu_utilization", "response_time")));
            } else {
                String cpuText = String.format(
                        "Server CPU reached %.0f%%, indicating the system is approaching "
                        + "CPU saturation. The bottleneck appears to be CPU-bound — "
                        + "optimization should focus on reducing computational cost per request.",
                        server.peakCpuPercent);
                blocks.add(new ContentBlock("server_cpu_bound", ContentBlock.Tier.DETERMINISTIC,
                        "<p>" + cpuText + "</p>", cpuText,
                        Arrays.asList("cpu_utilization")));
            }
        }

        section.updateBlocks(blocks);
        section.setStatus(SectionContent.Status.COMPLETE);
    }

    private void generateTransactionFindings(ReportDraft draft, ReportData data,
                                              AnalysisWindow window) {
        SectionContent section = draft.getSection("transaction_analysis");
        if (section == null) return;

        List<ContentBlock> blocks = new ArrayList<ContentBlock>();
        List<ReportData.TransactionMetric> txns = data.getSlowestTransactions();

        if (!txns.isEmpty()) {
            // The first entry is the slowest transaction
            ReportData.TransactionMetric slowest = txns.get(0);

            // The ratio is load over baseline, so 0.200s rising to 1.500s gives 7.5x. A baseline
            // of zero or less yields 0, printed as "0.0x", instead of dividing by it.
            double degradation = (slowest.baselineDurationSec > 0)
                    ? slowest.loadDurationSec / slowest.baselineDurationSec : 0;
            // The earliest-and-steepest wording rests only on this entry being first in the list.
            String txnText = String.format(
                    "The %s endpoint showed the earliest and steepest degradation, "
                    + "increasing from %.3fs at baseline to %.3fs under load (%.1fx degradation).",
                    slowest.endpoint,
                    slowest.baselineDurationSec, slowest.loadDurationSec, degradation);
            blocks.add(new ContentBlock("txn_slowest", ContentBlock.Tier.DETERMINISTIC,
                    "<p><strong>Early warning signal — " + slowest.endpoint
                    + " endpoint:</strong> " + txnText + "</p>", txnText,
                    Arrays.asList("transaction_duration", "degradation_ratio")));
        }

        section.updateBlocks(blocks);
        section.setStatus(SectionContent.Status.COMPLETE);
    }

    private void generatePageFindings(ReportDraft draft, ReportData data,
                                       AnalysisWindow window) {
        SectionContent section = draft.getSection("page_analysis");
        if (section == null) return;

        List<ContentBlock> blocks = new ArrayList<ContentBlock>();
        List<ReportData.PageMetric> pages = data.getSlowestPages();

        // With no pages, no table block is added and the section is still marked complete with an
        // empty list.
        if (!pages.isEmpty()) {
            // Build an HTML table
            StringBuilder tableHtml = new StringBuilder();
            tableHtml.append("<table>");
            tableHtml.append("<tr><th>Page</th><th>Baseline</th><th>Under Load</th>"
                    + "<th>Degradation</th><th>Test Case</th></tr>");

            // Build plain text version
            StringBuilder tableText = new StringBuilder();
            tableText.append("Slowest Pages — Normal Operation:\n");

            for (ReportData.PageMetric page : pages) {
                // Unlike the transaction section, this uses the ratio already stored on each
                // PageMetric rather than computing one.
                tableHtml.append(String.format(
                        "<tr><td>%s</td><td>%.3fs</td><td>%.3fs</td><td>%.1fx</td><td>%s</td></tr>",
                        page.pageName, page.baselineDurationSec, page.loadDurationSec,
                        page.degradationRatio, page.testCaseName));
                // Each page adds one indented line, for example "  /login: 0.120s → 0.480s (4.0x)
                // [Browse]".
                tableText.append(String.format(
                        "  %s: %.3fs → %.3fs (%.1fx) [%s]\n",
                        page.pageName, page.baselineDurationSec, page.loadDurationSec,
                        page.degradationRatio, page.testCaseName));
            }
            tableHtml.append("</table>");

            blocks.add(new ContentBlock("page_table", ContentBlock.Tier.DETERMINISTIC,
                    tableHtml.toString(), tableText.toString(),
                    Arrays.asList("page_duration", "degradation_ratio")));
        }

        section.updateBlocks(blocks);
        section.setStatus(SectionContent.Status.COMPLETE);
    }

    private void generateErrorFindings(ReportDraft draft, ReportData data,
                                        AnalysisWindow window) {
        SectionContent section = draft.getSection("error_analysis");
        if (section == null) return;

        List<ContentBlock> blocks = new ArrayList<ContentBlock>();

        // Without errors a positive finding is recorded in place of a summary.
        if (!data.hasErrors()) {
            blocks.add(new ContentBlock("error_none", ContentBlock.Tier.DETERMINISTIC,
                    "<p><strong>No errors were recorded during this test.</strong> "
                    + "This is a positive finding indicating the application handled "
                    + "all requests successfully within the tested load range.</p>",
                    "No errors were recorded during this test.",
                    Arrays.asList("error_rate")));
        } else {
            // Summarize errors
            List<ReportData.ErrorCategory> errors = data.getErrorSummary();
            // If errors exist but no categories are listed, the section gets no block at all.
            if (!errors.isEmpty()) {
                // The first category is reported as the top error, together with its own count.
                String errorText = String.format(
                        "The test generated %,d errors across %,d requests "
                        + "(overall rate: %.1f%%). The top error was: %s (%,d occurrences).",
                        data.getTotalErrors(), data.getTotalRequests(),
                        data.getErrorRate() * 100.0,
                        errors.get(0).errorMessage, errors.get(0).count);
                // The error message is interpolated into the text, so only the HTML form is
                // escaped; the plain text keeps the raw characters.
                blocks.add(new ContentBlock("error_summary", ContentBlock.Tier.DETERMINISTIC,
                        "<p>" + escapeHtml(errorText) + "</p>", errorText,
                        Arrays.asList("error_rate", "error_categories")));
            }
        }

        section.updateBlocks(blocks);
        section.setStatus(SectionContent.Status.COMPLETE);
    }

    private void generateRecommendations(ReportDraft draft, ReportData data,
                                          AnalysisWindow window) {
        SectionContent section = draft.getSection("recommendations");
        if (section == null) return;

        List<ContentBlock> blocks = new ArrayList<ContentBlock>();
        // The counter increases only when a recommendation is added, so numbering stays
        // contiguous. For example, with server CPU at 80% plus slow transactions and a window, the
        // items are numbered "1. Optimize" and "2. Retest".
        int priority = 1;

        // Connection/thread pool audit (if CPU low)
        if (data.hasServerMetrics()) {
            ReportData.ServerMetric server = data.getServerMetrics().get(0);
            // This uses the same 60% threshold as the server-correlation section, so the pool
            // audit appears exactly when that section reports a non-CPU bottleneck.
            if (server.peakCpuPercent < 60.0) {
                String text = String.format(
                        "%d. Audit connection and thread pool configuration. "
                        + "The server has unused CPU capacity it cannot utilize. "
                        + "Review application server thread pool sizing, database "
                        + "connection pool limits, and HTTP client connection pool "
                        + "settings.", priority++);
                // indexOf('.') finds the period after the number, so "1. Audit ..." becomes
                // "<strong>1.</strong> Audit ...". The +2 skips the period and the following
                // space.
                blocks.add(new ContentBlock("rec_pools", ContentBlock.Tier.DETERMINISTIC,
                        "<p><strong>" + text.substring(0, text.indexOf('.') + 1)
                        + "</strong> " + text.substring(text.indexOf('.') + 2) + "</p>",
                        text, Arrays.asList("cpu_utilization", "response_time")));
            }
        }

        // Optimize the slowest transaction
        if (!data.getSlowestTransactions().isEmpty()) {
            ReportData.TransactionMetric slowest = data.getSlowestTransactions().get(0);
            String text = String.format(
                    "%d. Optimize the %s endpoint. This showed the earliest "
                    + "and steepest degradation under load.", priority++,
                    slowest.endpoint);
            blocks.add(new ContentBlock("rec_slowest_txn", ContentBlock.Tier.DETERMINISTIC,
                    "<p><strong>" + text.substring(0, text.indexOf('.') + 1)
                    + "</strong> " + text.substring(text.indexOf('.') + 2) + "</p>",
                    text, Arrays.asList("transaction_duration")));
        }

        // Memory monitoring (if not collected)
        if (!data.hasServerMetrics()) {
            // This is the opposite check to the pool audit's outer condition, so this item and the
            // pool audit never appear together.
            String text = String.format(
                    "%d. Enable server memory monitoring. Memory metrics are not "
                    + "currently being collected. Memory pressure cannot be ruled "
                    + "out as a contributing factor until this data is available.",
                    priority++);
            blocks.add(new ContentBlock("rec_monitoring", ContentBlock.Tier.DETERMINISTIC,
                    "<p><strong>" + text.substring(0, text.indexOf('.') + 1)
                    + "</strong> " + text.substring(text.indexOf('.') + 2) + "</p>",
                    text, Arrays.asList("memory_utilization")));
        }

        // Retest
        if (window != null) {
            // "%%" prints a literal percent sign. The window maximum is named as the baseline user
            // level for the retest.
            String text = String.format(
                    "%d. Retest after implementing the above items. Use the "
                    + "%d-user steady-state metrics from this report as the baseline. "
                    + "Target: 200+ concurrent users with sub-5-second response times "
                    + "and less than 1%% error rate.", priority++, window.getMaxUsers());
            blocks.add(new ContentBlock("rec_retest", ContentBlock.Tier.DETERMINISTIC,
                    "<p><strong>" + text.substring(0, text.indexOf('.') + 1)
                    + "</strong> " + text.substring(text.indexOf('.') + 2) + "</p>",
                    text, Arrays.asList("concurrent_users", "response_time")));
        }

        // Up to four recommendations can be present; an empty list still marks the section
        // complete.
        section.updateBlocks(blocks);
        section.setStatus(SectionContent.Status.COMPLETE);
    }

    /**
     * The ampersand is replaced first so that the entities made by the later replacements are not
     * escaped again. For example, "<a & b>" becomes "&lt;a &amp; b&gt;".
     */
    private static String escapeHtml(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
