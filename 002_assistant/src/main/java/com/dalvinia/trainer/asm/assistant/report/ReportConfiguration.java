package com.dalvinia.trainer.asm.assistant.report;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Report configuration settings for output customization.
 *
 * Holds user-configurable report parameters including author/branding info,
 * thresholds, section visibility, and appendix options.
 *
 * Persisted as a .properties file.
 */
public class ReportConfiguration implements Serializable {

    /**
     * Fixed at 1 so serialized instances stay readable while the field layout is unchanged.
     */
    private static final long serialVersionUID = 1L;

    // Property key constants
    private static final String KEY_AUTHOR_NAME = "authorName";
    private static final String KEY_ORGANIZATION_NAME = "organizationName";
    private static final String KEY_LOGO_PATH = "logoPath";
    private static final String KEY_RESPONSE_TIME_THRESHOLD_MS = "responseTimeThresholdMs";
    private static final String KEY_INCLUDE_STRESS_APPENDIX = "includeStressAppendix";
    private static final String KEY_INCLUDE_SERVER_CORRELATION = "includeServerCorrelation";
    // Section visibility keys are prefixed: "section.visible.<sectionId>"
    private static final String KEY_SECTION_VISIBILITY_PREFIX = "section.visible.";

    /** Default response-time acceptability threshold in milliseconds. */
    private static final int DEFAULT_RESPONSE_TIME_THRESHOLD_MS = 5000;

    // Report metadata
    private String _authorName;
    private String _organizationName;
    private String _logoPath;

    // Thresholds
    private int _responseTimeThresholdMs;

    // Feature flags
    private boolean _includeStressAppendix;
    private boolean _includeServerCorrelation;

    // Section visibility: maps section ID -> visible (true/false)
    private Map<String, Boolean> _sectionVisibility;

    /**
     * Default values of the appendix and correlation flags.
     */
    private static final boolean DEFAULT_INCLUDE_STRESS_APPENDIX = true;
    private static final boolean DEFAULT_INCLUDE_SERVER_CORRELATION = true;

    /**
     * Creates a ReportConfiguration with default values.
     */
    public ReportConfiguration() {
        _authorName = "";
        _organizationName = "";
        _logoPath = "";
        _responseTimeThresholdMs = DEFAULT_RESPONSE_TIME_THRESHOLD_MS;
        _includeStressAppendix = DEFAULT_INCLUDE_STRESS_APPENDIX;
        _includeServerCorrelation = DEFAULT_INCLUDE_SERVER_CORRELATION;
        // Empty means every section is visible; only explicit overrides are stored.
        _sectionVisibility = new HashMap<String, Boolean>();
    }

    /**
     * Returns a default configuration instance.
     */
    public static ReportConfiguration getDefault() {
        // Each call returns a new instance, so callers may mutate it without affecting others.
        return new ReportConfiguration();
    }

    /**
     * Loads a ReportConfiguration from a properties file.
     * Returns defaults if the file is null or does not exist.
     * Unknown keys are ignored.
     *
     * @param file the properties file to load from
     * @return loaded configuration, or defaults if file doesn't exist
     * @throws IOException if the file exists but cannot be read
     */
    public static ReportConfiguration load(File file) throws IOException {
        ReportConfiguration config = getDefault();

        // A missing file is not an error; callers get defaults and can save them later.
        if (file == null || !file.exists()) {
            return config;
        }

        Properties props = new Properties();
        FileInputStream fis = new FileInputStream(file);
        try {
            // Properties.load on a stream reads ISO-8859-1 with escape sequences, matching what
            // store() writes.
            props.load(fis);
        } finally {
            fis.close();
        }

        config._authorName = props.getProperty(KEY_AUTHOR_NAME, "");
        config._organizationName = props.getProperty(KEY_ORGANIZATION_NAME, "");
        config._logoPath = props.getProperty(KEY_LOGO_PATH, "");

        String rtThreshold = props.getProperty(KEY_RESPONSE_TIME_THRESHOLD_MS);
        if (rtThreshold != null) {
            try {
                // Surrounding whitespace is tolerated. A value such as "abc" or "5s" leaves the
                // threshold at 5000.
                config._responseTimeThresholdMs = Integer.parseInt(rtThreshold.trim());
            } catch (NumberFormatException e) {
                // Keep default
            }
        }

        String stressAppendix = props.getProperty(KEY_INCLUDE_STRESS_APPENDIX);
        if (stressAppendix != null) {
            // parseBoolean yields true only for "true" in any case; "yes" or "1" read as false.
            config._includeStressAppendix = Boolean.parseBoolean(stressAppendix.trim());
        }

        String serverCorr = props.getProperty(KEY_INCLUDE_SERVER_CORRELATION);
        if (serverCorr != null) {
            config._includeServerCorrelation = Boolean.parseBoolean(serverCorr.trim());
        }

        // Load section visibility overrides
        for (String key : props.stringPropertyNames()) {
            if (key.startsWith(KEY_SECTION_VISIBILITY_PREFIX)) {
                String sectionId = key.substring(KEY_SECTION_VISIBILITY_PREFIX.length());
                // A bare "section.visible." key has no section id and is skipped.
                if (!sectionId.isEmpty()) {
                    boolean vis = Boolean.parseBoolean(props.getProperty(key).trim());
                    config._sectionVisibility.put(sectionId, vis);
                }
            }
        }

        return config;
    }

    /**
     * Saves this configuration to a properties file.
     *
     * @param file the file to save to
     * @throws IOException if the file cannot be written
     * @throws IllegalArgumentException if file is null
     */
    public void save(File file) throws IOException {
        if (file == null) {
            throw new IllegalArgumentException("file must not be null");
        }

        Properties props = new Properties();
        // The author and organization setters accept null; null is written as "", so a reload
        // gives "" rather than null.
        props.setProperty(KEY_AUTHOR_NAME, _authorName != null ? _authorName : "");
        props.setProperty(KEY_ORGANIZATION_NAME, _organizationName != null ? _organizationName : "");
        props.setProperty(KEY_LOGO_PATH, _logoPath != null ? _logoPath : "");
        props.setProperty(KEY_RESPONSE_TIME_THRESHOLD_MS, String.valueOf(_responseTimeThresholdMs));
        props.setProperty(KEY_INCLUDE_STRESS_APPENDIX, String.valueOf(_includeStressAppendix));
        props.setProperty(KEY_INCLUDE_SERVER_CORRELATION, String.valueOf(_includeServerCorrelation));

        // Only explicit overrides are written. Sections never set stay absent after a reload and
        // therefore visible.
        for (Map.Entry<String, Boolean> entry : _sectionVisibility.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                props.setProperty(KEY_SECTION_VISIBILITY_PREFIX + entry.getKey(),
                        String.valueOf(entry.getValue()));
            }
        }

        FileOutputStream fos = new FileOutputStream(file);
        try {
            // store() also writes a timestamp comment line, which load ignores.
            props.store(fos, "WPI Performance Report Configuration");
        } finally {
            fos.close();
        }
    }

    // --- Getters ---

    public String getAuthorName() {
        return _authorName;
    }

    public String getOrganizationName() {
        return _organizationName;
    }

    public String getLogoPath() {
        return _logoPath;
    }

    public int getResponseTimeThresholdMs() {
        return _responseTimeThresholdMs;
    }

    public boolean isIncludeStressAppendix() {
        return _includeStressAppendix;
    }

    public boolean isIncludeServerCorrelation() {
        return _includeServerCorrelation;
    }

    /**
     * Returns the section visibility map (unmodifiable view).
     * Sections not present in the map are visible by default.
     */
    public Map<String, Boolean> getSectionVisibility() {
        return Collections.unmodifiableMap(_sectionVisibility);
    }

    /**
     * Returns whether a specific section should be visible in the report.
     *
     * @param sectionId the section identifier
     * @return true if the section is visible (default if not explicitly set)
     */
    public boolean isSectionVisible(String sectionId) {
        Boolean visible = _sectionVisibility.get(sectionId);
        // An absent entry counts as visible; only an explicit false hides a section.
        return visible == null || visible.booleanValue();
    }

    // --- Setters ---

    public void setAuthorName(String name) {
        _authorName = name;
    }

    public void setOrganizationName(String name) {
        _organizationName = name;
    }

    public void setLogoPath(String path) {
        // Unlike the name setters, this one maps null to "".
        _logoPath = path != null ? path : "";
    }

    public void setResponseTimeThresholdMs(int thresholdMs) {
        // Zero and negative values are rejected here; load() parses the stored value without this
        // check.
        if (thresholdMs <= 0) {
            throw new IllegalArgumentException("responseTimeThresholdMs must be positive");
        }
        _responseTimeThresholdMs = thresholdMs;
    }

    public void setIncludeStressAppendix(boolean include) {
        _includeStressAppendix = include;
    }

    public void setIncludeServerCorrelation(boolean include) {
        _includeServerCorrelation = include;
    }

    /**
     * Sets visibility for a specific report section.
     *
     * @param sectionId the section identifier (e.g. "response_time", "error_analysis")
     * @param visible   whether the section should be included in the report
     */
    public void setSectionVisible(String sectionId, boolean visible) {
        if (sectionId == null || sectionId.isEmpty()) {
            throw new IllegalArgumentException("sectionId must not be null or empty");
        }
        _sectionVisibility.put(sectionId, visible);
    }
}
