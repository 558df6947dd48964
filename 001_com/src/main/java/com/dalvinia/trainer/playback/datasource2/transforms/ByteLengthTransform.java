package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Replaces data by its length in bytes, written in decimal: the value of a
 * Content-Length header for a body.
 */
public final class ByteLengthTransform implements ArbitraryDataTransform {
    private static final long serialVersionUID = -8307338001757424880L;

    public static final ByteLengthTransform INSTANCE = new ByteLengthTransform();

    private ByteLengthTransform() {
    }

    @Override
    public String getName() {
        return TextFactory.getText("Byte Length");
    }

    @Override
    public ByteBuffer transform(ByteBuffer data) {
        return ByteBuffer.wrap(Integer.toString(data.remaining()).getBytes(StandardCharsets.US_ASCII));
    }

    private Object readResolve() {
        return INSTANCE;
    }
}
