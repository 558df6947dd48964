package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

import java.util.Collection;
import java.util.Collections;

/**
 * Writes the value of another data source passed through a {@link Transform}.
 */
public class TransformedDataSource<Implementation> extends AbstractCompoundDataSource<Implementation>
{
    private static final long serialVersionUID = -1270446331452287372L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - TransformedDataSource
     * </p>
     * 
     * @param init the creation context.
     * @param source the source whose value is transformed.
     * @param transform the transform to apply.
     */
    public TransformedDataSource(DataSourceInitializer init, DataSource<Implementation> source, Transform transform)
    {
        super(init);
        if (source == null) throw new NullPointerException("source");
        if (transform == null) throw new NullPointerException("transform");
        _source = source;
        _transform = transform;
    }

    //------------------------------------------------------------------------------------
    @Override
    public void write(Implementation assembler) throws OutOfDataError
    {
        IDataSourceAssembler core = (IDataSourceAssembler)assembler;
        core.getAssembler().write(_transform.transform(DataSourceAssembler.getValueAsByteBuffer(core, (DataSource)_source)));
    }

    //------------------------------------------------------------------------------------
    public DataSource<Implementation> getTransformedSource()
    {
        return _source;
    }

    @Override
    protected DataSource<Implementation> wrapChildReplacements(DataSourceReplacementContext<Implementation> replacements)
    {
        DataSource<Implementation> replacement = _source.replaceReferences(replacements);
        if (replacement == _source) return this;
        if (replacement == null) return null;
        return new TransformedDataSource<Implementation>(DataSourceInitializer.createCopyContext(this), replacement, _transform);
    }

    @Override
    public Collection<DataSource<Implementation>> getReferences()
    {
        return Collections.singleton(_source);
    }

    @Override
    public String toString()
    {
        return _transform.getName() + "(" + _source + ")";
    }

    private final DataSource<Implementation> _source;
    private final Transform _transform;
}
