package com.dalvinia.net.encoding;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Decodes character references: named entities ("&amp;amp;") of the decoder's markup language
 * and numeric references ("&amp;#38;", "&amp;#x26;"). A reference the decoder does not know
 * is left as it is written. Characters are written in UTF-8.
 */
public abstract class EntityDecoder
implements IVariableDecoder {
    protected EntityDecoder() {
    }

    /**
     * @return the shared decoder of HTML character references
     */
    public static EntityDecoder getHTMLEntityDecoder() {
        return HtmlEntityDecoder.INSTANCE;
    }

    /**
     * @param name the name of a named entity, without '&amp;' and ';'
     * @return the character the entity stands for, or null if it is not known
     */
    protected abstract String getEntity(String name);

    @Override
    public byte[] capture(byte[] content, int start, int length) {
        ByteArrayOutputStream decoded = new ByteArrayOutputStream(length);
        int end = start + length;
        int pos = start;
        while (pos < end) {
            byte b = content[pos];
            if (b == '&') {
                int semicolon = pos + 1;
                while (semicolon < end && semicolon - pos <= MAX_REFERENCE_LENGTH && content[semicolon] != ';' && content[semicolon] != '&') {
                    ++semicolon;
                }
                if (semicolon < end && content[semicolon] == ';') {
                    String replacement = this.resolve(new String(content, pos + 1, semicolon - pos - 1, StandardCharsets.ISO_8859_1));
                    if (replacement != null) {
                        byte[] bytes = replacement.getBytes(StandardCharsets.UTF_8);
                        decoded.write(bytes, 0, bytes.length);
                        pos = semicolon + 1;
                        continue;
                    }
                }
            }
            decoded.write(b);
            ++pos;
        }
        return decoded.toByteArray();
    }

    private String resolve(String reference) {
        if (reference.startsWith("#")) {
            try {
                int code_point;
                if (reference.startsWith("#x") || reference.startsWith("#X")) {
                    code_point = Integer.parseInt(reference.substring(2), 16);
                } else {
                    code_point = Integer.parseInt(reference.substring(1));
                }
                return new String(Character.toChars(code_point));
            }
            catch (IllegalArgumentException ex) {
                // not a character reference; left as it is
                return null;
            }
        }
        return this.getEntity(reference);
    }

    private static final int MAX_REFERENCE_LENGTH = 12;
    static final long serialVersionUID = 1L;

    /**
     * Decodes the character references of HTML.
     */
    private static final class HtmlEntityDecoder
    extends EntityDecoder {
        private HtmlEntityDecoder() {
        }

        @Override
        protected String getEntity(String name) {
            return ENTITIES.get(name);
        }

        private Object readResolve() {
            return INSTANCE;
        }

        private static final Map<String, String> ENTITIES = new HashMap<String, String>();
        static {
            String[] entities = {
                "amp", "&", "lt", "<", "gt", ">", "quot", "\"", "apos", "'", "nbsp", "\u00a0",
                "copy", "\u00a9", "reg", "\u00ae", "trade", "\u2122", "hellip", "\u2026",
                "ndash", "\u2013", "mdash", "\u2014", "lsquo", "\u2018", "rsquo", "\u2019",
                "ldquo", "\u201c", "rdquo", "\u201d", "euro", "\u20ac", "pound", "\u00a3",
                "yen", "\u00a5", "cent", "\u00a2", "sect", "\u00a7", "deg", "\u00b0",
                "plusmn", "\u00b1", "times", "\u00d7", "divide", "\u00f7", "middot", "\u00b7",
                "laquo", "\u00ab", "raquo", "\u00bb", "iexcl", "\u00a1", "iquest", "\u00bf",
                "auml", "\u00e4", "ouml", "\u00f6", "uuml", "\u00fc", "Auml", "\u00c4",
                "Ouml", "\u00d6", "Uuml", "\u00dc", "szlig", "\u00df", "eacute", "\u00e9",
                "egrave", "\u00e8", "agrave", "\u00e0", "ccedil", "\u00e7", "ntilde", "\u00f1"
            };
            for (int i = 0; i < entities.length; i += 2) {
                ENTITIES.put(entities[i], entities[i + 1]);
            }
        }
        private static final HtmlEntityDecoder INSTANCE = new HtmlEntityDecoder();
        static final long serialVersionUID = 1L;
    }
}
