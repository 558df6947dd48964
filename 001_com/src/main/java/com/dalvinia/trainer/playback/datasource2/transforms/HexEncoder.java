package com.dalvinia.trainer.playback.datasource2.transforms;

import com.aldelix.util.TextFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Writes each byte of the data as two hexadecimal digits, in lower or upper case.
 */
public enum HexEncoder implements ArbitraryDataTransform
{
    LOWERCASE("Hex Encode", "0123456789abcdef"),
    UPPERCASE("Hex Encode (Uppercase)", "0123456789ABCDEF");

    private HexEncoder(String name, String digits)
    {
        _name = name;
        _digits = digits.getBytes(StandardCharsets.US_ASCII);
    }

    @Override
    public String getName()
    {
        return TextFactory.getText(_name);
    }

    @Override
    public ByteBuffer transform(ByteBuffer data)
    {
        ByteBuffer source = data.duplicate();
        byte[] encoded = new byte[source.remaining() * 2];
        for (int idx = 0; source.hasRemaining(); idx += 2)
        {
            byte b = source.get();
            encoded[idx] = _digits[(b >> 4) & 0x0F];
            encoded[idx + 1] = _digits[b & 0x0F];
        }
        return ByteBuffer.wrap(encoded);
    }

    private final String _name;
    private final byte[] _digits;
}
