package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

/**
 * A transform that can be undone.
 */
public interface InvertableTransform extends Transform {
    /**
     * @return the transform that restores the data this transform was given.
     */
    Transform invert();
}
