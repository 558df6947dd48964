/*
 * Declares a data source with a fixed byte value, stateless and partitionable, whose slices stay
 * constant.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.nio.ByteBuffer;

public interface ConstantDataSource<Implementation> 
    extends StatelessDataSource<Implementation>,
            PartitionableDataSource<Implementation>
{
    ByteBuffer getValue();
    
    /**
     * Narrows the inherited return type, so slicing a constant source yields another constant
     * source.
     */
    @Override
    ConstantDataSource<Implementation> getSourceAt(int offset, int length);
}
