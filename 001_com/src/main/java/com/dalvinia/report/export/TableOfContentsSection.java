package com.dalvinia.report.export;

import com.dalvinia.report.builder.ReportSection;

/**
 * The page of the report's table of contents: its sections shown, as they nest.
 */
public class TableOfContentsSection extends ReportSection
{
    public TableOfContentsSection(ReportSection parent)
    {
        super(parent, NAME);
    }
    
    public static final String NAME = "Contents";
    
    protected String getTemplateName()
    {
        return "TableOfContents.ftl";
    }
}
