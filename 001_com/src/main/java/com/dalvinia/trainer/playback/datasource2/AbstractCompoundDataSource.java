package com.dalvinia.trainer.playback.datasource2;

import java.util.Collection;

/**
 * A data source built from other data sources.
 */
public abstract class AbstractCompoundDataSource<Implementation> extends AbstractDataSource<Implementation>
{
    private static final long serialVersionUID = 3356310658811917441L;

    //------------------------------------------------------------------------------------
    /**
     * <p>
     * CTOR - AbstractCompoundDataSource
     * </p>
     */
    public AbstractCompoundDataSource(DataSourceInitializer init)
    {
        super(init);
    }

    /**
     * Replaces this source, or failing that the sources it refers to.
     */
    @Override
    public DataSource<Implementation> replaceReferences(DataSourceReplacementContext<Implementation> replacements)
    {
        DataSource<Implementation> replacement = replacements.replaceValue(this);
        if (replacement != this) return replacement;
        return wrapChildReplacements(replacements);
    }

    /**
     * Returns a copy of this source whose referenced sources are replaced, or
     * this source if none of them is.
     * 
     * @param replacements the replacements to apply.
     * @return the copy, or this.
     */
    protected abstract DataSource<Implementation> wrapChildReplacements(DataSourceReplacementContext<Implementation> replacements);

    /**
     * @return the data sources this source is built from.
     */
    public abstract Collection<DataSource<Implementation>> getReferences();
}
