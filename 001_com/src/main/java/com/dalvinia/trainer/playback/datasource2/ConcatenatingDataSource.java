package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Writes the values of other data sources one after the other, in order.
 */
public class ConcatenatingDataSource<Implementation> extends AbstractCompoundDataSource<Implementation>
{
    private static final long serialVersionUID = -6902115483925720465L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - ConcatenatingDataSource
     * </p>
     * 
     * @param init the creation context.
     * @param sources the parts, in the order they are written.
     */
    @SafeVarargs
    public ConcatenatingDataSource(DataSourceInitializer init, DataSource<Implementation>... sources)
    {
        this(init, Arrays.asList(sources));
    }

    /**
     * <p>
     * CTOR - ConcatenatingDataSource
     * </p>
     * 
     * @param init the creation context.
     * @param sources the parts, in the order they are written.
     */
    public ConcatenatingDataSource(DataSourceInitializer init, List<? extends DataSource<Implementation>> sources)
    {
        super(init);
        for (DataSource<Implementation> source : sources)
        {
            if (source == null) throw new NullPointerException("source");
        }
        _sources = new ArrayList<DataSource<Implementation>>(sources);
    }

    @Override
    public void write(Implementation assembler) throws OutOfDataError
    {
        for (DataSource<Implementation> source : _sources)
        {
            DataSourceAssembler.write((IDataSourceAssembler)assembler, (DataSource)source);
        }
    }

    @Override
    protected DataSource<Implementation> wrapChildReplacements(DataSourceReplacementContext<Implementation> replacements)
    {
        List<DataSource<Implementation>> replaced = new ArrayList<DataSource<Implementation>>(_sources.size());
        boolean changed = false;
        for (DataSource<Implementation> source : _sources)
        {
            DataSource<Implementation> replacement = source.replaceReferences(replacements);
            if (replacement != source) changed = true;
            if (replacement != null) replaced.add(replacement);
        }
        if (!changed) return this;
        return new ConcatenatingDataSource<Implementation>(DataSourceInitializer.createCopyContext(this), replaced);
    }

    @Override
    public Collection<DataSource<Implementation>> getReferences()
    {
        return Collections.unmodifiableList(_sources);
    }

    @Override
    public String toString()
    {
        StringBuilder text = new StringBuilder();
        for (DataSource<Implementation> source : _sources)
        {
            if (text.length() > 0) text.append(" + ");
            text.append(source);
        }
        return text.toString();
    }

    private final List<DataSource<Implementation>> _sources;
}
