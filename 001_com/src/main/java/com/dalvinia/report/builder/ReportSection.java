package com.dalvinia.report.builder;

import com.dalvinia.WpiUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import freemarker.cache.ClassTemplateLoader;
import freemarker.core.HTMLOutputFormat;
import freemarker.template.Configuration;
import freemarker.template.TemplateException;
import freemarker.template.TemplateExceptionHandler;

/**
 * A part of a report, in the tree of sections under the report's {@link RootSection}.
 * A navigable section is a page of the report: its FreeMarker template (in the bundle's
 * report folder) is rendered with the data of the report's data provider and the
 * section itself (<code>section</code>).
 */
abstract public class ReportSection
{
    protected ReportSection(ReportSection parent, String name)
    {
        _parent = parent;
        _name = name;
        
        // sections below the root are named by the path of names from it
        if (parent == null || parent._parent == null)
        {
            _id = name;
        }
        else
        {
            _id = parent.getId() + "." + name;
        }
    }
    
    abstract protected String getTemplateName();
    
    public CompoundReport getReport()
    {
        return _parent.getReport();
    }
    
    public String getId()
    {
        return _id;
    }
    
    public String getName()
    {
        return _name;
    }
    
    /** @return true if the section is a page of the report, that the contents link to. */
    public boolean isNavigable()
    {
        return true;
    }
    
    public boolean isShownInParent()
    {
        return _shown_in_parent;
    }
    
    public void setShowInParent(boolean show)
    {
        _shown_in_parent = show;
    }
    
    /** Writes the page of this section into the file. */
    protected void render(File file) throws IOException, TemplateException
    {
        Map<String, Object> model = new HashMap<String, Object>();
        
        getReport().getReportDataProvider().addData(model);
        
        model.put("section", this);
        
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))
        {
            getConfiguration().getTemplate(getTemplateName()).process(model, out);
        }
    }
    
    private static synchronized Configuration getConfiguration()
    {
        if (_configuration == null)
        {
            _configuration = new Configuration(Configuration.VERSION_2_3_35);
            _configuration.setTemplateLoader(new ClassTemplateLoader(ReportSection.class, WpiUtils.REPORT_DIRECTORY));
            _configuration.setDefaultEncoding("UTF-8");
            _configuration.setOutputFormat(HTMLOutputFormat.INSTANCE);
            _configuration.setTemplateExceptionHandler(TemplateExceptionHandler.RETHROW_HANDLER);
        }
        
        return _configuration;
    }
    
    private static Configuration _configuration;
    
    private ReportSection _parent;
    private String _name;
    private String _id;
    private boolean _shown_in_parent = true;
}
