package com.dalvinia.datamodel.metrics.renderers;

import com.dalvinia.report.Report2;

/**
 * The context in which metrics are rendered into a report.
 */
public class ReportContext
{
    public ReportContext(Report2 report)
    {
        _report = report;
    }
    
    private final Report2 _report;
}
