package com.dalvinia.report.builder;

import com.aldelix.util.Debug;
import com.dalvinia.WpiUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * A file included with a report as it is: one of the bundle's report folder, named by
 * its name there, or a file of the user's (a custom logo).
 */
public class FileResource extends ReportResource
{
    public FileResource(CompoundReport report, String name)
    {
        this(report, name, null);
    }
    
    public FileResource(CompoundReport report, String name, File file)
    {
        super(report, name, name, name);
        
        _file = file;
    }
    
    /** @return true if the bundle's report folder holds the file. */
    public static boolean fileExists(String name)
    {
        return FileResource.class.getResource(WpiUtils.REPORT_DIRECTORY + "/" + name) != null;
    }
    
    protected void write(File file) throws IOException
    {
        InputStream in;
        
        if (_file == null)
        {
            in = FileResource.class.getResourceAsStream(WpiUtils.REPORT_DIRECTORY + "/" + getName());
        }
        else
        {
            in = _file.isFile() ? new FileInputStream(_file) : null;
        }
        
        if (in == null)
        {
            Debug.log.out("FileResource.write() - file not found, left out of the report: " + (_file == null ? getName() : _file.getPath()));
            return;
        }
        
        try (in)
        {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
    
    private File _file;
}
