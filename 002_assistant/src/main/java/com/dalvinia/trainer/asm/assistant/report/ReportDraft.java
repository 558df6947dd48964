package com.dalvinia.trainer.asm.assistant.report;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * ReportDraft is the container for all content in a performance report
 * during the generation lifecycle.
 *
 * <p>It holds the extracted ReportData and a map of SectionContent
 * instances, one per report section. Standard section IDs are given
 * by fixed constants.
 *
 * <p>This class is mutable.
 */
public class ReportDraft implements Serializable {

    private static final long serialVersionUID = 1L;

    // Standard section IDs
    public static final String SECTION_EXEC_SUMMARY = "exec_summary";
    public static final String SECTION_RESPONSE_TIME = "response_time";
    public static final String SECTION_SERVER_CORRELATION = "server_correlation";
    public static final String SECTION_TRANSACTION_ANALYSIS = "transaction_analysis";
    public static final String SECTION_PAGE_ANALYSIS = "page_analysis";
    public static final String SECTION_ERROR_ANALYSIS = "error_analysis";
    public static final String SECTION_RECOMMENDATIONS = "recommendations";
    public static final String SECTION_STRESS_APPENDIX = "stress_appendix";

    private final ReportData _reportData;
    /**
     * Insertion order is the section order used by getSectionIds, getDirtySections and the
     * narrative pass.
     */
    private final Map<String, SectionContent> _sections;
    private final Map<String, byte[]> _charts;
    private LifecycleState _lifecycleState;
    private ReportConfiguration _reportConfig;
    /**
     * Volatile because the narrative background thread sets it while other threads may read it.
     */
    private volatile boolean _dataOnlyReport;
    private final long _createdAt;
    /**
     * Updated only by the setters in this class. Adding sections or changing their content does
     * not touch it.
     */
    private long _lastModifiedAt;

    /** Lifecycle state of the report draft. */
    public enum LifecycleState {
        COLLECTING_DATA,
        RENDERING_PREVIEW,
        STREAMING_NARRATIVE,
        PREVIEW_READY,
        EDITING,
        EXPORTED
    }

    /**
     * Creates a ReportDraft with the given report data.
     *
     * @param reportData the ReportData payload
     */
    public ReportDraft(ReportData reportData) {
        if (reportData == null) {
            throw new IllegalArgumentException("reportData must not be null");
        }
        _reportData = reportData;
        _sections = new LinkedHashMap<String, SectionContent>();
        _charts = new LinkedHashMap<String, byte[]>();
        _lifecycleState = LifecycleState.COLLECTING_DATA;
        // Starts with defaults so getReportConfig never returns null; setReportConfig keeps that
        // rule.
        _reportConfig = ReportConfiguration.getDefault();
        _createdAt = System.currentTimeMillis();
        _lastModifiedAt = _createdAt;
    }

    /**
     * Returns the ReportData payload for this draft.
     */
    public ReportData getReportData() {
        return _reportData;
    }

    /**
     * Returns the current lifecycle state.
     */
    public LifecycleState getLifecycleState() {
        return _lifecycleState;
    }

    /**
     * Returns the report configuration.
     */
    public ReportConfiguration getReportConfig() {
        return _reportConfig;
    }

    /**
     * Sets the report configuration.
     *
     * @param config the configuration (must not be null)
     */
    public void setReportConfig(ReportConfiguration config) {
        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }
        _reportConfig = config;
        _lastModifiedAt = System.currentTimeMillis();
    }

    /**
     * Sets the lifecycle state.
     *
     * @param state the new lifecycle state
     */
    public void setLifecycleState(LifecycleState state) {
        // No transition is checked; any state may follow any other.
        _lifecycleState = state;
        _lastModifiedAt = System.currentTimeMillis();
    }

    /**
     * Returns the SectionContent for a given section ID.
     *
     * @param sectionId the section identifier
     * @return the SectionContent, or null if not found
     */
    public SectionContent getSection(String sectionId) {
        return _sections.get(sectionId);
    }

    /**
     * Adds a new section with the given ID. If a section with
     * this ID already exists, it is not replaced.
     *
     * @param sectionId the section identifier
     */
    public void addSection(String sectionId) {
        // Idempotent: an existing section keeps its content and its position in the order.
        if (!_sections.containsKey(sectionId)) {
            _sections.put(sectionId, new SectionContent(sectionId));
        }
    }

    /**
     * Returns all section IDs in insertion order.
     */
    public Set<String> getSectionIds() {
        // A read-only live view; it reflects sections added later, and adding a section while a
        // caller iterates it fails.
        return Collections.unmodifiableSet(_sections.keySet());
    }

    /**
     * Returns a map of section ID to content for sections that have
     * changed since the given version map. A section is "changed" if
     * its version is greater than the version recorded in the map.
     *
     * <p>Sections not present in {@code lastPushedVersions} are considered
     * dirty (they haven't been pushed yet).
     *
     * @param lastPushedVersions map of section ID to the last pushed version
     * @return map of dirty sections (never null, may be empty)
     */
    public Map<String, SectionContent> getDirtySections(Map<String, Long> lastPushedVersions) {
        Map<String, SectionContent> dirty = new LinkedHashMap<String, SectionContent>();
        for (Map.Entry<String, SectionContent> entry : _sections.entrySet()) {
            // lastPushedVersions must not be null. An empty map marks every section dirty, as does
            // a section pushed at version 3 that is now at version 4.
            Long lastPushed = lastPushedVersions.get(entry.getKey());
            long currentVersion = entry.getValue().getVersion();
            if (lastPushed == null || currentVersion > lastPushed) {
                dirty.put(entry.getKey(), entry.getValue());
            }
        }
        return dirty;
    }

    /**
     * Stores a chart PNG for a given chart key.
     *
     * @param chartKey the chart identifier
     * @param pngBytes the PNG byte array
     */
    public void setChart(String chartKey, byte[] pngBytes) {
        // The array is stored as given, and getChart returns that same array. Changes to it after
        // the call show up in the draft.
        _charts.put(chartKey, pngBytes);
        _lastModifiedAt = System.currentTimeMillis();
    }

    /**
     * Returns the PNG byte array for a given chart key.
     *
     * @param chartKey the chart identifier
     * @return PNG bytes, or null if not present
     */
    public byte[] getChart(String chartKey) {
        return _charts.get(chartKey);
    }

    /**
     * Returns all stored charts as an unmodifiable map.
     */
    public Map<String, byte[]> getCharts() {
        // The map is read-only, but the byte arrays inside it are the stored ones.
        return Collections.unmodifiableMap(_charts);
    }

    /**
     * Returns the creation timestamp.
     */
    public long getCreatedAt() {
        return _createdAt;
    }

    /**
     * Returns the last modified timestamp.
     */
    public long getLastModifiedAt() {
        return _lastModifiedAt;
    }

    /**
     * Initializes all standard sections. Call this before generation
     * to ensure all sections exist.
     */
    public void initializeStandardSections() {
        // This call order sets the report's section order. Calling it again keeps existing
        // sections and only adds missing ones.
        addSection(SECTION_EXEC_SUMMARY);
        addSection(SECTION_RESPONSE_TIME);
        addSection(SECTION_SERVER_CORRELATION);
        addSection(SECTION_TRANSACTION_ANALYSIS);
        addSection(SECTION_PAGE_ANALYSIS);
        addSection(SECTION_ERROR_ANALYSIS);
        addSection(SECTION_RECOMMENDATIONS);
        addSection(SECTION_STRESS_APPENDIX);
    }

    /**
     * Returns whether this draft was generated in data-only report mode.
     */
    public boolean isDataOnlyReport() {
        return _dataOnlyReport;
    }

    /**
     * Sets whether this draft is a data-only report.
     *
     * @param dataOnly true if the report has no AI-generated content
     */
    public void setDataOnlyReport(boolean dataOnly) {
        _dataOnlyReport = dataOnly;
        _lastModifiedAt = System.currentTimeMillis();
    }
}
