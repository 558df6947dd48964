package com.dalvinia.trainer.asm.assistant.report;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.knowm.xchart.AnnotationLine;
import org.knowm.xchart.BitmapEncoder;
import org.knowm.xchart.CategoryChart;
import org.knowm.xchart.CategoryChartBuilder;
import org.knowm.xchart.CategorySeries;
import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYChartBuilder;
import org.knowm.xchart.XYSeries;
import org.knowm.xchart.style.AxesChartStyler;
import org.knowm.xchart.style.CategoryStyler;
import org.knowm.xchart.style.Styler;
import org.knowm.xchart.style.XYStyler;
import org.knowm.xchart.style.markers.SeriesMarkers;

/**
 * Builds PNG report charts from one JSON document. Every chart is optional and is omitted when its
 * data is missing or too sparse.
 */
public class ReportChartFactory {

    // ── Palette
    private static final Color PRIMARY    = new Color(0x5C, 0xB8, 0x8A); // sage green
    private static final Color SECONDARY  = new Color(0xFF, 0xB6, 0x27); // amber
    private static final Color TERTIARY   = new Color(0xFF, 0x6B, 0x5A); // coral red
    private static final Color DANGER     = new Color(0xFF, 0x6B, 0x5A); // same coral for errors
    private static final Color BASELINE   = new Color(0x9C, 0xA3, 0xAF); // cool gray
    /**
     * The first three entries equal PRIMARY, SECONDARY and TERTIARY. Charts with more series than
     * entries cycle through the palette and repeat colors.
     */
    private static final Color[] PALETTE  = {
        new Color(0x5C, 0xB8, 0x8A), // sage green
        new Color(0xFF, 0xB6, 0x27), // amber
        new Color(0xFF, 0x6B, 0x5A), // coral red
        new Color(0x00, 0x7B, 0x8A), // teal dark
        new Color(0x00, 0xB8, 0xC5), // teal medium
        new Color(0xFF, 0x9B, 0xAA), // rose pink
        new Color(0x00, 0x62, 0x70), // teal deep
        new Color(0xB8, 0x86, 0x0B), // dark amber
    };

    // ── Typography — native font per platform (see below)
    private static final String FONT_FAMILY;
    static {
        // Prefer Segoe UI, then the macOS system fonts, otherwise the logical SansSerif font.
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // The logical SansSerif family always exists, so FONT_FAMILY is never left unset even when
        // no preferred font is installed.
        String resolved = "SansSerif";
        for (String name : ge.getAvailableFontFamilyNames()) {
            if ("Segoe UI".equals(name)) { resolved = "Segoe UI"; break; }
        }
        if ("SansSerif".equals(resolved)) {
            for (String name : ge.getAvailableFontFamilyNames()) {
                // The macOS fonts are checked only when Segoe UI is absent, so Segoe UI wins
                // wherever both exist.
                if (".SF NS Text".equals(name) || "Helvetica Neue".equals(name)) { resolved = name; break; }
            }
        }
        FONT_FAMILY = resolved;
    }
    private static final Font TITLE_FONT  = new Font(FONT_FAMILY, Font.BOLD, 15);
    private static final Font AXIS_TITLE_FONT = new Font(FONT_FAMILY, Font.PLAIN, 12);
    private static final Font AXIS_TICK_FONT  = new Font(FONT_FAMILY, Font.PLAIN, 11);
    private static final Font LEGEND_FONT = new Font(FONT_FAMILY, Font.PLAIN, 10);

    // ── Chart chrome — white background, light grid
    private static final Color CHART_BG   = Color.WHITE;
    private static final Color PLOT_BG    = Color.WHITE;
    private static final Color AXIS_LINE  = new Color(0xE0, 0xE0, 0xE0);
    private static final Color GRID_LINE  = new Color(0xEE, 0xEE, 0xEE);
    private static final Color AXIS_LABEL = new Color(0x88, 0x88, 0x88);
    private static final Color AXIS_NAME  = new Color(0x66, 0x66, 0x66);
    private static final Color TEXT_DARK  = new Color(0x33, 0x33, 0x33);
    private static final Color TEXT_MUTED = new Color(0x66, 0x66, 0x66);

    // ── Layout
    private static final int CHART_WIDTH  = 1000;
    private static final int CHART_HEIGHT = 450;
    /**
     * This only takes effect through topServersByPeak in createServerMetricByLevel.
     */
    private static final int MAX_SERVERS_PER_CHART = 8; // top-N cap: keep the "worst" servers, not the first N

    // ── Line weight
    private static final float SERIES_LINE_WIDTH = 3.0f;

    // ── Legend strip geometry (shared by drawLegendStrip + layoutLegendRows) ─────────────────────
    //   • entries are laid left-to-right and WRAP to a new centered row so a crowded legend never
    //     clips past the chart edge. `totalWidth` is the available pixel width (callers pass the
    //     rendered image width).
    //   • width of one entry = a short line swatch + gap + label. Measured against the SAME
    //     LEGEND_FONT the strip renders so wrap decisions always match what is actually drawn.

    private static final int LEG_SWATCH_W   = 26;  // legend line-swatch width (px)
    private static final int LEG_SWATCH_GAP = 6;   // gap between swatch and its label (px)
    private static final int LEG_ENTRY_GAP  = 22;  // horizontal gap between entries on a row (px)
    private static final int LEG_SIDE_PAD   = 20;  // minimum margin each side before wrapping
    private static final int LEG_TOP_PAD    = 10;  // padding above the first row
    private static final int LEG_BOTTOM_PAD = 12;  // padding below the last row
    private static final int LEG_ROW_VPAD   = 8;   // extra height added on top of one text line per row

    /**
     * One legend entry: a colored line sample (solid or dashed) plus its label.
     *
     * <p>Labels are drawn as a single line.
     */
    public static final class LegendEntry {
        /**
         * Labels are drawn and measured as given, with a null label treated as empty. Callers
         * truncate labels beforehand.
         */
        final String  label;
        final Color   color;
        final boolean dashed;

        public LegendEntry(String label, Color color, boolean dashed) {
            this.label  = label;
            this.color  = color;
            this.dashed = dashed;
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // PUBLIC API
    // ═══════════════════════════════════════════════════════════════════════════

    public static Map<String, byte[]> generateAll(String dataJson) {
        // This only fills in the property when it is unset, so an explicit setting from the caller
        // takes precedence.
        if (System.getProperty("java.awt.headless") == null) {
            System.setProperty("java.awt.headless", "true");
        }

        // The map keeps insertion order, so the charts come out in the fixed order below. Charts
        // that return null or no bytes are simply absent.
        Map<String, byte[]> charts = new LinkedHashMap<>();
        JSONObject data;
        try {
            data = new JSONObject(dataJson);
        } catch (Exception e) {
            System.err.println("ReportChartFactory: Failed to parse data JSON: " + e.getMessage());
            // A parse failure yields an empty map, never null.
            return charts;
        }

        // Each chart is built in isolation. An exception in one is logged and the rest still run.
        tryGenerate(charts, "timeline", new ChartGenerator() {
			@Override
			public byte[] generate() throws Exception {
				return ReportChartFactory.createTimeline(data);
			}
        });

        tryGenerate(charts, "rt_normal", new ChartGenerator() {
			@Override
			public byte[] generate() throws Exception {
				return ReportChartFactory.createRtNormalWindow(data);
			}
        });

        tryGenerate(charts, "rt_by_level", new ChartGenerator() {
			@Override
			public byte[] generate() throws Exception {
				return ReportChartFactory.createRtByLoadLevel(data);
			}
        });

        tryGenerate(charts, "cpu_vs_rt", new ChartGenerator() {
			@Override
			public byte[] generate() throws Exception {
				return ReportChartFactory.createCpuVsRt(data);
			}
        });

        tryGenerate(charts, "server_cpu", new ChartGenerator() {
			@Override
			public byte[] generate() throws Exception {
				return ReportChartFactory.createServerCpu(data);
			}
        });

        tryGenerate(charts, "server_memory", new ChartGenerator() {
			@Override
			public byte[] generate() throws Exception {
				return ReportChartFactory.createServerMemory(data);
			}
        });

        tryGenerate(charts, "bandwidth", new ChartGenerator() {
			@Override
			public byte[] generate() throws Exception {
				return ReportChartFactory.createBandwidth(data);
			}
        });

        tryGenerate(charts, "slowest_txns", new ChartGenerator() {
			@Override
			public byte[] generate() throws Exception {
				return ReportChartFactory.createSlowestTransactions(data);
			}
        });

        tryGenerate(charts, "slowest_pages", new ChartGenerator() {
			@Override
			public byte[] generate() throws Exception {
				return ReportChartFactory.createSlowestPages(data);
			}
        });

        tryGenerate(charts, "worst_page", new ChartGenerator() {
            @Override
            public byte[] generate() throws Exception {
                return ReportChartFactory.createWorstPage(data);
            }
        });

        tryGenerate(charts, "error_bars", new ChartGenerator() {
			@Override
			public byte[] generate() throws Exception {
				return ReportChartFactory.createErrorBars(data);
			}
        });

        return charts;
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // CHART GENERATORS
    // ═══════════════════════════════════════════════════════════════════════════

    // ── Timeline: RT line + Users area ──

    private static byte[] createTimeline(JSONObject data) throws Exception {
        JSONArray ts = data.optJSONArray("timeSeries");
        if (ts == null || ts.length() < 2) return null;

        List<Double> xMinutes = new ArrayList<>();
        List<Double> rtSeconds = new ArrayList<>();
        List<Double> users = new ArrayList<>();

        for (int i = 0; i < ts.length(); i++) {
            JSONObject pt = ts.getJSONObject(i);
            // elapsedMs becomes minutes for the x axis. For example, 90000 ms becomes 1.5, and a
            // missing value plots at 0.
            xMinutes.add(pt.optLong("elapsedMs", 0) / 60000.0);
            rtSeconds.add(pt.optLong("avgDurationMs", 0) / 1000.0);
            users.add((double) pt.optInt("concurrentUsers", 0));
        }

        XYChart chart = new XYChartBuilder()
            .width(CHART_WIDTH).height(CHART_HEIGHT)
            .title("Response Time & Concurrent Users")
            .xAxisTitle("Elapsed (minutes)")
            .yAxisTitle("Avg Page Duration (s)")
            .build();
        applyXYTheme(chart.getStyler());

        // Right Y-axis for concurrent users — render users as filled area, RT as line
        chart.setYAxisGroupTitle(1, "Concurrent Users");
        chart.getStyler().setXAxisDecimalPattern("#,##0");
        chart.getStyler().putYAxisGroupDecimalPatternMap(0, "#,##0.0");
        chart.getStyler().putYAxisGroupDecimalPatternMap(1, "#,##0");
        chart.getStyler().setYAxisMin(0, 0.0);
        chart.getStyler().setYAxisMin(1, 0.0);

        // RT line on primary Y-axis
        XYSeries rtSeries = chart.addSeries("Page Duration", xMinutes, rtSeconds);
        rtSeries.setYAxisGroup(0);
        rtSeries.setLineColor(PRIMARY);
        rtSeries.setLineWidth(SERIES_LINE_WIDTH);
        rtSeries.setMarker(SeriesMarkers.NONE);
        rtSeries.setSmooth(true);

        // Users area on secondary Y-axis
        XYSeries userSeries = chart.addSeries("Concurrent Users", xMinutes, users);
        userSeries.setYAxisGroup(1);
        userSeries.setXYSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Area);
        userSeries.setLineColor(SECONDARY);
        // An alpha of 40 out of 255 gives a fill of about 16 % opacity, so the response-time line
        // stays visible over the area.
        userSeries.setFillColor(withAlpha(SECONDARY, 40));
        userSeries.setLineWidth(1f);
        userSeries.setMarker(SeriesMarkers.NONE);

        addAnalysisWindowAnnotations(chart, data, xMinutes);
        return toBytes(chart);
    }

    // ── Response Time within Normal Operating Window ──

    private static byte[] createRtNormalWindow(JSONObject data) throws Exception {
        JSONArray ts = data.optJSONArray("timeSeries");
        JSONObject aw = data.optJSONObject("analysisWindow");
        if (ts == null || ts.length() < 2) return null;

        // Filter time series to analysis window bounds if available
        long startMs = 0;
        long endMs = Long.MAX_VALUE;
        boolean hasWindow = false;

        if (aw != null) {
            startMs = aw.optLong("startTimeMs", 0);
            endMs = aw.optLong("endTimeMs", Long.MAX_VALUE);
            // A window exists only if a positive start or an explicit end was supplied. A missing
            // endTimeMs means "no upper bound".
            hasWindow = startMs > 0 || endMs < Long.MAX_VALUE;
        }

        List<Double> xMinutes = new ArrayList<>();
        List<Double> rtSeconds = new ArrayList<>();
        List<Double> users = new ArrayList<>();

        // Without a window, the list stays empty and the full-timeline fallback below always runs.
        if (hasWindow) {
            for (int i = 0; i < ts.length(); i++) {
                JSONObject pt = ts.getJSONObject(i);
                long elapsed = pt.optLong("elapsedMs", 0);
                // Both bounds are inclusive.
                if (elapsed >= startMs && elapsed <= endMs) {
                    xMinutes.add(elapsed / 60000.0);
                    rtSeconds.add(pt.optLong("avgDurationMs", 0) / 1000.0);
                    users.add((double) pt.optInt("concurrentUsers", 0));
                }
            }
        }

        // If filtering produced too few points, fall back to full timeline
        String title = "Response Time & Concurrent Users (Analysis Window)";
        // Fewer than two points cannot draw a line, so the whole series is rebuilt and the title
        // switches to "(Full Test)".
        if (xMinutes.size() < 2) {
            xMinutes.clear();
            rtSeconds.clear();
            users.clear();
            for (int i = 0; i < ts.length(); i++) {
                JSONObject pt = ts.getJSONObject(i);
                xMinutes.add(pt.optLong("elapsedMs", 0) / 60000.0);
                rtSeconds.add(pt.optLong("avgDurationMs", 0) / 1000.0);
                users.add((double) pt.optInt("concurrentUsers", 0));
            }
            title = "Response Time & Concurrent Users (Full Test)";
        }

        if (xMinutes.size() < 2) return null;

        XYChart chart = new XYChartBuilder()
            .width(CHART_WIDTH).height(CHART_HEIGHT)
            .title(title)
            .xAxisTitle("Elapsed (minutes)")
            .yAxisTitle("Avg Page Duration (s)")
            .build();
        applyXYTheme(chart.getStyler());

        chart.setYAxisGroupTitle(1, "Concurrent Users");
        chart.getStyler().setXAxisDecimalPattern("#,##0");
        chart.getStyler().putYAxisGroupDecimalPatternMap(0, "#,##0.00");
        chart.getStyler().putYAxisGroupDecimalPatternMap(1, "#,##0");
        chart.getStyler().setYAxisMin(0, 0.0);
        chart.getStyler().setYAxisMin(1, 0.0);

        // RT line
        XYSeries rtSeries = chart.addSeries("Page Duration", xMinutes, rtSeconds);
        rtSeries.setYAxisGroup(0);
        rtSeries.setLineColor(PRIMARY);
        rtSeries.setLineWidth(SERIES_LINE_WIDTH);
        rtSeries.setSmooth(true);
        rtSeries.setMarker(SeriesMarkers.CIRCLE);
        rtSeries.setMarkerColor(PRIMARY);

        // Users area
        XYSeries userSeries = chart.addSeries("Concurrent Users", xMinutes, users);
        userSeries.setYAxisGroup(1);
        userSeries.setXYSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Area);
        userSeries.setLineColor(SECONDARY);
        userSeries.setFillColor(withAlpha(SECONDARY, 40));
        userSeries.setLineWidth(1f);
        userSeries.setMarker(SeriesMarkers.NONE);

        return toBytes(chart);
    }

    // ── Response Time by Load Level: duration line + error-rate line on a second axis ──

    private static byte[] createRtByLoadLevel(JSONObject data) throws Exception {
        JSONArray ul = data.optJSONArray("userLevels");
        if (ul == null || ul.length() < 2) return null;

        List<Double> xUsers = new ArrayList<>();
        List<Double> ySeconds = new ArrayList<>();
        List<Double> yErrorPct = new ArrayList<>();

        for (int i = 0; i < ul.length(); i++) {
            JSONObject pt = ul.getJSONObject(i);
            xUsers.add((double) pt.optInt("users", 0));
            ySeconds.add(pt.optLong("avgDurationMs", 0) / 1000.0);
            // failureRate is plotted unscaled on the "Error Rate (%)" axis.
            yErrorPct.add(pt.optDouble("failureRate", 0.0));
        }

        XYChart chart = new XYChartBuilder()
            .width(CHART_WIDTH).height(CHART_HEIGHT)
            .title("Response Time & Error Rate by Load Level")
            .xAxisTitle("Concurrent Users")
            .yAxisTitle("Avg Page Duration (s)")
            .build();
        applyXYTheme(chart.getStyler());

        // Fixed 2-decimal pattern for the Y-axis labels.
        chart.getStyler().setYAxisDecimalPattern("#,##0.00");
        chart.getStyler().setXAxisDecimalPattern("#,##0");
        chart.getStyler().setYAxisMin(0, 0.0);

        // Right axis = Error Rate (%).
        chart.setYAxisGroupTitle(1, "Error Rate (%)");
        chart.getStyler().putYAxisGroupDecimalPatternMap(1, "#,##0.00");
        chart.getStyler().setYAxisMin(1, 0.0);

        XYSeries series = chart.addSeries("Avg Duration", xUsers, ySeconds);
        series.setYAxisGroup(0);
        series.setLineColor(PRIMARY);
        series.setLineWidth(SERIES_LINE_WIDTH);
        series.setSmooth(true);
        series.setMarker(SeriesMarkers.CIRCLE);
        series.setMarkerColor(PRIMARY);

        XYSeries errorSeries = chart.addSeries("Error Rate", xUsers, yErrorPct);
        errorSeries.setYAxisGroup(1);
        errorSeries.setLineColor(SECONDARY);
        errorSeries.setLineWidth(SERIES_LINE_WIDTH);
        errorSeries.setSmooth(true);
        errorSeries.setMarker(SeriesMarkers.DIAMOND);
        errorSeries.setMarkerColor(SECONDARY);

        JSONObject aw = data.optJSONObject("analysisWindow");
        if (aw != null) {
            int maxNormal = aw.optInt("maxUsers", 0);
            if (maxNormal > 0) {
                // This is a vertical line at x = maxUsers, in data coordinates, marking the edge
                // of the normal operating range.
                AnnotationLine boundary = new AnnotationLine(maxNormal, true, false);
                chart.addAnnotation(boundary);
            }
        }

        return toBytes(chart);
    }

    // ── CPU vs Response Time by Load Level ──

    private static byte[] createCpuVsRt(JSONObject data) throws Exception {
        JSONArray ul = data.optJSONArray("userLevels");
        if (ul == null || ul.length() < 2) return null;

        List<Double> xUsers = new ArrayList<>();
        List<Double> yRtSeconds = new ArrayList<>();

        for (int i = 0; i < ul.length(); i++) {
            JSONObject pt = ul.getJSONObject(i);
            xUsers.add((double) pt.optInt("users", 0));
            yRtSeconds.add(pt.optLong("avgDurationMs", 0) / 1000.0);
        }

        // Right Y-axis = CPU of the BUSIEST server at each user level (across all servers).
        List<double[]> cpuSeries = buildBusiestCpuEnvelope(data.optJSONArray("cpuByUserLevel"));
        // The CPU points carry their own user levels from cpuByUserLevel, which need not match the
        // x values of the response-time line.
        List<Double> cpuUsers = new ArrayList<>();
        List<Double> cpuValues = new ArrayList<>();
        for (double[] p : cpuSeries) { cpuUsers.add(p[0]); cpuValues.add(p[1]); }

        XYChart chart = new XYChartBuilder()
            .width(CHART_WIDTH).height(CHART_HEIGHT)
            .title("CPU Utilization vs Response Time by Load Level")
            .xAxisTitle("Concurrent Users")
            .yAxisTitle("Avg Page Duration (s)")
            .build();
        applyXYTheme(chart.getStyler());
        chart.getStyler().setXAxisDecimalPattern("#,##0");
        chart.getStyler().putYAxisGroupDecimalPatternMap(0, "#,##0.0");
        chart.getStyler().setYAxisMin(0, 0.0);

        XYSeries rtSeries = chart.addSeries("Response Time", xUsers, yRtSeconds);
        rtSeries.setYAxisGroup(0);
        rtSeries.setLineColor(PRIMARY);
        rtSeries.setLineWidth(SERIES_LINE_WIDTH);
        rtSeries.setSmooth(true);
        rtSeries.setMarker(SeriesMarkers.CIRCLE);
        rtSeries.setMarkerColor(PRIMARY);

        // Only set up the secondary CPU axis when there are CPU points; otherwise the chart
        // stays primary-only.
        if (!cpuUsers.isEmpty()) {
            chart.setYAxisGroupTitle(1, "CPU (%)");
            chart.getStyler().putYAxisGroupDecimalPatternMap(1, "#,##0");
            chart.getStyler().setYAxisMin(1, 0.0);
            // The axis stays at 0–100 whatever the data holds.
            chart.getStyler().setYAxisMax(1, 100.0); // CPU is a 0–100 % metric — pin the top axis at 100

            XYSeries cpuSeries2 = chart.addSeries("CPU Utilization (busiest server)", cpuUsers, cpuValues);
            cpuSeries2.setYAxisGroup(1);
            cpuSeries2.setLineColor(SECONDARY);
            cpuSeries2.setLineWidth(SERIES_LINE_WIDTH);
            cpuSeries2.setSmooth(true);
            cpuSeries2.setMarker(SeriesMarkers.DIAMOND);
            cpuSeries2.setMarkerColor(SECONDARY);
        }

        return toBytes(chart);
    }

    /**
     * Busiest-server CPU envelope for the "CPU Utilization vs Response Time" chart.
     *
     * <p>From the cpuByUserLevel rows (one per {@code (users, serverName)} sample), this returns
     * exactly one point per concurrent-user level, where the value is the highest {@code cpuPercent}
     * any single server reported at that level. Rows without a positive user level are skipped.
     *
     * @param cpuByUserLevel the cpuByUserLevel JSON array (rows of users / serverName / cpuPercent),
     *                       or null
     * @return list of {userLevel, busiestCpuPercent}, sorted by ascending user level; empty if none
     */
    public static List<double[]> buildBusiestCpuEnvelope(JSONArray cpuByUserLevel) {
        TreeMap<Integer, Double> maxByUsers = new TreeMap<>(); // user-level asc, busiest CPU
        if (cpuByUserLevel != null) {
            for (int i = 0; i < cpuByUserLevel.length(); i++) {
                JSONObject pt = cpuByUserLevel.optJSONObject(i);
                if (pt == null) continue;
                // Rows with a missing cpuPercent count as 0 but still create a level entry. Rows
                // with a non-positive user count are skipped.
                int users = pt.optInt("users", 0);
                double cpuPct = pt.optDouble("cpuPercent", 0.0);
                if (users <= 0) continue;
                // Only the highest value per level is kept. For example, rows (50, a, 40), (50, b,
                // 65) and (100, a, 80) give [[50, 65], [100, 80]].
                Double prev = maxByUsers.get(users);
                if (prev == null || cpuPct > prev) maxByUsers.put(users, cpuPct);
            }
        }
        List<double[]> out = new ArrayList<>();
        for (Map.Entry<Integer, Double> e : maxByUsers.entrySet()) {
            out.add(new double[]{e.getKey(), e.getValue()});
        }
        return out;
    }

    // ── Server CPU: per-server Avg vs Peak line traces by concurrent user level. ──

    private static byte[] createServerCpu(JSONObject data) throws Exception {
        JSONArray cpu = data.optJSONArray("cpuByUserLevel");
        if (cpu != null && cpu.length() > 0) {
            byte[] perLevel = createServerCpuByLevel(cpu);
            if (perLevel != null) return perLevel;
        }
        // Fallback (no per-level data): categorical peak bar from the servers rollup.
        return createServerCpuFallbackBar(data);
    }

    private static byte[] createServerCpuByLevel(JSONArray cpu) throws Exception {
        return createServerMetricByLevel(cpu, "cpuPercent", "peakCpuPercent", "Server CPU Utilization by Load Level",
                "CPU (%)", 100.0);
    }

    /**
     * Per-server Peak (solid) and Avg (dashed) lines vs concurrent users, read from a
     * by-user-level array (rows of {users, serverName, avg value, peak value}).
     *
     * <p>Shared by CPU, Memory and Bandwidth: {@code avgKey}/{@code peakKey} name the avg/peak
     * fields on each row, and {@code yMax} pins the top of the y-axis (≤ 0 lets it auto-fit).
     * Returns null if there are no drawable points. When there are more servers than the cap,
     * only the top servers by peak value are drawn.
     */
    private static byte[] createServerMetricByLevel(JSONArray byUserLevel, String avgKey, String peakKey, String title, String yAxisLabel, double yMax) throws Exception {
        // serverName -> list of {users, avg, peak}
        LinkedHashMap<String, List<double[]>> seriesByServer = new LinkedHashMap<>();
        for (int i = 0; i < byUserLevel.length(); i++) {
            JSONObject pt = byUserLevel.getJSONObject(i);
            // Rows missing serverName all fall under "Server" and merge into one series.
            String server = pt.optString("serverName", "Server");
            int users = pt.optInt("users", 0);
            double avg = pt.optDouble(avgKey, 0);
            double peak = pt.optDouble(peakKey, 0);
            // A row without a positive user level is skipped before it can create an entry. So a
            // server with only such rows never appears, and an input made only of such rows
            // returns null.
            if (users <= 0) continue;
            List<double[]> pts = seriesByServer.get(server);
            if (pts == null) { pts = new ArrayList<>(); seriesByServer.put(server, pts); }
            pts.add(new double[]{users, avg, peak});
        }
        if (seriesByServer.isEmpty()) return null;

        int totalServers = seriesByServer.size();
        String shownTitle = title;
        // The cap is also bounded by the palette size, so every server drawn on one chart gets its
        // own color. With the current constants the cap is 8.
        int cap = Math.min(MAX_SERVERS_PER_CHART, PALETTE.length);
        if (totalServers > cap) {
            seriesByServer = topServersByPeak(seriesByServer, cap);
            // For example, 12 servers give the title suffix "(top 8 of 12 servers by peak)".
            shownTitle = title + " (top " + cap + " of " + totalServers + " servers by peak)";
        }

        XYChart chart = new XYChartBuilder()
            .width(CHART_WIDTH).height(CHART_HEIGHT)
            .title(shownTitle)
            .xAxisTitle("Concurrent Users")
            .yAxisTitle(yAxisLabel)
            .build();
        applyXYTheme(chart.getStyler());
        chart.getStyler().setXAxisDecimalPattern("#,##0");
        // % metrics pin the axis bounds (0 → max); bytes-based metrics pass yMax ≤ 0 to auto-fit
        // from the data instead of crushing every line to the floor under an arbitrary ceiling.
        chart.getStyler().setYAxisMin(0.0);
        // A yMax of 0 or less leaves the top of the axis to auto-fit. Bandwidth passes 0; CPU and
        // memory pass 100.
        if (yMax > 0) chart.getStyler().setYAxisMax(yMax);

        int colorIdx = 0;
        Set<String> usedLabels = new HashSet<>();
        List<LegendEntry> legend = new ArrayList<>();
        for (Map.Entry<String, List<double[]>> entry : seriesByServer.entrySet()) {
            List<double[]> pts = entry.getValue();
            // Each server's points are sorted by user count, because the smoothed lines join
            // points in list order.
            Collections.sort(pts, new Comparator<double[]>() {
                @Override public int compare(double[] a, double[] b) { return Double.compare(a[0], b[0]); }
            });
            List<Double> xs = new ArrayList<>();
            List<Double> avgYs = new ArrayList<>();
            List<Double> peakYs = new ArrayList<>();
            for (double[] p : pts) { xs.add(p[0]); avgYs.add(p[1]); peakYs.add(p[2]); }
            // Labels are truncated to 25 characters and then made unique. Otherwise two long names
            // with a shared prefix would produce identical peak/avg series names and
            // indistinguishable legend entries.
            String serverLabel = uniqueLabel(truncateLabel(entry.getKey(), 25), usedLabels);
            Color color = PALETTE[colorIdx % PALETTE.length];

            XYSeries peakSeries = chart.addSeries(serverLabel + " (peak)", xs, peakYs);
            peakSeries.setLineColor(color);
            peakSeries.setLineWidth(SERIES_LINE_WIDTH);
            peakSeries.setSmooth(true);
            peakSeries.setMarker(SeriesMarkers.CIRCLE);
            peakSeries.setMarkerColor(color);

            XYSeries avgSeries = chart.addSeries(serverLabel + " (avg)", xs, avgYs);
            avgSeries.setLineColor(color);
            avgSeries.setLineWidth(SERIES_LINE_WIDTH - 0.5f);
            // The avg line is drawn 0.5 px thinner with an 8-on / 5-off dash. Peak and avg for one
            // server share a color, so the dash is the only thing that tells them apart.
            avgSeries.setLineStyle(new BasicStroke(SERIES_LINE_WIDTH - 0.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{8f, 5f}, 0f));
            avgSeries.setSmooth(true);
            avgSeries.setMarker(SeriesMarkers.DIAMOND);
            avgSeries.setMarkerColor(color);

            // The legend entries repeat the series color and dash style, because the in-chart
            // legend is hidden by chartWithLegendBytes.
            legend.add(new LegendEntry(serverLabel + " (peak)", color, false));
            legend.add(new LegendEntry(serverLabel + " (avg)", color, true));
            colorIdx++;
        }

        return chartWithLegendBytes(chart, legend);
    }

    /**
     * Keeps only the top-N servers by their worst (max peak) value across the measured levels,
     * ordered from highest to lowest peak. Used to cap multi-server charts.
     */
    public static LinkedHashMap<String, List<double[]>> topServersByPeak(
            LinkedHashMap<String, List<double[]>> byServer, int n) {
        List<Map.Entry<String, List<double[]>>> entries = new ArrayList<>(byServer.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, List<double[]>>>() {
            @Override
            public int compare(Map.Entry<String, List<double[]>> a, Map.Entry<String, List<double[]>> b) {
                // The arguments are reversed (b before a), which gives a descending sort by worst
                // peak. Collections.sort is stable, so servers with equal peaks keep their input
                // order.
                return Double.compare(maxPeak(b.getValue()), maxPeak(a.getValue()));
            }
        });
        LinkedHashMap<String, List<double[]>> out = new LinkedHashMap<>();
        for (int i = 0; i < entries.size() && i < n; i++) {
            out.put(entries.get(i).getKey(), entries.get(i).getValue());
        }
        return out;
    }

    private static double maxPeak(List<double[]> pts) {
        // The running maximum starts at 0, so a server whose peaks are all zero or negative ranks
        // as 0.
        double m = 0;
        for (double[] p : pts) if (p[2] > m) m = p[2];
        return m;
    }

    private static byte[] createServerCpuFallbackBar(JSONObject data) throws Exception {
        JSONArray servers = data.optJSONArray("servers");
        if (servers == null || servers.length() == 0) return null;

        List<String> names = new ArrayList<>();
        List<Double> cpuValues = new ArrayList<>();

        for (int i = 0; i < servers.length(); i++) {
            JSONObject s = servers.getJSONObject(i);
            // Only servers with a positive peakCpu get a bar. If no server qualifies, the result
            // is null and the chart is omitted.
            double cpu = s.optDouble("peakCpu", 0);
            if (cpu > 0) {
                names.add(truncateLabel(s.optString("serverName", "Server " + (i + 1)), 25));
                cpuValues.add(cpu);
            }
        }

        if (names.isEmpty()) return null;

        CategoryChart chart = new CategoryChartBuilder()
            .width(CHART_WIDTH).height(CHART_HEIGHT)
            .title("Server Peak CPU Utilization")
            .xAxisTitle("Server")
            .yAxisTitle("Peak CPU (%)")
            .build();
        applyCategoryTheme(chart.getStyler());

        chart.getStyler().setAvailableSpaceFill(0.6);
        // The bar axis is fixed at 0–100, like the per-level CPU chart.
        chart.getStyler().setYAxisMax(100.0);
        chart.getStyler().setYAxisMin(0.0);
        chart.getStyler().setLabelsVisible(true);
        chart.getStyler().setLabelsFont(AXIS_TICK_FONT);

        CategorySeries series = chart.addSeries("Peak CPU", names, cpuValues);
        series.setFillColor(PRIMARY);

        return toBytes(chart);
    }

    // ── Server Bandwidth: per-server Avg vs Peak MBps by concurrent user level. Without per-level
    //    data, falls back to a peak bar from servers[].peakNetwork, or to PACKET TOTALS
    //    (TX + RX packets/sec) when servers[] carry no peakNetwork.

    private static byte[] createBandwidth(JSONObject data) throws Exception {
        JSONArray byLevel = data.optJSONArray("bandwidthByUserLevel");
        if (byLevel != null && byLevel.length() > 0) {
            byte[] perLevel = createServerMetricByLevel(byLevel, "bandwidthMBps", "peakBandwidthMBps",
                    "Server Network Bandwidth by Load Level", "Bandwidth (MBps)", 0);
            if (perLevel != null) return perLevel;
        }
        return createBandwidthFallbackBar(data);
    }

    /** Fallback (no per-level data): peak MBps bar from servers[].peakNetwork, else the packets/sec fallback. */
    private static byte[] createBandwidthFallbackBar(JSONObject data) throws Exception {
        JSONArray servers = data.optJSONArray("servers");
        if (servers == null || servers.length() == 0) return null;

        List<String> names = new ArrayList<>();
        List<Double> values = new ArrayList<>();
        String yAxisLabel;
        String title;
        String seriesLabel;

        // Prefer peakNetwork when the servers carry it.
        boolean haveBytes = false;
        for (int i = 0; i < servers.length(); i++) {
            JSONObject s = servers.getJSONObject(i);
            double net = s.optDouble("peakNetwork", 0);
            // Only servers with a positive peakNetwork get a bar.
            if (net > 0) {
                names.add(truncateLabel(s.optString("serverName", "Server " + (i + 1)), 25));
                values.add(net);
                haveBytes = true;
            }
        }

        // Packet totals are used only when no server has a positive peakNetwork. This keeps MBps
        // and packets/sec from ever sharing one chart.
        if (haveBytes) {
            yAxisLabel = "Peak Network (MBps)";
            title = "Server Peak Network Bandwidth";
            seriesLabel = "Peak Network";
        } else {
            // Fall back to packet TOTALS (TX + RX packets/sec).
            yAxisLabel = "Peak Packets/sec (TX + RX)";
            title = "Server Peak Network Activity (packets/sec)";
            seriesLabel = "Peak Packets/sec";
            for (int i = 0; i < servers.length(); i++) {
                JSONObject s = servers.getJSONObject(i);
                double tx = s.optDouble("peakNetworkPacketsTx", 0);
                double rx = s.optDouble("peakNetworkPacketsRx", 0);
                // A server reporting only TX or only RX still counts, because the total only has
                // to be positive.
                double total = tx + rx;
                if (total > 0) {
                    names.add(truncateLabel(s.optString("serverName", "Server " + (i + 1)), 25));
                    values.add(total);
                }
            }
        }

        if (names.isEmpty()) return null;

        CategoryChart chart = new CategoryChartBuilder()
            .width(CHART_WIDTH).height(CHART_HEIGHT)
            .title(title)
            .xAxisTitle("Server")
            .yAxisTitle(yAxisLabel)
            .build();
        applyCategoryTheme(chart.getStyler());

        // Bar value labels so each bar's peak reads directly off the chart, and a slimmer fill.
        chart.getStyler().setAvailableSpaceFill(0.6);
        chart.getStyler().setYAxisMin(0.0);
        chart.getStyler().setLabelsVisible(true);
        chart.getStyler().setLabelsFont(AXIS_TICK_FONT);

        CategorySeries series = chart.addSeries(seriesLabel, names, values);
        series.setFillColor(PALETTE[3]); // teal dark

        return toBytes(chart);
    }

    // ── Server Memory: per-server Avg vs Peak % RAM vs concurrent user level (mirrors Server CPU) ──
    //    Reads the memoryByUserLevel array (rows of {users, serverName, memoryPercent(avg),
    //    peakMemoryPercent}). Callers guard the throw and the null.

    private static byte[] createServerMemory(JSONObject data) throws Exception {
        JSONArray byLevel = data.optJSONArray("memoryByUserLevel");
        if (byLevel == null || byLevel.length() == 0) return null;
        return createServerMetricByLevel(byLevel, "memoryPercent", "peakMemoryPercent",
                "Server Memory Utilization by Load Level", "Memory (%)", 100.0);
    }

    // ── Top Slowest Transactions: concurrent-user RT lines built from the pagesByUserLevel data.
    //    Falls back to a single-run Baseline-vs-Under-Load bar when no per-level data. ──

    private static byte[] createSlowestTransactions(JSONObject data) throws Exception {
        JSONArray pbu = data.optJSONArray("pagesByUserLevel");
        if (pbu != null && pbu.length() > 0) {
            byte[] result = createTransactionsByUserLevelChart(pbu);
            if (result != null) return result;
        }

        // Fallback: single-run Baseline vs Under Load grouped bar chart (no per-user-level data).
        JSONArray txns = data.optJSONArray("transactions");
        if (txns == null || txns.length() == 0) return null;

        List<JSONObject> sorted = jsonArrayToSortedList(txns, "loadDurationMs", 10);
        if (sorted.isEmpty()) return null;
        // Reversing puts the bars in ascending order, so the slowest transaction is drawn last.
        Collections.reverse(sorted);

        List<String> labels = new ArrayList<>();
        List<Double> baselineValues = new ArrayList<>();
        List<Double> loadValues = new ArrayList<>();

        for (JSONObject txn : sorted) {
            labels.add(truncateLabel(txn.optString("endpoint", "?"), 35));
            baselineValues.add(txn.optLong("baselineDurationMs", 0) / 1000.0);
            loadValues.add(txn.optLong("loadDurationMs", 0) / 1000.0);
        }

        CategoryChart chart = new CategoryChartBuilder()
            .width(CHART_WIDTH).height(CHART_HEIGHT)
            .title("Top 10 Slowest Transactions")
            .xAxisTitle("")
            .yAxisTitle("Duration (s)")
            .build();
        applyCategoryTheme(chart.getStyler());

        chart.getStyler().setAvailableSpaceFill(0.7);
        // This places the Baseline and Under Load bars side by side instead of drawing one over
        // the other.
        chart.getStyler().setOverlapped(false);
        chart.getStyler().setYAxisMin(0.0);

        CategorySeries baselineSeries = chart.addSeries("Baseline", labels, baselineValues);
        baselineSeries.setFillColor(PALETTE[0]);

        CategorySeries loadSeries = chart.addSeries("Under Load", labels, loadValues);
        loadSeries.setFillColor(SECONDARY);

        return toBytes(chart);
    }

    private static byte[] createTransactionsByUserLevelChart(JSONArray pbu) throws Exception {
        // Reuses the same series builder the slowest-pages chart uses.
        Map<String, List<double[]>> seriesByLabel = buildPagesByUserLevelSeries(pbu);
        if (seriesByLabel.isEmpty()) return null;

        // Rank by RT at the HIGHEST measured concurrent-user level, then keep the top slowest.
        int maxUserLevel = 0;
        for (List<double[]> points : seriesByLabel.values()) {
            for (double[] pt : points) {
                if ((int) pt[0] > maxUserLevel) maxUserLevel = (int) pt[0];
            }
        }
        final int peakLevel = maxUserLevel;

        List<Map.Entry<String, List<double[]>>> entries = new ArrayList<>(seriesByLabel.entrySet());
        Collections.sort(entries, new Comparator<Map.Entry<String, List<double[]>>>() {
            @Override
            public int compare(Map.Entry<String, List<double[]>> a, Map.Entry<String, List<double[]>> b) {
                // Series are ranked by their duration at the single highest user level seen across
                // all series, with the slowest first.
                return Double.compare(getRtAtLevel(b.getValue(), peakLevel), getRtAtLevel(a.getValue(), peakLevel));
            }
        });
        // Keep the 7 slowest series.
        final int topN = 7;
        // No more than 7 series are drawn, which stays under the palette size so colors never
        // repeat.
        int limit = Math.min(topN, entries.size());

        XYChart chart = new XYChartBuilder()
            .width(CHART_WIDTH).height(CHART_HEIGHT)
            .title("Slowest Transactions by Load Level")
            .xAxisTitle("Concurrent Users")
            .yAxisTitle("Avg Duration (s)")
            .build();
        applyXYTheme(chart.getStyler());
        chart.getStyler().setYAxisDecimalPattern("#,##0.00");
        chart.getStyler().setXAxisDecimalPattern("#,##0");
        chart.getStyler().setYAxisMin(0.0);

        int colorIdx = 0;
        List<LegendEntry> legend = new ArrayList<>();
        for (int i = 0; i < limit; i++) {
            Map.Entry<String, List<double[]>> entry = entries.get(i);
            List<Double> xUsers = new ArrayList<>();
            List<Double> yDur = new ArrayList<>();
            for (double[] pt : entry.getValue()) {
                xUsers.add(pt[0]);
                yDur.add(pt[1]);
            }
            Color color = PALETTE[colorIdx % PALETTE.length];
            XYSeries series = chart.addSeries(entry.getKey(), xUsers, yDur);
            series.setLineColor(color);
            series.setMarkerColor(color);
            series.setLineWidth(2.0f);
            series.setMarker(SeriesMarkers.CIRCLE);
            legend.add(new LegendEntry(entry.getKey(), color, false));
            colorIdx++;
        }

        // Legend is rendered as a separate strip below the plot.
        return chartWithLegendBytes(chart, legend);
    }

    /**
     * Returns the avg-duration (s) a series records at exactly {@code userLevel}; falls back to
     * its highest measured point if it has none at that level. Used to rank series by the
     * duration under the heaviest load rather than the cross-level max.
     */
    private static double getRtAtLevel(List<double[]> points, int userLevel) {
        double best = 0;
        for (double[] pt : points) {
            // The user count is truncated to int before the comparison. The first point at the
            // level wins. If no point matches, the series' largest duration is returned. For
            // example, with points {50, 1.2} and {100, 3.4}, level 200 returns 3.4.
            if ((int) pt[0] == userLevel) return pt[1];
            if (pt[1] > best) best = pt[1];
        }
        return best;
    }

    // ── Top Slowest Pages: concurrent-user response time lines or fallback bar chart ──

    private static byte[] createSlowestPages(JSONObject data) throws Exception {
        JSONArray pbu = data.optJSONArray("pagesByUserLevel");
        if (pbu != null && pbu.length() > 0) {
            byte[] result = createPagesByUserLevelChart(pbu, data);
            if (result != null) return result;
        }

        // Fallback: single-run bar chart (no per-user-level data)
        JSONArray pages = data.optJSONArray("pages");
        if (pages == null || pages.length() == 0) return null;

        List<JSONObject> sorted = jsonArrayToSortedList(pages, "avgDurationMs", 10);
        if (sorted.isEmpty()) return null;
        Collections.reverse(sorted);

        List<String> labels = new ArrayList<>();
        List<Double> durations = new ArrayList<>();

        for (JSONObject page : sorted) {
            labels.add(truncateLabel(page.optString("pageName", "?"), 35));
            durations.add(page.optLong("avgDurationMs", 0) / 1000.0);
        }

        CategoryChart chart = new CategoryChartBuilder()
            .width(CHART_WIDTH).height(CHART_HEIGHT)
            .title("Top 10 Slowest Pages")
            .xAxisTitle("")
            .yAxisTitle("Avg Duration (s)")
            .build();
        applyCategoryTheme(chart.getStyler());

        chart.getStyler().setAvailableSpaceFill(0.6);
        chart.getStyler().setYAxisMin(0.0);

        CategorySeries series = chart.addSeries("Avg Duration", labels, durations);
        series.setFillColor(PALETTE[0]);

        return toBytes(chart);
    }

    // ── Worst-Degrading Page: response-time curve across user levels ──

    private static byte[] createWorstPage(JSONObject data) throws Exception {
        JSONObject worst = data.optJSONObject("worstPage");
        if (worst == null) return null;
        JSONArray points = worst.optJSONArray("points");
        if (points == null || points.length() < 2) return null;

        List<Double> xUsers = new ArrayList<>();
        List<Double> yDur = new ArrayList<>();
        for (int i = 0; i < points.length(); i++) {
            JSONObject pt = points.optJSONObject(i);
            if (pt == null) continue;
            int users = pt.optInt("userLevel", 0);
            long avgMs = pt.optLong("avgDurationMs", 0);
            // Points with a non-positive user count or duration are dropped. At least two must
            // remain, or no chart is drawn. Points are plotted in array order.
            if (users > 0 && avgMs > 0) {
                xUsers.add((double) users);
                yDur.add(avgMs / 1000.0);
            }
        }
        if (xUsers.size() < 2) return null;

        String pageName = worst.optString("pageName", "Worst page");
        String worstTestCase = worst.optString("testCase", "");
        // The test case is appended before truncation, so a long page name can push it past 40
        // characters and cut it off.
        if (!worstTestCase.isEmpty()) pageName += " (" + worstTestCase + ")";
        pageName = truncateLabel(pageName, 40);

        XYChart chart = new XYChartBuilder()
            .width(CHART_WIDTH).height(CHART_HEIGHT)
            .title("Worst-Degrading Page Response Time")
            .xAxisTitle("Concurrent Users")
            .yAxisTitle("Avg Duration (s)")
            .build();
        applyXYTheme(chart.getStyler());
        // Fixed 2-decimal y-axis labels.
        chart.getStyler().setYAxisDecimalPattern("#,##0.00");
        chart.getStyler().setXAxisDecimalPattern("#,##0");
        chart.getStyler().setYAxisMin(0.0);

        Color color = PALETTE[0];
        XYSeries series = chart.addSeries(pageName, xUsers, yDur);
        series.setLineColor(color);
        series.setMarkerColor(color);
        series.setLineWidth(2.0f);
        series.setMarker(SeriesMarkers.CIRCLE);

        List<LegendEntry> legend = new ArrayList<>();
        legend.add(new LegendEntry(pageName, color, false));
        return chartWithLegendBytes(chart, legend);
    }

    private static byte[] createPagesByUserLevelChart(JSONArray pbu, JSONObject data) throws Exception {
        Map<String, List<double[]>> seriesByLabel = buildPagesByUserLevelSeries(pbu);
        if (seriesByLabel.isEmpty()) return null;

        XYChart chart = new XYChartBuilder()
            .width(CHART_WIDTH).height(CHART_HEIGHT)
            .title("Page Response Times by User Level")
            .xAxisTitle("Concurrent Users")
            .yAxisTitle("Avg Duration (s)")
            .build();
        applyXYTheme(chart.getStyler());
        // Fixed 2-decimal y-axis labels.
        chart.getStyler().setYAxisDecimalPattern("#,##0.00");
        chart.getStyler().setXAxisDecimalPattern("#,##0");
        chart.getStyler().setYAxisMin(0.0);

        int colorIdx = 0;
        List<LegendEntry> legend = new ArrayList<>();
        for (Map.Entry<String, List<double[]>> entry : seriesByLabel.entrySet()) {
            List<Double> xUsers = new ArrayList<>();
            List<Double> yDur = new ArrayList<>();
            for (double[] pt : entry.getValue()) {
                xUsers.add(pt[0]);
                yDur.add(pt[1]);
            }

            // This chart has no series cap, so colors repeat after every eighth series.
            Color color = PALETTE[colorIdx % PALETTE.length];
            XYSeries series = chart.addSeries(entry.getKey(), xUsers, yDur);
            series.setLineColor(color);
            series.setMarkerColor(color);
            series.setLineWidth(2.0f);
            series.setMarker(SeriesMarkers.CIRCLE);
            legend.add(new LegendEntry(entry.getKey(), color, false));
            colorIdx++;
        }

        // Bottom legend strip (see createTransactionsByUserLevelChart).
        return chartWithLegendBytes(chart, legend);
    }

    /**
     * Builds the per-page Avg Duration series across concurrent-user levels. Each display label
     * maps to a sorted list of {@code double[]{users, avgDurSec}} points. When the same page name
     * appears under more than one test case, the test case is appended to the label so the
     * lines stay distinguishable in the legend.
     *
     * <p>The fold aggregates by {@code (testCase, pageName)} first — averaging across the
     * samples at one level — then, for any page name shared by multiple test cases, labels
     * each test case's series as {@code "pageName (testCase)"}.
     */
    public static Map<String, List<double[]>> buildPagesByUserLevelSeries(JSONArray pbu) {
        // A null input returns an empty map, never null, so callers can test isEmpty() directly.
        if (pbu == null) return new LinkedHashMap<>();

        // Pass 1: sum + count per (testCase \u001F pageName) per user level.
        Map<String, Map<Integer, double[]>> byKey = new LinkedHashMap<>();   // value = [sumSec, count]
        Map<String, String> pageNameOf = new HashMap<>();
        Map<String, String> testCaseOf = new HashMap<>();
        Map<String, Set<String>> testCasesPerPage = new HashMap<>();

        for (int i = 0; i < pbu.length(); i++) {
            JSONObject pt = pbu.optJSONObject(i);
            if (pt == null) continue;
            String pageName = pt.optString("pageName", "?");
            String testCase = pt.optString("testCase", "");
            int userLevel = pt.optInt("userLevel", 0);
            long avgDurMs = pt.optLong("avgDurationMs", 0);
            // Rows without a positive user level or a positive duration are dropped entirely. A
            // page whose rows are all dropped gets no series.
            if (userLevel <= 0 || avgDurMs <= 0) continue;

            // The U+001F unit-separator control character joins test case and page name into one
            // key, so a pair like ("a", "b c") cannot produce the same key as ("a b", "c"). Each
            // (testCase, pageName) pair becomes its own series.
            String key = testCase + '\u001F' + pageName;
            Map<Integer, double[]> levels = byKey.get(key);
            if (levels == null) {
                levels = new LinkedHashMap<>();
                byKey.put(key, levels);
                pageNameOf.put(key, pageName);
                testCaseOf.put(key, testCase);
            }
            double[] acc = levels.get(userLevel);
            if (acc == null) { acc = new double[]{0, 0}; levels.put(userLevel, acc); }
            acc[0] += avgDurMs / 1000.0;
            acc[1] += 1;

            Set<String> tcs = testCasesPerPage.get(pageName);
            if (tcs == null) { tcs = new HashSet<>(); testCasesPerPage.put(pageName, tcs); }
            tcs.add(testCase);
        }

        // Pass 2: emit a labelled, ordered series per (testCase, pageName).
        Map<String, List<double[]>> out = new LinkedHashMap<>();
        Set<String> usedLabels = new HashSet<>();
        // Series come out in the order each (testCase, pageName) pair first appears in the input.
        for (Map.Entry<String, Map<Integer, double[]>> e : byKey.entrySet()) {
            String pageName = pageNameOf.get(e.getKey());
            String testCase = testCaseOf.get(e.getKey());
            Set<String> tcs = testCasesPerPage.get(pageName);
            // A page counts as ambiguous only when it appears under two or more test cases. The
            // empty test case counts as one of them, but it never gets a " ()" suffix.
            boolean ambiguous = tcs != null && tcs.size() > 1;
            String raw = (ambiguous && testCase != null && !testCase.isEmpty())
                ? pageName + " (" + testCase + ")" : pageName;
            // Dedupe: two distinct names can truncate to the SAME label after
            // truncateLabel(raw, 40) (e.g. two long names sharing a 40-char
            // prefix). Colliding labels get a " #n" suffix; no-op when there
            // is no collision.
            String label = uniqueLabel(truncateLabel(raw, 40), usedLabels);

            List<double[]> points = new ArrayList<>();
            for (Map.Entry<Integer, double[]> le : e.getValue().entrySet()) {
                // The point's y value is the plain mean of the sample averages at this level, not
                // weighted by request count. For example, samples of 1200 ms and 1800 ms at 50
                // users give {50, 1.5}.
                points.add(new double[]{le.getKey(), le.getValue()[0] / le.getValue()[1]});
            }
            // Levels are stored in first-seen order, so they are sorted by user count here before
            // plotting.
            Collections.sort(points, new Comparator<double[]>() {
                @Override public int compare(double[] a, double[] b) { return Double.compare(a[0], b[0]); }
            });
            out.put(label, points);
        }
        return out;
    }

    /**
     * Returns {@code base} if it has not been taken yet, otherwise the smallest
     * {@code base #n} (n ≥ 2) that hasn't, and records whichever was returned in
     * {@code used}. Keeps distinct source names that truncate to one rendered
     * label from collapsing into identical-looking series.
     */
    private static String uniqueLabel(String base, Set<String> used) {
        // Set.add returns false when the label is already taken, which moves on to numbered
        // candidates. For example, a second "Checkout" becomes "Checkout #2" and a third becomes
        // "Checkout #3". The loop always ends because the set is finite.
        if (used.add(base)) return base;
        for (int n = 2; ; n++) {
            String candidate = base + " #" + n;
            if (used.add(candidate)) return candidate;
        }
    }

    // ── Top Errors by Count: bar chart ──

    private static byte[] createErrorBars(JSONObject data) throws Exception {
        JSONArray errors = data.optJSONArray("errors");
        if (errors == null || errors.length() == 0) return null;

        List<JSONObject> sorted = jsonArrayToSortedList(errors, "count", 10);
        if (sorted.isEmpty()) return null;
        Collections.reverse(sorted);

        List<String> labels = new ArrayList<>();
        List<Double> counts = new ArrayList<>();
        Set<String> usedLabels = new HashSet<>();

        for (JSONObject err : sorted) {
            String label = truncateLabel(err.optString("description", "Unknown"), 50);
            // Deduplicate labels — duplicate category values cause CategoryChart to overwrite data
            if (usedLabels.contains(label)) {
                // The suffix number is the count of labels already kept plus one. So if the third
                // kept label repeats an earlier one, it becomes "label (3)".
                label = label + " (" + (usedLabels.size() + 1) + ")";
            }
            usedLabels.add(label);
            labels.add(label);
            // The count is read as a long, so fractional counts are truncated.
            counts.add((double) err.optLong("count", 0));
        }

        CategoryChart chart = new CategoryChartBuilder()
            .width(CHART_WIDTH).height(CHART_HEIGHT)
            .title("Top Errors by Count")
            .xAxisTitle("")
            .yAxisTitle("Error Count")
            .build();
        applyCategoryTheme(chart.getStyler());

        chart.getStyler().setAvailableSpaceFill(0.7);
        chart.getStyler().setYAxisMin(0.0);
        // There is only one series here, so a legend would add nothing.
        chart.getStyler().setLegendVisible(false);

        CategorySeries series = chart.addSeries("Errors", labels, counts);
        series.setFillColor(DANGER);

        return toBytes(chart);
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // THEMING
    // ═══════════════════════════════════════════════════════════════════════════

    private static void applyXYTheme(XYStyler styler) {
        applyCommonTheme(styler);
        styler.setDefaultSeriesRenderStyle(XYSeries.XYSeriesRenderStyle.Line);
        // The marker size applies to every XY chart, including the CIRCLE and DIAMOND markers on
        // the per-level lines.
        styler.setMarkerSize(7);
    }

    private static void applyCategoryTheme(CategoryStyler styler) {
        applyCommonTheme(styler);
        styler.setDefaultSeriesRenderStyle(CategorySeries.CategorySeriesRenderStyle.Bar);
        // The 30° rotation keeps long category labels from overlapping along the x axis.
        styler.setXAxisLabelRotation(30);
    }

    private static void applyCommonTheme(Styler styler) {
        // Backgrounds
        styler.setChartBackgroundColor(CHART_BG);
        styler.setPlotBackgroundColor(PLOT_BG);
        styler.setChartFontColor(TEXT_DARK);

        // Title
        styler.setChartTitleFont(TITLE_FONT);

        // Legend — horizontal layout below the plot
        styler.setLegendFont(LEGEND_FONT);
        styler.setLegendPosition(Styler.LegendPosition.OutsideS);
        styler.setLegendLayout(Styler.LegendLayout.Horizontal);
        // Using the background color for the border makes the legend box borderless.
        styler.setLegendBorderColor(CHART_BG);
        styler.setLegendBackgroundColor(CHART_BG);

        // No plot border
        styler.setPlotBorderVisible(false);
        styler.setAntiAlias(true);
        // These are only the default colors; explicit per-series colors set later override them.
        styler.setSeriesColors(PALETTE);

        // Axes (AxesChartStyler: XY and Category share this surface)
        if (styler instanceof AxesChartStyler) {
            AxesChartStyler axesStyler = (AxesChartStyler) styler;
            axesStyler.setAxisTitleFont(AXIS_TITLE_FONT);
            axesStyler.setAxisTickLabelsFont(AXIS_TICK_FONT);
            axesStyler.setAxisTickLabelsColor(AXIS_LABEL);
            // Light grid lines and tick marks
            axesStyler.setPlotGridLinesColor(GRID_LINE);
            axesStyler.setAxisTickMarksColor(AXIS_LINE);
            axesStyler.setPlotGridLinesVisible(true);
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // ANNOTATIONS
    // ═══════════════════════════════════════════════════════════════════════════

    private static void addAnalysisWindowAnnotations(XYChart chart, JSONObject data, List<Double> xMinutes) {
        JSONObject aw = data.optJSONObject("analysisWindow");
        if (aw == null) return;

        long startMs = aw.optLong("startTimeMs", 0);
        long endMs = aw.optLong("endTimeMs", 0);
        // Both bounds must be positive for any marker to be drawn. A missing endTimeMs defaults to
        // 0 here, so a start-only window draws nothing.
        if (startMs <= 0 || endMs <= 0) return;

        // Marker positions are converted to minutes to match the x axis. For example, 90000 ms
        // becomes 1.5.
        double startMin = startMs / 60000.0;
        double endMin = endMs / 60000.0;

        // A failure while adding the markers is swallowed, so the timeline still renders without
        // them.
        try {
            AnnotationLine startLine = new AnnotationLine(startMin, true, false);
            chart.addAnnotation(startLine);

            AnnotationLine endLine = new AnnotationLine(endMin, true, false);
            chart.addAnnotation(endLine);
        } catch (Exception e) {
            // Window markers are optional — silently skip on failure
        }
    }

    // ═══════════════════════════════════════════════════════════════════════════
    // HELPERS
    // ═══════════════════════════════════════════════════════════════════════════

    @FunctionalInterface
    interface ChartGenerator {
        byte[] generate() throws Exception;
    }

    /**
     * Font metrics for measuring legend text — the SAME LEGEND_FONT the strip renders, so wrap
     * decisions match the pixels actually drawn.
     */
    private static FontMetrics legendFontMetrics() {
        // A 1×1 off-screen image supplies a Graphics2D for measuring text without any display,
        // which works in headless mode.
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scratch.createGraphics();
        g.setFont(LEGEND_FONT);
        FontMetrics fm = g.getFontMetrics();
        g.dispose();
        return fm;
    }

    /** Width in px of one legend entry: swatch + gap + label. */
    private static int legendEntryWidth(LegendEntry e, FontMetrics fm) {
        // A null label measures as an empty string, matching how drawLegendStrip draws it.
        return LEG_SWATCH_W + LEG_SWATCH_GAP + fm.stringWidth(e.label == null ? "" : e.label);
    }

    /**
     * Greedy left-to-right layout of legend entries into rows that fit {@code totalWidth}. Returns a
     * list of rows; each row is a list of entry indices in the order they wrap. Package-private so
     * tests can assert "this many entries for width W → N rows" deterministically without rendering.
     */
    static List<List<Integer>> layoutLegendRows(List<LegendEntry> entries, int totalWidth, FontMetrics fm) {
        List<List<Integer>> rows = new ArrayList<>();
        if (entries == null || entries.isEmpty()) return rows;
        // Side padding is taken from both edges. For example, a width of 1000 leaves 960 px per
        // row.
        int available = totalWidth - LEG_SIDE_PAD * 2;
        List<Integer> cur = new ArrayList<>();
        int curW = 0;
        for (int i = 0; i < entries.size(); i++) {
            int w = legendEntryWidth(entries.get(i), fm);
            int add = cur.isEmpty() ? w : LEG_ENTRY_GAP + w;
            // An entry wider than the available width still gets a row of its own; it is never
            // dropped or split.
            if (!cur.isEmpty() && curW + add > available) {
                rows.add(cur);
                cur = new ArrayList<>();
                curW = 0;
                add = w; // first entry on a fresh row never gets a leading gap
            }
            cur.add(i);
            curW += add;
        }
        // The last partial row is flushed here. Empty or null input returns no rows.
        if (!cur.isEmpty()) rows.add(cur);
        return rows;
    }

    /** Convenience overload that measures against the renderer's LEGEND_FONT. */
    public static List<List<Integer>> layoutLegendRows(List<LegendEntry> entries, int totalWidth) {
        return layoutLegendRows(entries, totalWidth, legendFontMetrics());
    }

    /**
     * Renders a multi-row colored legend strip into a new image. Each entry draws a line swatch
     * (solid/dashed) + a label (see {@link LegendEntry}) — entries wrap onto additional rows
     * (centered) when they don't fit. The strip is {@code totalWidth} wide (pass the rendered
     * image width).
     */
    public static BufferedImage drawLegendStrip(List<LegendEntry> entries, int totalWidth) {
        FontMetrics fm = legendFontMetrics();
        List<List<Integer>> rows = layoutLegendRows(entries, totalWidth, fm);
        // Row height: one line of text + vertical padding. Single-line labels keep this row-uniform.
        int rowH = fm.getHeight() + LEG_ROW_VPAD;
        // At least one row height is always reserved, so an empty legend still produces a blank
        // strip rather than a zero-height image.
        int height = LEG_TOP_PAD + Math.max(1, rows.size()) * rowH + LEG_BOTTOM_PAD;

        // Filling with CHART_BG first matches the chart background, so the seam with the plot
        // above does not show.
        BufferedImage img = new BufferedImage(totalWidth, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(CHART_BG);
        g.fillRect(0, 0, totalWidth, height);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(LEGEND_FONT);

        BasicStroke solid = new BasicStroke(2.5f);
        BasicStroke dashed = new BasicStroke(2.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f, new float[]{6f, 4f}, 0f);

        int y = LEG_TOP_PAD;
        for (List<Integer> row : rows) {
            // Center the row horizontally as a block.
            int rowW = 0;
            for (int k = 0; k < row.size(); k++) {
                rowW += legendEntryWidth(entries.get(row.get(k)), fm) + (k > 0 ? LEG_ENTRY_GAP : 0);
            }
            // Rows are centered, but never start left of the side pad. An overwide single entry
            // therefore runs off the right edge instead of the left.
            int x = Math.max(LEG_SIDE_PAD, (totalWidth - rowW) / 2);
            // This puts the swatch at half the text line height, which lines it up with the label
            // drawn on the ascent baseline.
            int lineY = y + fm.getHeight() / 2; // center the swatch on the single text line
            int baseline = y + fm.getAscent();
            for (int idx : row) {
                LegendEntry e = entries.get(idx);
                g.setColor(e.color);
                g.setStroke(e.dashed ? dashed : solid);
                g.drawLine(x, lineY, x + LEG_SWATCH_W, lineY);
                g.setColor(TEXT_DARK);
                g.drawString(e.label == null ? "" : e.label,
                        x + LEG_SWATCH_W + LEG_SWATCH_GAP, baseline);
                x += legendEntryWidth(e, fm) + LEG_ENTRY_GAP;
            }
            y += rowH;
        }
        g.dispose();
        return img;
    }

    /**
     * Hides the in-chart legend, renders the plot, and stacks a legend strip — sized to the
     * plot's own width — beneath it, re-encoded as one PNG.
     */
    private static byte[] chartWithLegendBytes(XYChart chart, List<LegendEntry> entries) throws IOException {
        // The built-in legend is hidden before rendering, so the entries appear only once, in the
        // strip below.
        chart.getStyler().setLegendVisible(false);
        BufferedImage plot = BitmapEncoder.getBufferedImage(chart);
        // The strip is sized to the rendered plot width, so both images line up when stacked.
        BufferedImage strip = drawLegendStrip(entries, plot.getWidth());
        BufferedImage combined = stackVertically(plot, strip);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(combined, "png", bos);
        return bos.toByteArray();
    }

    private static BufferedImage stackVertically(BufferedImage top, BufferedImage bottom) {
        // The combined width is the wider of the two images, and any gap is filled with the
        // background color.
        int w = Math.max(top.getWidth(), bottom.getWidth());
        int h = top.getHeight() + bottom.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setColor(CHART_BG);
        g.fillRect(0, 0, w, h);
        g.drawImage(top, 0, 0, null);
        g.drawImage(bottom, 0, top.getHeight(), null);
        g.dispose();
        return out;
    }

    private static byte[] toBytes(XYChart chart) throws IOException {
        return BitmapEncoder.getBitmapBytes(chart, BitmapEncoder.BitmapFormat.PNG);
    }

    private static byte[] toBytes(CategoryChart chart) throws IOException {
        return BitmapEncoder.getBitmapBytes(chart, BitmapEncoder.BitmapFormat.PNG);
    }

    private static void tryGenerate(Map<String, byte[]> charts, String id, ChartGenerator gen) {
        try {
            byte[] png = gen.generate();
            // A generator returns null when its data is missing or too sparse; that case is
            // skipped silently rather than logged.
            if (png != null && png.length > 0) {
                charts.put(id, png);
            }
        } catch (Exception e) {
            System.err.println("ReportChartFactory: Failed to generate chart '" + id + "': " + e.getMessage());
        }
    }

    private static List<JSONObject> jsonArrayToSortedList(JSONArray arr, final String field, int limit) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            // Objects with a missing or non-positive value in the field are dropped before
            // sorting.
            if (obj.optLong(field, 0) > 0) {
                list.add(obj);
            }
        }
        Collections.sort(list, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                // b is compared before a, so the sort is descending: the largest value comes
                // first.
                return Long.compare(b.optLong(field, 0), a.optLong(field, 0));
            }
        });
        if (list.size() > limit) {
            list = list.subList(0, limit);
        }
        // The result is copied into a fresh list, detached from the subList view, so callers can
        // reverse or modify it freely.
        return new ArrayList<>(list);
    }

    private static String truncateLabel(String label, int maxLen) {
        if (label == null) return "?";
        if (label.length() <= maxLen) return label;
        // The result is exactly maxLen characters, including the "...". For example, maxLen 40
        // keeps 37 characters. maxLen must be at least 3. A null label becomes "?".
        return label.substring(0, maxLen - 3) + "...";
    }

    private static Color withAlpha(Color c, int alpha) {
        return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
    }
}
