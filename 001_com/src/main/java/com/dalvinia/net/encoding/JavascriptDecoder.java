package com.dalvinia.net.encoding;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Decodes the escape sequences of JavaScript string literals ("\n", "\"", "\x41", "\u00e9",
 * ...). Characters are written in UTF-8; an escape that is not complete is left as it is
 * written.
 */
public class JavascriptDecoder
implements IVariableDecoder {
    private JavascriptDecoder() {
    }

    @Override
    public byte[] capture(byte[] content, int start, int length) {
        ByteArrayOutputStream decoded = new ByteArrayOutputStream(length);
        int end = start + length;
        int pos = start;
        while (pos < end) {
            byte b = content[pos];
            if (b != '\\' || pos + 1 >= end) {
                decoded.write(b);
                ++pos;
                continue;
            }
            byte escaped = content[pos + 1];
            int digits = escaped == 'x' ? 2 : escaped == 'u' ? 4 : 0;
            if (digits > 0) {
                int code = pos + 2 + digits <= end ? parseHex(content, pos + 2, digits) : -1;
                if (code < 0) {
                    decoded.write(b);
                    ++pos;
                    continue;
                }
                byte[] bytes = String.valueOf((char)code).getBytes(StandardCharsets.UTF_8);
                if (Character.isHighSurrogate((char)code) && pos + 12 <= end && content[pos + 6] == '\\' && content[pos + 7] == 'u') {
                    int low = parseHex(content, pos + 8, 4);
                    if (low >= 0 && Character.isLowSurrogate((char)low)) {
                        bytes = new String(new char[]{(char)code, (char)low}).getBytes(StandardCharsets.UTF_8);
                        pos += 6;
                    }
                }
                decoded.write(bytes, 0, bytes.length);
                pos += 2 + digits;
                continue;
            }
            switch (escaped) {
                case 'n': decoded.write('\n'); break;
                case 'r': decoded.write('\r'); break;
                case 't': decoded.write('\t'); break;
                case 'b': decoded.write('\b'); break;
                case 'f': decoded.write('\f'); break;
                case 'v': decoded.write(0x0b); break;
                case '0': decoded.write(0); break;
                default: decoded.write(escaped);
            }
            pos += 2;
        }
        return decoded.toByteArray();
    }

    private static int parseHex(byte[] content, int start, int digits) {
        int value = 0;
        for (int i = start; i < start + digits; ++i) {
            int digit = Character.digit(content[i], 16);
            if (digit < 0) {
                return -1;
            }
            value = value * 16 + digit;
        }
        return value;
    }

    private Object readResolve() {
        return JAVASCRIPT_ONLY_DECODER;
    }

    /**
     * The decoder of JavaScript escapes alone.
     */
    public static final JavascriptDecoder JAVASCRIPT_ONLY_DECODER = new JavascriptDecoder();
    static final long serialVersionUID = 1L;
}
