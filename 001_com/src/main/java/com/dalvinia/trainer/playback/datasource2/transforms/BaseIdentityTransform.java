package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.TextFactory;

import java.nio.ByteBuffer;

/**
 * The transform that leaves data as it is: its own inverse.
 */
public class BaseIdentityTransform implements InvertableTransform, ArbitraryDataTransform {
    private static final long serialVersionUID = 1129441302893385087L;

    @Override
    public String getName() {
        return TextFactory.getText("Identity");
    }

    @Override
    public ByteBuffer transform(ByteBuffer data) {
        return data.duplicate();
    }

    @Override
    public BaseIdentityTransform invert() {
        return this;
    }
}
