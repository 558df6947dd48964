package com.dalvinia.report;

import java.io.File;
import java.io.IOException;

import freemarker.template.TemplateException;

/**
 * Keeps the reports of this session apart: each report registers when it is made and gets
 * the id that names it. Exports a report as HTML files into a folder.
 */
public class ReportManager
{
    public static synchronized ReportManager getInstance()
    {
        if (_instance == null)
        {
            _instance = new ReportManager();
        }
        
        return _instance;
    }
    
    public synchronized void register(Report2 report)
    {
        report.setId(++_last_id);
    }
    
    /** Writes the pages of the report and the files they use into the folder. */
    public void exportReport(Report2 report, File folder) throws IOException, TemplateException
    {
        report.initializeSharedDataProvider();
        
        report.getResourceManager().writeResources(folder);
    }
    
    private static ReportManager _instance;
    
    private int _last_id = 0;
}
