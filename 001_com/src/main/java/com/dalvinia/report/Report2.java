package com.dalvinia.report;

import com.dalvinia.report.builder.ReportResourceManager;

/**
 * A report as the {@link ReportManager} knows it: registered under an id and exported
 * as the files its resources name.
 */
public interface Report2
{
    public void setId(int id);
    
    /** Adds the files, strings and links that every page of the report shares to its data provider. */
    public void initializeSharedDataProvider();
    
    public ReportResourceManager getResourceManager();
}
