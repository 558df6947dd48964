package com.dalvinia.trainer.playback.datasource2;

/**
 * The context in which a data source is created: provides its meta data.
 */
public final class DataSourceInitializer
{
    private DataSourceInitializer(DataSourceMetaData meta)
    {
        _meta = meta;
    }

    /**
     * Creates a context for data sources made by the given author.
     * 
     * @param author the author of the new data sources.
     * @return the context.
     */
    public static DataSourceInitializer createNewContext(DataSourceAuthor author)
    {
        return new DataSourceInitializer(new DataSourceMetaData(author, author));
    }

    /**
     * Creates a context for the default structure built around recorded content.
     * @return the context.
     */
    public static DataSourceInitializer createAutomaticContext()
    {
        return createNewContext(AutomatedDataSourceAuthor.Automatic);
    }

    /**
     * Creates a context for data sources configured by the current user.
     * @return the context.
     */
    public static DataSourceInitializer createUserInitiatedContext()
    {
        return createNewContext(new HumanDataSourceAuthor(System.getProperty("user.name")));
    }

    /**
     * Creates a context for a modified copy of the given source: the copy keeps its author.
     * 
     * @param original the source being copied.
     * @return the context.
     */
    public static DataSourceInitializer createCopyContext(DataSource<?> original)
    {
        return new DataSourceInitializer(original.getMetaData());
    }

    //------------------------------------------------------------------------------------
    public DataSourceMetaData getMetaData()
    {
        return _meta;
    }

    private final DataSourceMetaData _meta;
}
