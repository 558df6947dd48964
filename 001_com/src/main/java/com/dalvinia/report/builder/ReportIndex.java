package com.dalvinia.report.builder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The index of a report: its pages in the order of their names.
 */
public class ReportIndex
{
    public void add(ReportSection section)
    {
        _sections.add(section);
    }
    
    public List<ReportSection> getEntries()
    {
        List<ReportSection> entries = new ArrayList<ReportSection>(_sections);
        
        entries.sort(Comparator.comparing(ReportSection::getName, String.CASE_INSENSITIVE_ORDER));
        
        return entries;
    }
    
    private List<ReportSection> _sections = new ArrayList<ReportSection>();
}
