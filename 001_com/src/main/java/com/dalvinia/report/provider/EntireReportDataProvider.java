package com.dalvinia.report.provider;

import com.dalvinia.report.builder.CompoundReport;
import com.dalvinia.report.builder.FileResource;
import com.dalvinia.report.builder.ReportResourceManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The data shared by every page of a report: its files, strings, links and the names
 * of the header and footer templates the pages include. The templates see them as
 * <code>report</code>, <code>files</code>, <code>strings</code>, <code>links</code>,
 * <code>header</code> and <code>footer</code>.
 */
public class EntireReportDataProvider implements ReportDataProvider
{
    public EntireReportDataProvider(CompoundReport report, ReportResourceManager resource_manager)
    {
        _report = report;
        _resource_manager = resource_manager;
    }
    
    public void setParent(ReportDataProvider parent)
    {
        _parent = parent;
    }
    
    public void setHeaderTemplate(String name)
    {
        _header_template = name;
    }
    
    public void setFooterTemplate(String name)
    {
        _footer_template = name;
    }
    
    /** Includes a file of the bundle's report folder with the report. */
    public void registerFileResource(String name)
    {
        FileResource resource = new FileResource(_report, name);
        
        _resource_manager.registerResource(resource);
        
        _files.put(name, resource.getUrl());
    }
    
    public void addString(String key, String value)
    {
        _strings.put(key, value);
    }
    
    public void addLink(String key, String url)
    {
        _links.put(key, url);
    }
    
    public void addData(Map<String, Object> model)
    {
        if (_parent != null)
        {
            _parent.addData(model);
        }
        
        model.put("report", _report);
        model.put("files", _files);
        model.put("strings", _strings);
        model.put("links", _links);
        
        if (_header_template != null)
        {
            model.put("header", _header_template);
        }
        
        if (_footer_template != null)
        {
            model.put("footer", _footer_template);
        }
    }
    
    private CompoundReport _report;
    private ReportResourceManager _resource_manager;
    private ReportDataProvider _parent;
    private String _header_template;
    private String _footer_template;
    private Map<String, String> _files = new HashMap<String, String>();
    private Map<String, String> _strings = new HashMap<String, String>();
    private Map<String, String> _links = new HashMap<String, String>();
}
