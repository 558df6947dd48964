package com.dalvinia.report.export;

import com.dalvinia.report.builder.ReportSection;

/**
 * The page of the report's index: its pages in the order of their names.
 */
public class IndexSection extends ReportSection
{
    public IndexSection(ReportSection parent)
    {
        super(parent, NAME);
    }
    
    public static final String NAME = "Index";
    
    protected String getTemplateName()
    {
        return "Index.ftl";
    }
}
