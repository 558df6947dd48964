package com.dalvinia.net.encoding;

import com.dalvinia.trainer.playback.datasource2.transforms.InvertableTransform;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Writes data as the content of a JavaScript string literal ({@link #ENCODE}),
 * or undoes that ({@link #DECODE}, by the {@link JavascriptDecoder}). Bytes from
 * 0x80 up are left as they are, so UTF-8 text stays UTF-8.
 */
public enum JavascriptEncodingTransform
implements InvertableTransform {
    ENCODE("JavaScript Encode") {
        @Override
        protected byte[] apply(byte[] data) {
            ByteArrayOutputStream encoded = new ByteArrayOutputStream(data.length + 16);
            for (byte b : data) {
                switch (b) {
                    case '\\': writeEscape(encoded, '\\'); break;
                    case '"': writeEscape(encoded, '"'); break;
                    case '\'': writeEscape(encoded, '\''); break;
                    case '\n': writeEscape(encoded, 'n'); break;
                    case '\r': writeEscape(encoded, 'r'); break;
                    case '\t': writeEscape(encoded, 't'); break;
                    case '\b': writeEscape(encoded, 'b'); break;
                    case '\f': writeEscape(encoded, 'f'); break;
                    default:
                        if (b >= 0 && b < 0x20 || b == 0x7f) {
                            encoded.write('\\');
                            encoded.write('x');
                            encoded.write(HEX_DIGITS[(b >> 4) & 0x0F]);
                            encoded.write(HEX_DIGITS[b & 0x0F]);
                        }
                        else {
                            encoded.write(b);
                        }
                }
            }
            return encoded.toByteArray();
        }

        @Override
        public JavascriptEncodingTransform invert() {
            return DECODE;
        }
    },
    DECODE("JavaScript Decode") {
        @Override
        protected byte[] apply(byte[] data) {
            return JavascriptDecoder.JAVASCRIPT_ONLY_DECODER.capture(data, 0, data.length);
        }

        @Override
        public JavascriptEncodingTransform invert() {
            return ENCODE;
        }
    };

    private JavascriptEncodingTransform(String name) {
        _name = name;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public ByteBuffer transform(ByteBuffer data) {
        byte[] bytes = new byte[data.remaining()];
        data.duplicate().get(bytes);
        return ByteBuffer.wrap(apply(bytes));
    }

    protected abstract byte[] apply(byte[] data);

    @Override
    public abstract JavascriptEncodingTransform invert();

    private static void writeEscape(ByteArrayOutputStream out, char c) {
        out.write('\\');
        out.write(c);
    }

    private static final byte[] HEX_DIGITS = "0123456789abcdef".getBytes();
    private final String _name;
}
