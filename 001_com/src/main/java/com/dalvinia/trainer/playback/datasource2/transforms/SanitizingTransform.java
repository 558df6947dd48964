package com.dalvinia.trainer.playback.datasource2.transforms;

import com.dalvinia.trainer.playback.datasource2.Transform;

/**
 * A Sanitizing Transform, which has the ability to sanitize arbitrary data.
 */
public interface SanitizingTransform extends InvertableTransform, ArbitraryDataTransform {
    /**
     * The inverse of a sanitizing transform is always typed as a BaseIdentityTransform, not as a
     * general transform.
     */
    @Override
    public BaseIdentityTransform invert();

    /**
     * Returns true if this sanitizing transform will always sanitize data in such a way that the result passes through
     * the indicated inversion transform; it returns false otherwise.
     * @param inversetransform The transform to check against this transform
     * @return True if this sanitizing transform will always pass through the provided inversion transform when transforming
     *         data; false otherwise
     */
    public boolean willProduceSanitizedResults(Transform inversetransform);
}
