package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

/**
 * A data source whose output is laid out over a known region of recorded
 * content, so that sub-regions of it can be addressed and replaced by other
 * data sources. Offsets and lengths are in the coordinates of that recorded
 * content.
 */
public interface PartitionableDataSource<Implementation> extends DataSource<Implementation>
{
    /**
     * @return the length of the region this source covers.
     */
    int getLength();

    /**
     * Returns the source of a sub-region.
     * 
     * @param offset the start of the sub-region.
     * @param length the length of the sub-region.
     * @return the source that writes that sub-region.
     */
    DataSource<Implementation> getSourceAt(int offset, int length);

    /**
     * Writes a sub-region of this source to the assembler.
     * 
     * @param assembler the assembler.
     * @param offset the start of the sub-region.
     * @param length the length of the sub-region.
     * @throws OutOfDataError if a source in the region fails to make data available.
     */
    void writeRegion(DataSourceAssembler assembler, int offset, int length)
            throws OutOfDataError;

    /**
     * @return the constant content this source starts from, or null if it has none.
     */
    ConstantDataSource<Implementation> getStartingValue();

    /**
     * Returns a copy of this source in which a region is written by another source.
     * 
     * @param offset the start of the region.
     * @param length the length of the region (0 inserts).
     * @param replacement the source to write in the region.
     * @param conflicthandler how regions replaced before are resolved.
     * @return the new source.
     * @throws DataSourceReplacementException if the conflict handler refuses the replacement.
     */
    PartitionableDataSource<Implementation> replaceRegion(int offset, int length, DataSource<Implementation> replacement,
            DataSourceReplacementConflictHandler conflicthandler);

    /**
     * Returns a copy of this source in which a region is written by another
     * source, resolving conflicts as the context says.
     */
    PartitionableDataSource<Implementation> replaceRegion(int offset, int length, DataSource<Implementation> replacement,
            DataSourceReplacementContext<Implementation> context);

    /**
     * Returns a sub-region of this source as a partitionable source of its own.
     * 
     * @param offset the start of the sub-region.
     * @param length the length of the sub-region.
     * @return the sub-region.
     */
    default PartitionableDataSource<Implementation> getChild(int offset, int length)
    {
        DataSource<Implementation> source = getSourceAt(offset, length);
        if (source instanceof PartitionableDataSource) return (PartitionableDataSource<Implementation>)source;
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not partition region [" + offset + ":" + length + "]");
    }

    /**
     * Returns the data source that writes this region.
     * 
     * @param hide_parent_encoding true to get the value without the encoding of enclosing content.
     * @return the data source.
     */
    default DataSource<Implementation> getValue(boolean hide_parent_encoding)
    {
        return this;
    }
}
