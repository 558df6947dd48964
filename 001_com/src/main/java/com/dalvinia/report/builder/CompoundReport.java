/*
 * Base for reports built from a tree of sections under one RootSection, with files, logo and
 * section pages tracked by a per-report ReportResourceManager and given out as URLs. Construction
 * registers the report with the ReportManager, builds the root section, index, metric context and
 * top-level data provider, and adds index and table-of-contents sections before any subclass adds
 * more. initializeSharedDataProvider then fills that provider with static files, strings and
 * permalinks, and lets the root section add its own. Section visibility is applied by a recursive
 * walk of the tree, and saved or restored through the root section.
 */
package com.dalvinia.report.builder;

import com.aldelix.trainer.model.SystemProperties;
import com.aldelix.util.Debug;
import com.aldelix.util.TextFactory;
import com.dalvinia.datamodel.metrics.renderers.ReportContext;
import com.dalvinia.report.Report2;
import com.dalvinia.report.ReportGuiEventListener;
import com.dalvinia.report.ReportManager;
import com.dalvinia.report.export.IndexSection;
import com.dalvinia.report.export.TableOfContentsSection;
import com.dalvinia.report.provider.EntireReportDataProvider;
import com.dalvinia.report.provider.NullDataProvider;
import com.dalvinia.util.PropertyMap;

import java.awt.Dimension;
import java.io.File;
import java.util.ArrayList;

abstract public class CompoundReport implements Report2
{    
    protected CompoundReport(String name)
    {
        ReportManager.getInstance().register(this);
        
        _name = name;
        
        _root_section = new RootSection(this);
        
        _context = new ReportContext(this);
        
        _index = new ReportIndex();
        
        // _resource_manager comes from its field initializer, which runs before this body, so the
        // provider gets a non-null manager.
        _report_data_provider = new EntireReportDataProvider(this, _resource_manager);
        // A NullDataProvider parent puts this provider at the top of the hierarchy.
        _report_data_provider.setParent(new NullDataProvider());
        
        // Add an index and a table of contents:
        
        addSection(new IndexSection(getRootSection()));
        addSection(new TableOfContentsSection(getRootSection()));
        
        // Can be replaced later through setCustomLogo; null selects the default logo.
        _logo_path = SystemProperties.getInstance().getReportCustomLogoPath();
    }
    
    abstract public ReportSection getDefaultSection();
    
    abstract public String getReportKey();
    
    protected void addSection(ReportSection section)
    {
        _root_section.addSection(section);
    }
    
    protected void setHeaderSection(ReportSection header)
    {
        _root_section.setHeader(header);
        
        // Keeps the provider's header template in step with the section; header must not be null.
        _report_data_provider.setHeaderTemplate(header.getTemplateName());
    }
    
    protected void setFooterSection(ReportSection footer)
    {
        _root_section.setFooter(footer);
        
        _report_data_provider.setFooterTemplate(footer.getTemplateName());
    }
    
    public RootSection getRootSection()
    {
        return _root_section;
    }
    
    public int getId()
    {
        return _id;
    }
    
    public void setId(int id)
    {
        _id = id;
    }
    
    public String getName()
    {
        return _name;
    }
    
    public String getURL()
    {
        // Relies on a resource registered under the name Summary.
        return getResourceManager().getResourceByName("Summary").getFullUrl();
    }
    
    public String getUrl(ReportSection section)
    {
        // Section ids double as resource keys.
        return getResourceManager().getResource(section.getId()).getUrl();
    }
    
    public String getFullUrl(ReportSection section)
    {
        return getResourceManager().getResource(section.getId()).getFullUrl();
    }
    
    public ReportGuiEventListener getGuiEventListener()
    {
        return _gui_event_listener;
    }
    
    public void setGuiEventListener(ReportGuiEventListener listener)
    {
        _gui_event_listener = listener;
    }
    
    public ReportResourceManager getResourceManager()
    {
        return _resource_manager;
    }
    
    public boolean setSectionsVisible(ArrayList<Object> visible_sections)
    {
        // A null list changes nothing and reports false; an empty list instead hides every section
        // that is currently shown.
        if (visible_sections == null)
        {
            return false;
        }
        
        return setSectionsVisible(getRootSection(), visible_sections);
    }
    
    public void saveState(PropertyMap properties)
    {
        _root_section.saveState(properties);
    }
    
    public void restoreState(PropertyMap properties)
    {
        _root_section.restoreState(properties);
    }
    
    /**
     * Returns true when any section in the subtree changed. Entries are matched with equals
     * against section ids, so they must be Strings: with the list ["summary"], a hidden section
     * with id summary is shown and the result is true.
     */
    private boolean setSectionsVisible(ReportSection section, ArrayList<Object> visible_sections)
    {
        boolean changed = false;
        String section_id = section.getId();

        if (visible_sections.contains(section_id))
        {
            if (!section.isShownInParent())
            {
                section.setShowInParent(true);
                changed = true;
            }
        }
        else
        {
            if (section.isShownInParent())
            {
                section.setShowInParent(false);
                changed = true;
            }
        }

        if (section instanceof CompoundSection)
        {
            for (ReportSection sub_section : ((CompoundSection)section).getSectionList())
            {
                // The call is kept apart from the changed test so that every child is visited even
                // after a change has been found.
                boolean sub_changed = setSectionsVisible(sub_section, visible_sections);
                
                if (sub_changed)
                {
                    changed = true;
                }
            }
        }
        
        return changed;
    }
    
    public ReportIndex getIndex()
    {
        return _index;
    }
    
    /** Fetch the URL of a file that will be included with this report */
    public String getFileLink(String name)
    {
        ReportResource resource = getResourceManager().getResource(name);

        if (resource == null)
        {
            // An unknown name that is not an existing file comes back unchanged as its own link.
            if (!FileResource.fileExists(name))
            {
                Debug.log.out("ReportSection.getFileLink() - unkown file resource requested: " + name);
                return name;
            }
            
            // An existing but unregistered file is registered on first request, so later calls
            // find it in the manager.
            resource = new FileResource(this, name);
            
            getResourceManager().registerResource(resource);
            
            Debug.log.out("ReportSection.getFileLink() - unregistered file encountered : " + name + " (automatically registering, but the file should be added to the report file list)");
        }

        return resource.getUrl();
    }
    
    public String getLogoLink()
    {
        String name;
        
        // The resource key depends only on whether a custom path is set: logo.png for the default,
        // custom-logo otherwise.
        if (_logo_path == null)
        {
            name = "logo.png";
        }
        else
        {
            name = "custom-logo";
        }
        
        ReportResource resource = getResourceManager().getResource(name);
        
        // Only the first call registers the resource; later calls reuse whatever is registered
        // under that key, whatever _logo_path holds then.
        if (resource == null)
        {
            if (_logo_path == null)
            {
                resource = new FileResource(this, name);
            }
            else
            {
                resource = new FileResource(this, name, new File(_logo_path));
            }
            
            getResourceManager().registerResource(resource);
        }
        
        return resource.getUrl();
    }
    
    public void setCustomLogo(String path)
    {
        // A path that is null or names no existing file falls back to the default logo.
        if (path != null && new File(path).exists())
        {
            _logo_path = path;
        }
        else
        {
            _logo_path = null;
        }
    }
    
    public String getFooterText()
    {
        // Same text that initializeSharedDataProvider stores as footer.message.
        return TextFactory.getText("Report.footer_message", new Object[] { SystemProperties.getInstance().getWebsiteURL(), SystemProperties.getInstance().getSoftwareVersion().toString() });
    }
    
    public ReportContext getMetricRenderingContext()
    {
        return _context;
    }
    
    public Dimension getDefaultChartSize()
    {
        return _chart_size;
    }
    
    public void setDefaultChartSize(Dimension chart_size)
    {
        _chart_size = chart_size;
    }
    
    public String getChartTagStart()
    {
        // Built once and cached, so setDefaultChartSize after the first call does not change the
        // tag; _chart_size must be set before then. A 600 by 300 size gives an img tag with width
        // 600 and height 300, open at src=", to which the caller appends the URL and then
        // getChartTagEnd.
        if (_chart_tag_start == null)
        {
            int displayWidth = (int)_chart_size.getWidth();
            int displayHeight = (int)_chart_size.getHeight();
            
            _chart_tag_start = "<img width=\"" + displayWidth + "\" height=\"" + displayHeight + "\" class=\"chart-image\" style=\"display: block; margin: 0 auto;\" src=\""; 
        }
        
        return _chart_tag_start;
    }
    
    public String getChartTagEnd()
    {
        // Closes the src attribute and the img tag opened by getChartTagStart.
        return "\"/>";
    }
    
    public EntireReportDataProvider getReportDataProvider()
    {
        return _report_data_provider;
    }
    
    public void initializeSharedDataProvider()
    {
        // Add static/shared resources (images, css, etc.) to our report data provider (which is at the top of the hierarchical report):
        
        _report_data_provider.registerFileResource("screencast-link-left.png");
        _report_data_provider.registerFileResource("screencast-link-right.png");
        _report_data_provider.registerFileResource("macros.ftl");
        _report_data_provider.registerFileResource("Header.ftl");
        _report_data_provider.registerFileResource("Footer.ftl");
        _report_data_provider.registerFileResource("report.css");
        _report_data_provider.registerFileResource("modernized-Header.ftl");
        _report_data_provider.registerFileResource("modernized-Footer.ftl");
        _report_data_provider.registerFileResource("modernized-report.css");
        _report_data_provider.registerFileResource("modernized-macros.ftl");
        _report_data_provider.registerFileResource("chart-centering.css");
        _report_data_provider.registerFileResource("print.css");
        _report_data_provider.registerFileResource("export.gif");
        _report_data_provider.registerFileResource("help.gif");

        _report_data_provider.registerFileResource("goalfail.gif");
        _report_data_provider.registerFileResource("pass.gif");
        _report_data_provider.registerFileResource("fail.gif");
        
        _report_data_provider.registerFileResource("question.png");
        _report_data_provider.registerFileResource("chart-placeholder.png");
       
        // Add strings (localized UI text, software version info, etc.:
        
        _report_data_provider.addString("footer.message", TextFactory.getText("Report.footer_message", new Object[] { SystemProperties.getInstance().getWebsiteURL(), SystemProperties.getInstance().getSoftwareVersion().toString() }));
        
        _report_data_provider.addString("software-version", SystemProperties.getInstance().getSoftwareVersion().toString());
        
        // The top-level metric keys are registered here only as empty strings.
        _report_data_provider.addString("top-level-metrics.start-time", "");
        _report_data_provider.addString("top-level-metrics.duration", "");
        _report_data_provider.addString("top-level-metrics.completed-pages", "");
        _report_data_provider.addString("top-level-metrics.total-hits", "");
        _report_data_provider.addString("top-level-metrics.peak-hits-sec", "");
        _report_data_provider.addString("top-level-metrics.peak-transfer-speed", "");
        _report_data_provider.addString("top-level-metrics.peak-cases-min", "");
        _report_data_provider.addString("top-level-metrics.total-pages-failed", "");
        
        // Permlinks to the report content:
        
        _report_data_provider.addLink("perfgoals-vid", getRootSection().getPermlink("perfgoals-vid"));
        _report_data_provider.addLink("userlevel-vid", getRootSection().getPermlink("userlevel-vid"));
        _report_data_provider.addLink("waitingusers-vid", getRootSection().getPermlink("waitingusers-vid"));
        _report_data_provider.addLink("usercap-vid", getRootSection().getPermlink("usercap-vid"));
        _report_data_provider.addLink("bandwidth-vid", getRootSection().getPermlink("bandwidth-vid"));
        
        // Header:
        
        _report_data_provider.addLink("report-logo", getRootSection().getLogoLink());
        
        // Allow the root section to add its own static resources and strings:
        
        _root_section.initializeSharedDataProvider(_report_data_provider);
    }
    
    private RootSection _root_section;
    /**
     * Initialized with the field, so it exists before the constructor body runs.
     */
    private ReportResourceManager _resource_manager = new ReportResourceManager();
    private String _name;
    private int _id;
    private ReportIndex _index;
    private ReportGuiEventListener _gui_event_listener;
    
    private ReportContext _context;
    /**
     * No default; null until setDefaultChartSize is called.
     */
    private Dimension _chart_size;
    private String _logo_path;
    /**
     * Null until the first getChartTagStart builds the tag.
     */
    private String _chart_tag_start = null;
    
    private EntireReportDataProvider _report_data_provider;
}
