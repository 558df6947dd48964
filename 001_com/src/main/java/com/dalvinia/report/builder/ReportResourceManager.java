package com.dalvinia.report.builder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import freemarker.template.TemplateException;

/**
 * The files of a report by id: the pages of its sections (by section id) and the files
 * included with them (by file name), all in the report's folder.
 */
public class ReportResourceManager
{
    public ReportResource getResource(String id)
    {
        return _resources.get(id);
    }
    
    public ReportResource getResourceByName(String name)
    {
        for (ReportResource resource : _resources.values())
        {
            if (resource.getName().equals(name))
            {
                return resource;
            }
        }
        
        return null;
    }
    
    public void registerResource(ReportResource resource)
    {
        _resources.put(resource.getId(), resource);
    }
    
    public File getFolder()
    {
        return _folder;
    }
    
    /** Writes every resource into the folder, also those registered while the pages are rendered. */
    public void writeResources(File folder) throws IOException, TemplateException
    {
        _folder = folder;
        
        if (!folder.isDirectory() && !folder.mkdirs())
        {
            throw new IOException("Unable to create the report folder " + folder);
        }
        
        Set<String> written = new HashSet<String>();
        
        while (written.size() < _resources.size())
        {
            for (ReportResource resource : new ArrayList<ReportResource>(_resources.values()))
            {
                if (written.add(resource.getId()))
                {
                    resource.write(new File(folder, resource.getUrl()));
                }
            }
        }
    }
    
    private Map<String, ReportResource> _resources = new LinkedHashMap<String, ReportResource>();
    private File _folder;
}
