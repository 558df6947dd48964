package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;
import java.nio.ByteBuffer;

/**
 * Turns the bytes written by one data source into other bytes (an encoding, a
 * digest, a length, ...).
 */
public interface Transform extends Serializable
{
    /**
     * @return the name shown to users.
     */
    String getName();

    /**
     * Transforms the given bytes.
     * 
     * @param data the bytes to transform, from their position to their limit.
     * @return the transformed bytes.
     */
    ByteBuffer transform(ByteBuffer data);
}
