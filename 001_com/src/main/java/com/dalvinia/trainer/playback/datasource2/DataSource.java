package com.dalvinia.trainer.playback.datasource2;

import com.aldelix.param.OutOfDataError;

/**
 * An output source that can contribute bytes to an output stream.
 */
public interface DataSource<Implementation>
    extends CanReplaceDatasources<Implementation>
{
    /**
     * Write the data to the given assembler.
     * 
     * @param implementation The assembler to be populated.
     * @throws OutOfDataError if this data source fails to make data available.
     */
    void write(Implementation implementation)
            throws OutOfDataError;
    
    /**
     * Narrowed so that replacing references in a data source yields a data source. This lets
     * AbstractDataSource.replaceReference return the result directly.
     */
    @Override
    DataSource<Implementation> replaceReferences(
            DataSourceReplacementContext<Implementation> replacements);
    
    /**
     * Returns the meta data for this data source
     * @return description The meta data for this data source
     */
    DataSourceMetaData getMetaData();
}
