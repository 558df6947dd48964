package com.dalvinia.report.builder;

import com.dalvinia.report.provider.EntireReportDataProvider;
import com.dalvinia.util.PropertyMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The top of a report's tree of sections, with the header and footer every page shows.
 * It has no page of its own.
 */
public class RootSection extends CompoundSection
{
    public RootSection(CompoundReport report)
    {
        super(null, NAME);
        
        _report = report;
    }
    
    public static final String NAME = "root";
    
    protected String getTemplateName()
    {
        return null;
    }
    
    public CompoundReport getReport()
    {
        return _report;
    }
    
    public boolean isNavigable()
    {
        return false;
    }
    
    public void setHeader(ReportSection header)
    {
        _header = header;
    }
    
    public void setFooter(ReportSection footer)
    {
        _footer = footer;
    }
    
    /** @return the link to an anchor in the report's default page. */
    public String getPermlink(String anchor)
    {
        return _report.getUrl(_report.getDefaultSection()) + "#" + anchor;
    }
    
    public String getLogoLink()
    {
        return _report.getLogoLink();
    }
    
    /** Saves which sections are shown. */
    public void saveState(PropertyMap properties)
    {
        for (ReportSection section : getAllSections(this, new ArrayList<ReportSection>()))
        {
            properties.setString(STATE_PREFIX + section.getId(), Boolean.toString(section.isShownInParent()));
        }
    }
    
    public void restoreState(PropertyMap properties)
    {
        for (ReportSection section : getAllSections(this, new ArrayList<ReportSection>()))
        {
            String shown = properties.getString(STATE_PREFIX + section.getId());
            
            if (shown != null)
            {
                section.setShowInParent(Boolean.parseBoolean(shown));
            }
        }
    }
    
    /** Adds the links to the pages of the report, by section id. */
    public void initializeSharedDataProvider(EntireReportDataProvider provider)
    {
        for (ReportSection section : getAllSections(this, new ArrayList<ReportSection>()))
        {
            if (section.isNavigable())
            {
                provider.addLink(section.getId(), _report.getUrl(section));
            }
        }
    }
    
    private static List<ReportSection> getAllSections(CompoundSection parent, List<ReportSection> sections)
    {
        for (ReportSection section : parent.getSectionList())
        {
            sections.add(section);
            
            if (section instanceof CompoundSection)
            {
                getAllSections((CompoundSection)section, sections);
            }
        }
        
        return sections;
    }
    
    private static final String STATE_PREFIX = "section.shown.";
    
    private CompoundReport _report;
    private ReportSection _header;
    private ReportSection _footer;
}
