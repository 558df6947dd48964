package com.dalvinia.report.builder;

import java.io.File;
import java.io.IOException;

import freemarker.template.TemplateException;

/**
 * A file of a report, under the report's folder: the page of a section, named by the
 * section's id. {@link #getUrl()} is relative to the other files of the report,
 * {@link #getFullUrl()} names the file in the folder.
 */
public class ReportResource
{
    public ReportResource(ReportSection section)
    {
        this(section.getReport(), section.getId(), section.getName(), section.getId() + ".html");
        
        _section = section;
    }
    
    protected ReportResource(CompoundReport report, String id, String name, String file_name)
    {
        _report = report;
        _id = id;
        _name = name;
        _file_name = file_name;
    }
    
    public String getId()
    {
        return _id;
    }
    
    public String getName()
    {
        return _name;
    }
    
    public String getUrl()
    {
        return _file_name;
    }
    
    public String getFullUrl()
    {
        return new File(_report.getResourceManager().getFolder(), _file_name).toURI().toString();
    }
    
    /** Writes the resource into its file. */
    protected void write(File file) throws IOException, TemplateException
    {
        _section.render(file);
    }
    
    private CompoundReport _report;
    private ReportSection _section;
    private String _id;
    private String _name;
    private String _file_name;
}
