package com.dalvinia.report.provider;

import java.util.Map;

/**
 * Hands data to the templates of a report. Providers form a hierarchy: a provider adds
 * the data of its parent before its own.
 */
public interface ReportDataProvider
{
    /** Puts the data into the model a template is rendered with. */
    public void addData(Map<String, Object> model);
}
