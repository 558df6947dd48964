package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

/**
 * A transform that accepts any bytes as input, whatever their encoding.
 */
public interface ArbitraryDataTransform extends Transform {
}
