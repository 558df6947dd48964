package com.dalvinia.trainer.playback.datasource2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Answers questions about a tree of data sources: who authored them, and which
 * sources of a given type it refers to.
 */
public final class DataSourceAnalyzer
{
    private DataSourceAnalyzer()
    {
    }

    /**
     * @return the author of the given source, or null if it has no meta data.
     */
    public static DataSourceAuthor getAuthor(DataSource<?> source)
    {
        DataSourceMetaData meta = source.getMetaData();
        return meta == null ? null : meta.getAuthor();
    }

    /**
     * @return the author of the source the given one was first copied from.
     */
    public static DataSourceAuthor getInitialAuthor(DataSource<?> source)
    {
        DataSourceMetaData meta = source.getMetaData();
        return meta == null ? null : meta.getInitialAuthor();
    }

    /**
     * @return true if the given source itself was authored by a Pro-only author.
     */
    public static boolean isSpecificallyProAuthored(DataSource<?> source)
    {
        DataSourceAuthor author = getAuthor(source);
        return author != null && author.isPro();
    }

    /**
     * @return true if the given source, or any source it refers to, was authored by a Pro-only author.
     */
    public static boolean isProAuthored(DataSource<?> source)
    {
        for (DataSource<?> each : collect(source))
        {
            if (isSpecificallyProAuthored(each)) return true;
        }
        return false;
    }

    /**
     * Returns true if the given source, or any source it refers to, has the given author.
     * 
     * @param source the root of the tree.
     * @param author an author, or the class of the authors to look for.
     */
    public static boolean isAuthoredBy(DataSource<?> source, Object author)
    {
        for (DataSource<?> each : collect(source))
        {
            DataSourceAuthor actual = getAuthor(each);
            if (actual == null) continue;
            if (author.equals(actual)) return true;
            if (author instanceof Class && ((Class<?>)author).isInstance(actual)) return true;
        }
        return false;
    }

    /**
     * Returns the sources of the given type in the tree under the given source, itself included.
     */
    public static <T> Set<T> findReferencedDataSourcesOfType(DataSource<?> source, Class<T> type)
    {
        Set<T> found = new LinkedHashSet<T>();
        for (DataSource<?> each : collect(source))
        {
            if (type.isInstance(each)) found.add(type.cast(each));
        }
        return found;
    }

    private static List<DataSource<?>> collect(DataSource<?> root)
    {
        if (root == null) return Collections.emptyList();
        List<DataSource<?>> sources = new ArrayList<DataSource<?>>();
        Map<DataSource<?>, Boolean> seen = new IdentityHashMap<DataSource<?>, Boolean>();
        collect(root, sources, seen);
        return sources;
    }

    private static void collect(DataSource<?> source, List<DataSource<?>> sources, Map<DataSource<?>, Boolean> seen)
    {
        if (source == null || seen.put(source, Boolean.TRUE) != null) return;
        sources.add(source);
        if (source instanceof AbstractCompoundDataSource)
        {
            for (DataSource<?> child : ((AbstractCompoundDataSource<?>)source).getReferences())
            {
                collect(child, sources, seen);
            }
        }
    }
}
