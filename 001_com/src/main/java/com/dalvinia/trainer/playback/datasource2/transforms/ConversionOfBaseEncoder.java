package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.TextFactory;
import com.dalvinia.trainer.playback.datasource2.Transform;

import java.nio.ByteBuffer;
import java.util.Base64;

/**
 * The conversions of binary data to a text of a base: Base64 (RFC 4648
 * section 4) and Base64Url (section 5, the URL- and file-safe alphabet, as used
 * by JWTs and PKCE, written without padding).
 */
public enum ConversionOfBaseEncoder
{
    BASE64("Base64 Encode", Base64.getEncoder()),
    BASE64URL("Base64Url Encode", Base64.getUrlEncoder().withoutPadding());

    private ConversionOfBaseEncoder(String name, Base64.Encoder encoder)
    {
        _name = name;
        _encoder = encoder;
    }

    /**
     * @return the transform that writes data in this base.
     */
    public Transform getEncodingTransform()
    {
        return new EncodingTransform(this);
    }

    /**
     * Encodes with one of the conversions; serialized by the conversion's name.
     */
    private static final class EncodingTransform implements ArbitraryDataTransform
    {
        private static final long serialVersionUID = -3519546873254271016L;

        EncodingTransform(ConversionOfBaseEncoder conversion)
        {
            _conversion = conversion;
        }

        @Override
        public String getName()
        {
            return TextFactory.getText(_conversion._name);
        }

        @Override
        public ByteBuffer transform(ByteBuffer data)
        {
            return _conversion._encoder.encode(data.duplicate());
        }

        @Override
        public boolean equals(Object o)
        {
            return o instanceof EncodingTransform && ((EncodingTransform)o)._conversion == _conversion;
        }

        @Override
        public int hashCode()
        {
            return _conversion.hashCode();
        }

        private final ConversionOfBaseEncoder _conversion;
    }

    private final String _name;
    private final Base64.Encoder _encoder;
}
