/*
 * Builds one JSON document from a load test result. It covers run totals, per-user-level
 * statistics, a detected analysis window, test cases, pages, baseline-versus-load transactions
 * with a worst page, server peaks, per-user-level CPU, memory and bandwidth, errors, a downsampled
 * timeline and the load profile. extract(LoadtestResult) calls the section methods in a fixed
 * order, and each writes one key into a shared root JSONObject. Order matters: extractUserLevels
 * returns the list that extractAnalysisWindow consumes, and extractPagesByUserLevel reads the
 * "pages" array that extractPages wrote. Most sections catch their own exceptions and emit an
 * empty array or object, but any exception that reaches extract makes the whole report null.
 */
package com.dalvinia.trainer.asm.assistant.report;

import com.aldelix.trainer.model.LoadProfile;
import com.aldelix.trainer.model.LoadProfileEntry;
import com.aldelix.trainer.model.testplan.IHumanReadableTestPlanStep;
import com.webperformance.metrics.analysis.PageMetricsService;
import com.dalvinia.datamodel.metrics.IMetricSet;
import com.dalvinia.datamodel.metrics.ISample;
import com.dalvinia.datamodel.metrics.MetricDefinition;
import com.dalvinia.datamodel.metrics.MetricSetDefinition;
import com.dalvinia.datamodel.metrics.PredefinedMetricDefinition;
import com.dalvinia.datamodel.metrics.loadtest.EmbeddedDashboardContext;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.datamodel.metrics.loadtest.analysis.LoadtestAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.PageStepAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ProfileEntryAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.ServerAnalysisFacade;
import com.dalvinia.datamodel.metrics.loadtest.analysis.usercapacity.UserLevel;
import com.dalvinia.datamodel.metrics.merging.UserLevelMergedMetricSetFactory;
import com.dalvinia.report.failures.ErrorModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extracts load test report data as JSON from a LoadtestResult, or from the
 * result held by the EmbeddedDashboardContext.
 */
public class ReportDataExtractor {

    /**
     * Upper bound used by extractTimeSeries to derive a sampling step, so the timeline may come
     * out shorter than this. For example, 120 samples give a step of ceil(120 / 50) = 3, which
     * emits indices 0, 3, …, 117, or 40 points.
     */
    private static final int MAX_TIME_SERIES_POINTS = 50;
    /**
     * Caps how many distinct page names are taken from the head of the "pages" array to filter the
     * per-user-level page breakdown.
     */
    private static final int MAX_PAGES_BY_USER_LEVEL = 10;

    /**
     * Entry point that uses the shared dashboard context. It returns null when no result is loaded
     * and otherwise delegates to the overload below.
     */
    public static String extract() {
        EmbeddedDashboardContext context = EmbeddedDashboardContext.getInstance();
        if (!context.hasLoadtestResult()) {
            return null;
        }
        return extract(context.getLoadtestResult());
    }

    /**
     * Returns the JSON text, or null for a null result or when an exception escapes any section
     * method. Section methods that catch internally only leave their own key empty.
     */
    public static String extract(LoadtestResult result) {
        if (result == null)
            return null;

        try {
            JSONObject root = new JSONObject();

            // A single facade instance is shared by every analysis-driven section, so they all
            // read the same result.
            LoadtestAnalysisFacade analysis = new LoadtestAnalysisFacade(result);

            extractSettings(root, result);                // Read settings from test result

            extractSummary(root, result, analysis);
            // The returned list holds unrounded values in the same order as the "userLevels"
            // array, and it feeds window detection on the next line, so this call must come first.
            List<UserLevelData> userLevelData = extractUserLevels(root, result, analysis);
            extractAnalysisWindow(root, userLevelData, result);
            extractTestCases(root, analysis);
            extractPages(root, analysis);
            // Must run after extractPages, because its page filter is built from the "pages" array
            // already in root.
            extractPagesByUserLevel(root, result, analysis);
            extractTransactions(root, analysis);
            extractServers(root, analysis);
            extractCpuByUserLevel(root, analysis);                // per-user-level CPU data
            extractMemoryByUserLevel(root, analysis);               // per-user-level memory %
            extractBandwidthByUserLevel(root, analysis);            // per-user-level network bandwidth
            extractErrors(root, analysis);
            extractTimeSeries(root, result);
            extractLoadProfile(root, result);

            return root.toString();
        } catch (Exception e) {
            return null;
        }
    }

    // =========================================================================
    // Summary
    // =========================================================================

    private static void extractSummary(JSONObject root, LoadtestResult result,
                                         LoadtestAnalysisFacade analysis) throws Exception {
        JSONObject summary = new JSONObject();

        summary.put("testName", result.getName());

        // Max Users, Total Hits, Total Failures from LoadtestAnalysisFacade
        int maxUsers = 0;
        long totalHits = 0;
        long totalFailures = 0;

        // All three reads share one try block, so a failure keeps whatever was read before it. For
        // example, if getErrors throws, maxUsers and totalHits keep their values and totalFailures
        // stays 0.
        try {
            maxUsers = analysis.getMaxUsersValue();
            // Total hits come back as text. parseNumeric strips thousands separators, so "12,345"
            // becomes 12345, and an unparsable value becomes 0.
            totalHits = parseNumeric(analysis.getTotalHits(), 0L);
            List<ErrorModel> errors = analysis.getErrors();
            // Failures are the sum of every error's count, which is the same list extractErrors
            // later writes out.
            for (ErrorModel err : errors) {
                totalFailures += err.getCount();
            }
        } catch (Exception e) {
        }

        summary.put("maxUsers", maxUsers);
        summary.put("totalHits", totalHits);
        summary.put("totalFailures", totalFailures);
        // Fraction of hits that failed, guarded so zero hits gives 0.0 instead of a division by
        // zero. For example, 37 failures in 12345 hits gives 0.0029972, which roundTo4 turns into
        // 0.003.
        double errorRate = totalHits > 0 ? (double) totalFailures / totalHits : 0.0;
        summary.put("errorRate", roundTo4(errorRate));

        // Test duration from LoadtestResult
        long duration = result.getDuration();
        long startTime = result.getStartTime();
        long stopTime = result.getStopTime();
        summary.put("durationMs", duration);
        summary.put("startTime", startTime);
        summary.put("stopTime", stopTime);

        root.put("summary", summary);
    }

    // =========================================================================
    // User Levels
    // =========================================================================

    private static List<UserLevelData> extractUserLevels(JSONObject root, LoadtestResult result,
                                                          LoadtestAnalysisFacade analysis) throws Exception {
        // The list and the JSON array are filled together, one entry per merged sample that
        // carries a usable user level.
        List<UserLevelData> dataList = new ArrayList<>();
        JSONArray arr = new JSONArray();

        try {
            List<UserLevel> userLevels = analysis.getAnalysisUserLevels();
            // An empty array is still written so the "userLevels" key is always present, and the
            // empty list makes extractAnalysisWindow skip its work.
            if (userLevels == null || userLevels.isEmpty()) {
                root.put("userLevels", arr);
                return dataList;
            }

            // To get per-level stats, merge the summary metric set with the analysis user levels.
            MetricSetDefinition summaryDef = result.getDefinition().getTestSummaryDefinition();
            IMetricSet summarySet = result.getMetricSetMap().getSet(summaryDef.getSetId());

            // The definition built from the summary definition serves both to create the merged
            // set and to look up metric indices below, so the indices match the merged samples'
            // layout.
            MetricSetDefinition ulDef = new MetricSetDefinition(0, summaryDef);
            UserLevelMergedMetricSetFactory factory = new UserLevelMergedMetricSetFactory(userLevels);
            IMetricSet ulSet = factory.createMergedMetricSet(ulDef, summarySet, result);

            // Fall back to AVG_DUR when AVG_PAGE_DUR is absent
            int avgDurIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR);
            if (avgDurIdx < 0) {
                avgDurIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
            }
            int successesIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.SUCCESSES);
            int failuresIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.FAILURES);
            int failureRateIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.PAGE_FAILURE_RATE);
            int userLevelIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);

            for (ISample sample : ulSet.getSampleList()) {
                UserLevelData d = new UserLevelData();

                // The level can arrive either as a UserLevel object or as a plain Number. Any
                // other value, including null, skips the sample, so it appears in neither the list
                // nor the array.
                Object ulObj = sample.getMetric(userLevelIdx);
                if (ulObj instanceof UserLevel) {
                    d.users = ((UserLevel) ulObj).getValue().intValue();
                } else if (ulObj instanceof Number) {
                    d.users = ((Number) ulObj).intValue();
                } else {
                    continue;
                }

                if (avgDurIdx >= 0) {
                    d.avgDurationMs = getMetricLong(sample, avgDurIdx);
                }
                if (successesIdx >= 0) {
                    d.successes = getMetricLong(sample, successesIdx);
                }
                if (failuresIdx >= 0) {
                    d.failures = getMetricLong(sample, failuresIdx);
                }
                if (failureRateIdx >= 0) {
                    d.failureRate = getMetricDouble(sample, failureRateIdx);
                }

                // Added before the JSON object is built so the list and the array stay aligned
                // entry for entry.
                dataList.add(d);

                JSONObject obj = new JSONObject();
                obj.put("users", d.users);
                obj.put("avgDurationMs", d.avgDurationMs);
                // Only the JSON copy is rounded. The list keeps the raw failure rate, which the
                // PASSED/FAILED test in extractAnalysisWindow uses.
                obj.put("failureRate", roundTo4(d.failureRate));
                obj.put("successes", d.successes);
                obj.put("failures", d.failures);
                arr.put(obj);
            }
        } catch (Exception e) {
            // Ignore — no user level data available
        }

        root.put("userLevels", arr);
        return dataList;
    }

    // =========================================================================
    // Analysis Window
    // =========================================================================

    private static void extractAnalysisWindow(JSONObject root, List<UserLevelData> userLevelData,
                                               LoadtestResult result) throws Exception {
        // With no user-level data no "analysisWindow" key is written at all, unlike other
        // sections, which write an empty value.
        if (userLevelData.isEmpty())
            return;

        // Build a ReportData from the user level data for AnalysisWindowDetector
        ReportData reportData = new ReportData();
        // Unlike the other sections this method has no catch, so an exception from here or from
        // the detector reaches extract and the whole report becomes null.
        reportData.setTestDurationMs(result.getDuration());

        List<ReportData.UserLevelPoint> points = new ArrayList<>();
        for (UserLevelData d : userLevelData) {
            // Each level becomes a point: the duration goes from milliseconds to seconds (1500 ms
            // becomes 1.5), the failure rate stays a fraction, and the fourth value is fixed at
            // 0.0. The status is PASSED only when the rate is below 0.05, so 0.049 passes and 0.05
            // fails.
            points.add(new ReportData.UserLevelPoint(
                    d.users,
                    d.avgDurationMs / 1000.0,          // ms → seconds for AnalysisWindowDetector
                    d.failureRate,
                    0.0,
                    d.failureRate < 0.05 ? "PASSED" : "FAILED"));
        }
        reportData.setUserLevelMetrics(points);

        // When the detector returns null the key is omitted.
        AnalysisWindow window = AnalysisWindowDetector.detect(reportData);

        if (window != null) {
            JSONObject aw = new JSONObject();
            aw.put("minUsers", window.getMinUsers());
            aw.put("maxUsers", window.getMaxUsers());
            aw.put("startTimeMs", window.getStartTimeMs());
            aw.put("endTimeMs", window.getEndTimeMs());
            root.put("analysisWindow", aw);
        }
    }

    // =========================================================================
    // Test Cases
    // =========================================================================

    private static void extractTestCases(JSONObject root, LoadtestAnalysisFacade analysis) throws Exception {
        // Writes one object per profile entry. The page count is the size of the entry's page
        // list, or 0 when that list is null. If an entry throws, the objects added before it are
        // kept.
        JSONArray arr = new JSONArray();

        try {
            List<ProfileEntryAnalysisFacade> entries = analysis.getProfileEntries();
            for (ProfileEntryAnalysisFacade entry : entries) {
                JSONObject tc = new JSONObject();
                tc.put("name", entry.getName());
                List<PageStepAnalysisFacade> pages = entry.getPages();
                tc.put("pages", pages != null ? pages.size() : 0);
                tc.put("transactions", entry.getTotalRepeatsValue());
                arr.put(tc);
            }
        } catch (Exception e) {
        }

        root.put("testCases", arr);
    }

    // =========================================================================
    // Pages
    // =========================================================================

    private static void extractPages(JSONObject root, LoadtestAnalysisFacade analysis) throws Exception {
        // Flattens the pages of all profile entries into one array, in entry order and then page
        // order, and tags each page with its test case name.
        JSONArray arr = new JSONArray();

        try {
            List<ProfileEntryAnalysisFacade> entries = analysis.getProfileEntries();
            for (ProfileEntryAnalysisFacade entry : entries) {
                String testCaseName = entry.getName();
                List<PageStepAnalysisFacade> pages = entry.getPages();

                for (PageStepAnalysisFacade page : pages) {
                    long completions = page.getCompletionsValue();
                    long failures = page.getFailuresValue();

                    // Skip pages that exist in the test plan but never ran
                    if (completions <= 0 && failures <= 0)
                        continue;

                    JSONObject p = new JSONObject();
                    p.put("pageName", page.getName());
                    p.put("testCase", testCaseName);
                    p.put("avgDurationMs", page.getAverageDurationValue());
                    p.put("completions", completions);
                    p.put("failures", failures);
                    // The failure rate is rounded to four decimals, so 0.123456 becomes 0.1235.
                    p.put("failureRate", roundTo4(page.getFailureRateValue()));
                    arr.put(p);
                }
            }
        } catch (Exception e) {
        }

        root.put("pages", arr);
    }

    // =========================================================================
    // Pages By User Level
    // =========================================================================

    private static void extractPagesByUserLevel(JSONObject root, LoadtestResult result,
                                                 LoadtestAnalysisFacade analysis) throws Exception {
        // Emits one row for each pair of a selected page and a user level that has a positive
        // average duration.
        JSONArray arr = new JSONArray();

        try {
            List<UserLevel> userLevels = analysis.getAnalysisUserLevels();
            if (userLevels == null || userLevels.isEmpty()) {
                root.put("pagesByUserLevel", arr);
                return;
            }

            // Build lookup of top pages from already-extracted "pages" JSONArray
            Set<String> topPages = new LinkedHashSet<>();
            JSONArray pagesArr = root.optJSONArray("pages");
            if (pagesArr != null) {
                // Takes the first ten distinct names in "pages" array order, which is extraction
                // order and not a ranking. A missing pageName becomes the empty string.
                for (int i = 0; i < pagesArr.length() && topPages.size() < MAX_PAGES_BY_USER_LEVEL; i++) {
                    topPages.add(pagesArr.getJSONObject(i).optString("pageName", ""));
                }
            }

            List<ProfileEntryAnalysisFacade> entries = analysis.getProfileEntries();
            for (ProfileEntryAnalysisFacade entry : entries) {
                String testCaseName = entry.getName();
                List<PageStepAnalysisFacade> pages = entry.getPages();

                for (PageStepAnalysisFacade page : pages) {
                    // Only include pages that made it into top pages
                    if (!topPages.isEmpty() && !topPages.contains(page.getName()))
                        continue;

                    IMetricSet ulSet = page.getUserLevelMetricSet();
                    MetricSetDefinition ulDef = page.getUserLevelMetricSetDefinition();
                    // Pages without a per-level metric set or definition contribute nothing.
                    if (ulSet == null || ulDef == null)
                        continue;

                    // Fall back to AVG_DUR when AVG_PAGE_DUR is absent
                    int avgDurIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR);
                    if (avgDurIdx < 0) {
                        avgDurIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
                    }
                    int userLevelIdx = ulDef.findDefinitionIndex(PredefinedMetricDefinition.USER_LEVEL);

                    // Both the duration and the level index are required, because a row cannot be
                    // formed without either of them.
                    if (avgDurIdx < 0 || userLevelIdx < 0)
                        continue;

                    for (ISample sample : ulSet.getSampleList()) {
                        Object ulObj = sample.getMetric(userLevelIdx);
                        int users;
                        if (ulObj instanceof UserLevel) {
                            users = ((UserLevel) ulObj).getValue().intValue();
                        } else if (ulObj instanceof Number) {
                            users = ((Number) ulObj).intValue();
                        } else {
                            continue;
                        }

                        long avgDur = getMetricLong(sample, avgDurIdx);
                        // Levels with a non-positive average duration are omitted, so a page can
                        // yield fewer rows than it has levels.
                        if (avgDur <= 0)
                            continue;

                        JSONObject obj = new JSONObject();
                        obj.put("pageName", page.getName());
                        obj.put("testCase", testCaseName);
                        obj.put("userLevel", users);
                        obj.put("avgDurationMs", avgDur);
                        arr.put(obj);
                    }
                }
            }
        } catch (Exception e) {
            // Ignore — per-user-level page metrics unavailable
        }

        root.put("pagesByUserLevel", arr);
    }

    // =========================================================================
    // Named Transactions (baseline vs load comparison)
    // =========================================================================

    private static void extractTransactions(JSONObject root, LoadtestAnalysisFacade analysis) throws Exception {
        // Emits one baseline-versus-load row per page, then records the page that degraded most as
        // "worstPage".
        JSONArray arr = new JSONArray();

        try {
            LoadtestResult result = analysis.getResult();
            PageMetricsService service = new PageMetricsService();
            // The analysis runs over the full test duration, and the pages list of its result
            // drives the loop and the worst-page choice.
            PageMetricsService.PageMetricsResult metrics = service.analyze(
                    analysis, result.getDuration(), "avgDuration", null, Integer.MAX_VALUE);

            // The window supplies the baseline and capacity user levels that computePageStats
            // passes on to the degradation statistics.
            AnalysisWindowResolver.AnalysisWindow window = AnalysisWindowResolver.compute(analysis, result);

            // Computed once so that emitWorstPage judges degradation from the same stats used for
            // the rows here.
            List<PageDegradationStatistics.PageStat> stats = computePageStats(metrics, window);

            List<PageMetricsService.PageMetricData> pages =
                    metrics.pages != null ? metrics.pages : new ArrayList<>();

            for (int i = 0; i < pages.size(); i++) {
                PageMetricsService.PageMetricData data = pages.get(i);
                // Stats are matched to pages by position. A page with no stat at its index falls
                // back to its overall average below.
                PageDegradationStatistics.PageStat stat =
                        i < stats.size() ? stats.get(i) : null;

                // Either duration falls back to the page's overall average when the stat or the
                // field is missing. For example, with no stat and an average of 420.0, both the
                // baseline and the load duration are 420.
                double baselineMs = stat != null && stat.baselineDurationMs != null
                        ? stat.baselineDurationMs
                        : data.avgDurationMs;
                double loadMs = stat != null && stat.capacityDurationMs != null
                        ? stat.capacityDurationMs
                        : data.avgDurationMs;

                // Skip pages that exist in the test plan but never ran
                if (data.completions <= 0 && loadMs <= 0)
                    continue;

                JSONObject txn = new JSONObject();
                txn.put("endpoint", data.pageName);
                // Math.round turns the double milliseconds into whole-number longs.
                txn.put("baselineDurationMs", Math.round(baselineMs));
                txn.put("loadDurationMs", Math.round(loadMs));
                txn.put("completions", data.completions);
                arr.put(txn);
            }

            // Worst page by degradation vs baseline
            emitWorstPage(root, pages, stats);
        } catch (Exception e) {
            // Leave the array empty if metrics calculation fails.
        }

        root.put("transactions", arr);
    }

    // Shared stats compute used by both the transactions loop and emitWorstPage
    // so the worst-page picker reads degradation off the same data we just emitted.

    private static List<PageDegradationStatistics.PageStat> computePageStats(
            PageMetricsService.PageMetricsResult metrics,
            AnalysisWindowResolver.AnalysisWindow window) {
        // Null pages give an empty list, so every transaction row falls back to averages and no
        // worst page is picked.
        if (metrics.pages == null) return new ArrayList<PageDegradationStatistics.PageStat>();

        List<PageDegradationStatistics.PageMetric> pageMetrics =
                new ArrayList<PageDegradationStatistics.PageMetric>(metrics.pages.size());
        for (PageMetricsService.PageMetricData data : metrics.pages) {
            // Maps user level to average duration for one page. If a level appears twice, the
            // later point overwrites the earlier one.
            Map<Integer, Double> durationByLevel = new HashMap<Integer, Double>();
            if (data.userLevelData != null) {
                for (PageMetricsService.UserLevelDataPoint pt : data.userLevelData) {
                    durationByLevel.put(pt.userLevel, (double) pt.avgDurationMs);
                }
            }
            // Converts the failure fraction to a percentage with two decimals. For example,
            // 0.01234 gives round(123.4) = 123, then 1.23.
            double errorPct = Math.round(data.failureRate * 10000.0) / 100.0;
            pageMetrics.add(new PageDegradationStatistics.PageMetric(
                    data.pageName, data.testcaseName, durationByLevel, errorPct));
        }

        // The capacity level is passed as null when the window reports capacity below the lowest
        // tested level, and otherwise is the window's ceiling user count.
        Integer capacityUsers = window.capacityStatus
                                    == AnalysisWindowResolver.CapacityStatus.BELOW_LOWEST_TESTED
                                        ? null : window.capacityCeilingUsers;
        StatusLabelClassifier classifier =
                new StatusLabelClassifier(StatusLabelClassifier.Bands.defaults());

        return PageDegradationStatistics.computeFromInputs(
                pageMetrics, window.baselineLevelUsers, capacityUsers, classifier);
    }

    /**
     * Picks the page whose degradationVsBaseline is largest and strictly above 1.0. Ties keep the
     * earlier page, so 0.9, 1.8, 1.8 and 2.5 select index 3. If no page exceeds 1.0, no
     * "worstPage" key is written.
     */
    private static void emitWorstPage(JSONObject root,
                                      List<PageMetricsService.PageMetricData> pages,
                                      List<PageDegradationStatistics.PageStat> stats) {
        try {
            if (pages == null || stats == null) return;

            int worstIdx = -1;
            double worstDeg = 1.0;
            // Bounded by both list sizes so a shorter stats list cannot cause an out-of-range read
            // on pages.
            for (int i = 0; i < stats.size() && i < pages.size(); i++) {
                PageDegradationStatistics.PageStat stat = stats.get(i);
                if (stat == null || stat.degradationVsBaseline == null) continue;
                if (stat.degradationVsBaseline > worstDeg) {
                    worstDeg = stat.degradationVsBaseline;
                    worstIdx = i;
                }
            }
            if (worstIdx < 0) return;

            PageMetricsService.PageMetricData data = pages.get(worstIdx);
            PageDegradationStatistics.PageStat stat = stats.get(worstIdx);

            JSONArray points = new JSONArray();
            if (data.userLevelData != null) {
                // Sorts a copy by ascending user level, so the service's list keeps its order.
                List<PageMetricsService.UserLevelDataPoint> ul =
                        new ArrayList<PageMetricsService.UserLevelDataPoint>(data.userLevelData);
                Collections.sort(ul, new Comparator<PageMetricsService.UserLevelDataPoint>() {
                    @Override
                    public int compare(PageMetricsService.UserLevelDataPoint a,
                                       PageMetricsService.UserLevelDataPoint b) {
                        return Integer.compare(a.userLevel, b.userLevel);
                    }
                });
                for (PageMetricsService.UserLevelDataPoint pt : ul) {
                    // Points with a non-positive level or duration are left out of the chart
                    // series.
                    if (pt.userLevel <= 0 || pt.avgDurationMs <= 0) continue;
                    JSONObject o = new JSONObject();
                    o.put("userLevel", pt.userLevel);
                    o.put("avgDurationMs", Math.round((double) pt.avgDurationMs));
                    points.put(o);
                }
            }
            // With fewer than two usable points the entry is abandoned and no key is written.
            if (points.length() < 2) return; // need at least two points

            JSONObject worst = new JSONObject();
            worst.put("pageName", data.pageName);
            worst.put("testCase", data.testcaseName);
            // The baseline, capacity and status fields are written only when present. The
            // degradation is always written, because selection already required it to be non-null.
            if (stat.baselineDurationMs != null)
                worst.put("baselineDurationMs", Math.round(stat.baselineDurationMs));
            if (stat.capacityDurationMs != null)
                worst.put("capacityDurationMs", Math.round(stat.capacityDurationMs));
            worst.put("degradationVsBaseline", roundTo4(stat.degradationVsBaseline));
            if (stat.statusLabel != null)
                worst.put("statusLabel", stat.statusLabel.toString());
            worst.put("points", points);
            root.put("worstPage", worst);
        } catch (Exception e) {
            // Never let worst-page emission break the overall report.
        }
    }

    // =========================================================================
    // Server Infrastructure (peak CPU, memory, disk, network)
    // =========================================================================

    private static void extractServers(JSONObject root, LoadtestAnalysisFacade analysis) throws Exception {
        // Writes each server's peaks twice: as a number parsed from the display text and as the
        // display text itself. Packet rates come from raw metric maxima instead.
        JSONArray arr = new JSONArray();

        try {
            List<ServerAnalysisFacade> servers = analysis.getServers();
            if (servers != null) {
                for (ServerAnalysisFacade server : servers) {
                    JSONObject s = new JSONObject();
                    s.put("serverName", server.getName());
                    s.put("peakCpu", parseLeadingNumber(server.getPeakCPU()));
                    s.put("peakCpuDisplay", server.getPeakCPU());
                    s.put("peakMemory", parseLeadingNumber(server.getPeakMemory()));
                    s.put("peakMemoryDisplay", server.getPeakMemory());
                    s.put("peakNetwork", parseLeadingNumber(server.getPeakNetwork()));
                    s.put("peakNetworkDisplay", server.getPeakNetwork());
                    s.put("peakDisk", parseLeadingNumber(server.getPeakDisk()));
                    s.put("peakDiskDisplay", server.getPeakDisk());
                    // Packet rates have no display string, so they are read as raw maxima of the
                    // per-second metrics, defaulting to 0.0.
                    s.put("peakNetworkPacketsTx", peakMetricNumber(server, PredefinedMetricDefinition.NETWORK_PACKETS_TX_PERSEC));
                    s.put("peakNetworkPacketsRx", peakMetricNumber(server, PredefinedMetricDefinition.NETWORK_PACKETS_RX_PERSEC));
                    arr.put(s);
                }
            }
        } catch (Exception e) {
        }

        root.put("servers", arr);
    }

    /**
     * Reads the number at the start of formatted text, allowing leading whitespace and a sign. For
     * example, " 87.5 %" gives 87.5 and "+.5MB" gives 0.5. Null, or text such as "N/A" that does
     * not start with a number, gives 0.0.
     */
    private static double parseLeadingNumber(String formatted) {
        if (formatted == null) return 0.0;
        java.util.regex.Matcher m = java.util.regex.Pattern
                .compile("^\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+))")
                .matcher(formatted);
        if (!m.find()) return 0.0;
        try {
            return Double.parseDouble(m.group(1));
        } catch (NumberFormatException e) {
            return 0.0;
        }
    }

    // Raw numeric peak for a single server metric; 0.0 when unavailable.

    private static double peakMetricNumber(ServerAnalysisFacade server, MetricDefinition metric) {
        try {
            Number n = server.computeMetricMaximum(metric);
            return n != null ? n.doubleValue() : 0.0;
        } catch (Exception e) {
            return 0.0;
        }
    }

    /**
     * Runs first in extract. If the thresholds cannot be read from the result, "settings" is
     * written as an empty object.
     */
    private static void extractSettings(JSONObject root, LoadtestResult result) throws Exception {
        JSONObject settings = new JSONObject();
        try {
            AnalysisThresholds t = AnalysisThresholds.fromTestResult(result);
            settings.put("durationThresholdMs", t.durationThresholdMs);
            settings.put("errorThresholdPercent", t.errorThresholdPercent);
        } catch (Exception e) {
        }
        root.put("settings", settings);
    }

    // =========================================================================
    // CPU By User Level
    // =========================================================================

    private static void extractCpuByUserLevel(JSONObject root, LoadtestAnalysisFacade analysis) throws Exception {
        // One row per statistic, each tying a server to a user level. Both the average and the
        // peak CPU are rounded to four decimals.
        JSONArray arr = new JSONArray();
        try {
            List<PerUserLevelCpuStatistics.ServerLevelStats> stats = PerUserLevelCpuStatistics.compute(analysis);
            for (PerUserLevelCpuStatistics.ServerLevelStats s : stats) {
                JSONObject pt = new JSONObject();
                pt.put("serverName", s.getServerName());
                pt.put("users", s.getUserLevel());
                pt.put("cpuPercent", roundTo4(s.getAvgCpuPercent()));
                pt.put("peakCpuPercent", roundTo4(s.getPeakCpuPercent()));
                pt.put("sampleCount", s.getSampleCount());
                arr.put(pt);
            }
        } catch (Exception e) {
            // Per-user-level CPU stats unavailable
        }
        root.put("cpuByUserLevel", arr);
    }

    /**
     * Same row shape as the CPU section, computed over the memory-percentage metric, with the
     * average and peak rounded to four decimals.
     */
    private static void extractMemoryByUserLevel(JSONObject root, LoadtestAnalysisFacade analysis) throws Exception {
        JSONArray arr = new JSONArray();
        try {
            List<PerUserLevelServerMetricStatistics.Stat> stats =
                    PerUserLevelServerMetricStatistics.compute(analysis, PredefinedMetricDefinition.MEMORY_PCT);
            for (PerUserLevelServerMetricStatistics.Stat s : stats) {
                JSONObject pt = new JSONObject();
                pt.put("serverName", s.getServerName());
                pt.put("users", s.getUserLevel());
                pt.put("memoryPercent", roundTo4(s.getAvg()));
                pt.put("peakMemoryPercent", roundTo4(s.getPeak()));
                pt.put("sampleCount", s.getSampleCount());
                arr.put(pt);
            }
        } catch (Exception e) {
            // Per-user-level memory stats unavailable
        }
        root.put("memoryByUserLevel", arr);
    }

    /**
     * Same row shape again, from the bandwidth computation. Values are written as the statistics
     * return them, rounded to four decimals.
     */
    private static void extractBandwidthByUserLevel(JSONObject root, LoadtestAnalysisFacade analysis) throws Exception {
        JSONArray arr = new JSONArray();
        try {
            List<PerUserLevelServerMetricStatistics.Stat> stats =
                    PerUserLevelServerMetricStatistics.computeBandwidth(analysis);
            for (PerUserLevelServerMetricStatistics.Stat s : stats) {
                JSONObject pt = new JSONObject();
                pt.put("serverName", s.getServerName());
                pt.put("users", s.getUserLevel());
                pt.put("bandwidthMBps", roundTo4(s.getAvg()));
                pt.put("peakBandwidthMBps", roundTo4(s.getPeak()));
                pt.put("sampleCount", s.getSampleCount());
                arr.put(pt);
            }
        } catch (Exception e) {
            // Per-user-level bandwidth stats unavailable
        }
        root.put("bandwidthByUserLevel", arr);
    }

    // =========================================================================
    // Errors
    // =========================================================================

    private static void extractErrors(JSONObject root, LoadtestAnalysisFacade analysis) throws Exception {
        // Writes one object per error with its description and count. These are the counts that
        // extractSummary sums into totalFailures.
        JSONArray arr = new JSONArray();

        try {
            List<ErrorModel> errors = analysis.getErrors();
            if (errors != null) {
                for (ErrorModel error : errors) {
                    JSONObject e = new JSONObject();
                    e.put("description", error.getDescription());
                    e.put("count", error.getCount());
                    arr.put(e);
                }
            }
        } catch (Exception e) {
        }

        root.put("errors", arr);
    }

    // =========================================================================
    // Time Series (downsampled full-run timeline)
    // =========================================================================

    private static void extractTimeSeries(JSONObject root, LoadtestResult result) throws Exception {
        JSONArray arr = new JSONArray();

        try {
            // Reads the same summary metric set as extractUserLevels, but uses the raw samples in
            // time order.
            MetricSetDefinition summaryDef = result.getDefinition().getTestSummaryDefinition();
            IMetricSet summarySet = result.getMetricSetMap().getSet(summaryDef.getSetId());
            List<ISample> samples = summarySet.getSampleList();

            if (samples == null || samples.isEmpty()) {
                root.put("timeSeries", arr);
                return;
            }

            // A negative index means the metric is missing, and the matching field is then written
            // as 0 for every point.
            int elapsedIdx = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.ELAPSED_TIME);
            int avgDurIdx = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_PAGE_DUR);
            int usersIdx = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_USERS);
            int failuresIdx = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_PAGES_FAILED);

            // Fall back to alternate metric definitions if page-level not available
            if (avgDurIdx < 0)
                avgDurIdx = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.AVG_DUR);
            if (failuresIdx < 0)
                failuresIdx = summaryDef.findDefinitionIndex(PredefinedMetricDefinition.TOTAL_ERRORS);

            // Downsample to ~MAX_TIME_SERIES_POINTS
            int step = 1;
            if (samples.size() > MAX_TIME_SERIES_POINTS) {
                // The step rounds up so the output never exceeds the cap. For example, 51 samples
                // give a step of 2 and 26 points.
                step = (int) Math.ceil((double) samples.size() / MAX_TIME_SERIES_POINTS);
            }

            // Holds the failure value at the last emitted sample, not the last raw sample.
            // Failures in skipped samples therefore fold into the next delta. Emitted values 5, 5,
            // 9 give errorCount 5, 0, 4, and the first point reports its full value.
            long prevFailures = 0;

            for (int i = 0; i < samples.size(); i += step) {
                ISample sample = samples.get(i);
                JSONObject pt = new JSONObject();

                long elapsed = 0;
                if (elapsedIdx >= 0)
                    elapsed = getMetricLong(sample, elapsedIdx);
                pt.put("elapsedMs", elapsed);

                long avgDur = 0;
                if (avgDurIdx >= 0)
                    avgDur = getMetricLong(sample, avgDurIdx);
                pt.put("avgDurationMs", avgDur);

                int users = 0;
                if (usersIdx >= 0) {
                    Object usersObj = sample.getMetric(usersIdx);
                    // A non-numeric or null user value is written as 0.
                    if (usersObj instanceof Number)
                        users = ((Number) usersObj).intValue();
                }
                pt.put("concurrentUsers", users);

                // Error count — delta from previous emitted sample, never negative
                long currentFailures = 0;
                if (failuresIdx >= 0)
                    currentFailures = getMetricLong(sample, failuresIdx);
                long errorDelta = currentFailures - prevFailures;
                // Clamped at zero, so a drop in the failure value never produces a negative count.
                if (errorDelta < 0)
                    errorDelta = 0;
                pt.put("errorCount", errorDelta);
                prevFailures = currentFailures;

                arr.put(pt);
            }
        } catch (Exception e) {
            // Ignore — time series not available
        }

        root.put("timeSeries", arr);
    }

    // =========================================================================
    // Load Profile (test plan shape)
    // =========================================================================

    private static void extractLoadProfile(JSONObject root, LoadtestResult result) throws Exception {
        // A null profile, or a failure part-way through, still writes "loadProfile", as an empty
        // or partly filled object.
        JSONObject lp = new JSONObject();

        try {
            LoadProfile profile = result.getLoadProfile();
            if (profile == null) {
                root.put("loadProfile", lp);
                return;
            }

            lp.put("name", profile.getName());
            lp.put("samplePeriodMs", profile.getSamplePeriod());

            // Extract profile entries (test case definitions)
            JSONArray entriesArr = new JSONArray();
            // Entries keep profile order, each with its test case name and weight as returned.
            for (LoadProfileEntry entry : profile.getEntries()) {
                JSONObject e = new JSONObject();
                e.put("testCaseName", entry.getName());
                e.put("weight", entry.getWeight());
                entriesArr.put(e);
            }
            lp.put("entries", entriesArr);

            // Extract test plan steps (human-readable breakdown)
            List<IHumanReadableTestPlanStep> steps = result.getTestPlanSteps();
            // The "steps" key is written only when the result has at least one plan step.
            if (steps != null && !steps.isEmpty()) {
                JSONArray stepsArr = new JSONArray();
                for (IHumanReadableTestPlanStep step : steps) {
                    JSONObject s = new JSONObject();
                    s.put("name", step.getName());
                    s.put("users", step.getUserLevel());
                    s.put("durationMs", step.getDurationMillis());
                    s.put("isPlateau", step.isPlateau());
                    stepsArr.put(s);
                }
                lp.put("steps", stepsArr);
            }
        } catch (Exception e) {
            // Ignore — load profile not available
        }

        root.put("loadProfile", lp);
    }

    // =========================================================================
    // Helpers
    // =========================================================================

    private static long getMetricLong(ISample sample, int index) {
        // A non-Number value, including null, gives 0. Fractions are truncated by longValue, so
        // 1234.9 becomes 1234.
        Object obj = sample.getMetric(index);
        if (obj instanceof Number)
            return ((Number) obj).longValue();
        return 0;
    }

    private static double getMetricDouble(ISample sample, int index) {
        // Same rule as getMetricLong, but the fractional part is kept.
        Object obj = sample.getMetric(index);
        if (obj instanceof Number)
            return ((Number) obj).doubleValue();
        return 0;
    }

    private static double roundTo4(double value) {
        // Rounds half up at the fourth decimal: 0.123456 becomes 1234.56, which rounds to 1235 and
        // gives 0.1235.
        return Math.round(value * 10000.0) / 10000.0;
    }

    private static long parseNumeric(String value, long fallback) {
        // Null, empty or whitespace-only input returns the fallback without attempting a parse.
        if (value == null || value.trim().isEmpty())
            return fallback;

        try {
            // Only commas are removed, so "1,234,567" gives 1234567. Text with a decimal point,
            // such as "12.5", fails to parse and returns the fallback.
            String cleaned = value.replace(",", "").trim();
            return Long.parseLong(cleaned);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    /**
     * Holder for one merged user-level sample. Any field whose metric index was not found stays at
     * 0.
     */
    private static class UserLevelData {
        int users;
        long avgDurationMs; // milliseconds
        long successes;
        long failures;
        double failureRate; // fraction
    }
}
