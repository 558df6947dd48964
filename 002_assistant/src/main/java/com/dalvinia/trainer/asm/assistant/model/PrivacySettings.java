package com.dalvinia.trainer.asm.assistant.model;

/**
 * Privacy configuration for which data may be included.
 * By default, headers and body are excluded.
 */
public class PrivacySettings {
    
    /**
     * The flags are mutable, so a change through one reference is seen by every holder of the same
     * instance.
     */
    private boolean includeHeaders;
    private boolean includeBody;
    private boolean includeCorrelation;
    
    /**
     * Creates privacy settings with default values.
     * By default, headers and body are excluded, only correlation is included.
     */
    public PrivacySettings() {
        // These defaults differ from disableAll(), which also turns correlation off.
        this.includeHeaders = false;
        this.includeBody = false;
        this.includeCorrelation = true;
    }
    
    /**
     * Creates privacy settings with specified values.
     * 
     * @param includeHeaders whether to include HTTP headers
     * @param includeBody whether to include request/response bodies
     * @param includeCorrelation whether to include correlation data
     */
    public PrivacySettings(boolean includeHeaders, boolean includeBody, boolean includeCorrelation) {
        // Passing false for all three gives the same state as disableAll().
        this.includeHeaders = includeHeaders;
        this.includeBody = includeBody;
        this.includeCorrelation = includeCorrelation;
    }
    
    public boolean isIncludeHeaders() {
        return includeHeaders;
    }
    
    public void setIncludeHeaders(boolean includeHeaders) {
        this.includeHeaders = includeHeaders;
    }
    
    public boolean isIncludeBody() {
        return includeBody;
    }
    
    public void setIncludeBody(boolean includeBody) {
        this.includeBody = includeBody;
    }
    
    public boolean isIncludeCorrelation() {
        return includeCorrelation;
    }
    
    public void setIncludeCorrelation(boolean includeCorrelation) {
        this.includeCorrelation = includeCorrelation;
    }
    
    /**
     * Enables all data inclusion (least restrictive).
     */
    public void enableAll() {
        // enableAll() and disableAll() overwrite all three flags, so earlier individual settings
        // are lost.
        this.includeHeaders = true;
        this.includeBody = true;
        this.includeCorrelation = true;
    }
    
    /**
     * Disables all data inclusion (most restrictive).
     */
    public void disableAll() {
        this.includeHeaders = false;
        this.includeBody = false;
        this.includeCorrelation = false;
    }
    
    @Override
    public String toString() {
        return "PrivacySettings{" +
                "includeHeaders=" + includeHeaders +
                ", includeBody=" + includeBody +
                ", includeCorrelation=" + includeCorrelation +
                '}';
    }
}
