package com.dalvinia.report.builder;

import java.util.ArrayList;
import java.util.List;

/**
 * A section made of sections. Each navigable section added becomes a page of the
 * report and an entry of its index.
 */
abstract public class CompoundSection extends ReportSection
{
    protected CompoundSection(ReportSection parent, String name)
    {
        super(parent, name);
    }
    
    public void addSection(ReportSection section)
    {
        _sections.add(section);
        
        if (section.isNavigable())
        {
            getReport().getResourceManager().registerResource(new ReportResource(section));
            getReport().getIndex().add(section);
        }
    }
    
    public List<ReportSection> getSectionList()
    {
        return _sections;
    }
    
    private List<ReportSection> _sections = new ArrayList<ReportSection>();
}
