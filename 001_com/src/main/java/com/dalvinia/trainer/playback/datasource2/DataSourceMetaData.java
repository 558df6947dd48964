package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;

/**
 * Describes where a data source came from: its author, and the author of the
 * source it was first copied from.
 */
public class DataSourceMetaData implements Serializable
{
    private static final long serialVersionUID = -2760212434585616520L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - DataSourceMetaData
     * </p>
     * 
     * @param author the author of the data source.
     * @param initial_author the author of the original data source, when this is a copy.
     */
    public DataSourceMetaData(DataSourceAuthor author, DataSourceAuthor initial_author)
    {
        _author = author;
        _initial_author = initial_author;
    }

    //------------------------------------------------------------------------------------
    public DataSourceAuthor getAuthor()
    {
        return _author;
    }

    //------------------------------------------------------------------------------------
    public DataSourceAuthor getInitialAuthor()
    {
        return _initial_author;
    }

    private final DataSourceAuthor _author;
    private final DataSourceAuthor _initial_author;
}
