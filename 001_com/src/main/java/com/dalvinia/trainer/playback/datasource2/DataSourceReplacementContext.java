package com.dalvinia.trainer.playback.datasource2;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Describes the replacements to make while copying a tree of data sources:
 * explicit substitutions of one source for another, and optionally a filter
 * that maps every source visited.
 */
public class DataSourceReplacementContext<Implementation>
{
    /**
     * Maps each data source visited during a replacement.
     */
    public interface ReplacementFilter
    {
        /**
         * @param orig the source visited.
         * @param context the replacement in progress.
         * @return the source to use in its place: orig to keep it, null to remove it.
         */
        DataSource map(DataSource orig, DataSourceReplacementContext context);
    }

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - DataSourceReplacementContext
     * </p>
     */
    public DataSourceReplacementContext()
    {
        this(null, DataSourceReplacementConflictHandler.REPLACE_ALL, null);
    }

    /**
     * <p>
     * CTOR - DataSourceReplacementContext
     * </p>
     * 
     * @param filter maps every source visited.
     * @param conflict_handler how replaced regions that meet earlier regions are resolved.
     * @param removal where the content of removed sources comes from.
     */
    public DataSourceReplacementContext(
            ReplacementFilter filter,
            DataSourceReplacementConflictHandler conflict_handler,
            DataSourceRemovalContext removal)
    {
        _filter = filter;
        _conflict_handler = conflict_handler;
        _removal = removal;
    }

    /**
     * Substitutes the replacement wherever the reference is found.
     * 
     * @param ref the source to replace.
     * @param replacement the source to use in its place.
     */
    public void substitueReplacement(DataSource<Implementation> ref, DataSource<Implementation> replacement)
    {
        _substitutions.put(ref, replacement);
    }

    /**
     * Returns the value to use in place of the given source.
     * 
     * @param source the source visited.
     * @return the source itself, its substitute, or null if it is removed.
     */
    @SuppressWarnings("unchecked")
    public DataSource<Implementation> replaceValue(DataSource<Implementation> source)
    {
        if (_substitutions.containsKey(source)) return _substitutions.get(source);
        if (_filter == null) return source;
        return _filter.map(source, this);
    }

    //------------------------------------------------------------------------------------
    public DataSourceReplacementConflictHandler getConflictHandler()
    {
        return _conflict_handler;
    }

    private final Map<DataSource<Implementation>, DataSource<Implementation>> _substitutions =
            new IdentityHashMap<DataSource<Implementation>, DataSource<Implementation>>();
    private final ReplacementFilter _filter;
    private final DataSourceReplacementConflictHandler _conflict_handler;
    private final DataSourceRemovalContext _removal;
}
