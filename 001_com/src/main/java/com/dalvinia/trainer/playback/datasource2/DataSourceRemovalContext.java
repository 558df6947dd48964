package com.dalvinia.trainer.playback.datasource2;

import com.dalvinia.net.http.HttpRequest;

/**
 * The recorded request whose content takes the place of data sources removed
 * while replacing references.
 */
public class DataSourceRemovalContext
{
    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - DataSourceRemovalContext
     * </p>
     * 
     * @param request the recorded request.
     */
    public DataSourceRemovalContext(HttpRequest request)
    {
        _request = request;
    }

    private final HttpRequest _request;
}
