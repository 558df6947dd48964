package com.dalvinia.net.encoding;

import com.aldelix.util.ByteArrayUtils;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Decodes the value of a variable as it is captured from the content where it was found, e.g.
 * the value of an extractor from the text of a response.
 */
public interface IVariableDecoder
extends Serializable {
    /**
     * Captures a value.
     * @param content the content holding the value
     * @param start where the value begins
     * @param length the length of the value as it is written in the content
     * @return the decoded value
     */
    byte[] capture(byte[] content, int start, int length);

    /**
     * The decoder that captures values as they are written.
     */
    IVariableDecoder NULL_DECODER = new NullDecoder();

    /**
     * Captures values unchanged.
     */
    final class NullDecoder
    implements IVariableDecoder {
        private NullDecoder() {
        }

        @Override
        public byte[] capture(byte[] content, int start, int length) {
            return ByteArrayUtils.copy(content, start, length);
        }

        private Object readResolve() throws ObjectStreamException {
            return NULL_DECODER;
        }

        static final long serialVersionUID = 1L;
    }
}
