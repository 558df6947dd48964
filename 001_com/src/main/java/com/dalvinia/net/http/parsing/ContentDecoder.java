package com.dalvinia.net.http.parsing;

import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.util.Locale;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Decodes message content: removes the chunked transfer coding and uncompresses the content
 * codings (gzip, deflate) that the headers name; and measures text in the bytes of a charset.
 */
public final class ContentDecoder {
    private ContentDecoder() {
    }

    /**
     * Decodes a message body as its headers describe it.
     * @param body the body as transmitted
     * @param headers the headers of the message
     * @return the content
     * @throws ParsingException if the body is not coded as the headers say
     */
    public static byte[] decode(byte[] body, HeaderSet headers) throws ParsingException {
        byte[] content = body;
        String transfer = headers.getHeaderValueByID(HeaderID.TRANSFER_ENCODING);
        if (transfer != null && transfer.toLowerCase(Locale.ROOT).contains("chunked")) {
            content = dechunk(content);
        }
        String coding = headers.getHeaderValueByID(HeaderID.CONTENT_ENCODING);
        if (coding != null) {
            String[] codings = coding.toLowerCase(Locale.ROOT).split(",");
            // codings are listed in the order they were applied
            for (int i = codings.length - 1; i >= 0; --i) {
                content = uncompress(content, codings[i].trim());
            }
        }
        return content;
    }

    /**
     * Removes the chunked transfer coding.
     * @param body a chunked body: chunks, the last (empty) chunk and the trailer
     * @return the data of the chunks
     * @throws ParsingException if the body is not chunked correctly
     */
    public static byte[] dechunk(byte[] body) throws ParsingException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        int pos = 0;
        while (true) {
            int eol = findLineEnd(body, pos);
            if (eol < 0) {
                throw new ParsingException("incomplete chunk size line");
            }
            String size_text = new String(body, pos, eol - pos);
            int extension = size_text.indexOf(';');
            if (extension >= 0) {
                size_text = size_text.substring(0, extension);
            }
            int size;
            try {
                size = Integer.parseInt(size_text.trim(), 16);
            }
            catch (NumberFormatException ex) {
                throw new ParsingException("malformed chunk size: " + size_text);
            }
            pos = skipLineEnd(body, eol);
            if (size == 0) {
                return content.toByteArray();
            }
            if (size < 0 || pos + size > body.length) {
                throw new ParsingException("incomplete chunk");
            }
            content.write(body, pos, size);
            pos = skipLineEnd(body, pos + size);
        }
    }

    private static int findLineEnd(byte[] data, int pos) {
        for (int i = pos; i < data.length; ++i) {
            if (data[i] == '\r' || data[i] == '\n') {
                return i;
            }
        }
        return -1;
    }

    private static int skipLineEnd(byte[] data, int pos) {
        if (pos < data.length && data[pos] == '\r') {
            ++pos;
        }
        if (pos < data.length && data[pos] == '\n') {
            ++pos;
        }
        return pos;
    }

    private static byte[] uncompress(byte[] content, String coding) throws ParsingException {
        try {
            if (coding.equals("gzip") || coding.equals("x-gzip")) {
                return readAll(new GZIPInputStream(new ByteArrayInputStream(content)));
            }
            if (coding.equals("deflate")) {
                // some servers send raw deflate data without the zlib wrapper
                boolean zlib = content.length > 1 && (content[0] & 0x0f) == 8 && (((content[0] & 0xff) << 8) | (content[1] & 0xff)) % 31 == 0;
                return readAll(new InflaterInputStream(new ByteArrayInputStream(content), new Inflater(!zlib)));
            }
        }
        catch (IOException ex) {
            throw new ParsingException("unable to uncompress " + coding + " content: " + ex.getMessage());
        }
        // identity and unknown codings are left as they are
        return content;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = stream.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        }
    }

    /**
     * Measures the remaining characters of a buffer in the bytes of a charset. The characters
     * are consumed: the buffer's position ends at its limit.
     * @param chars the characters to measure
     * @param scratch a buffer to encode into, of any size
     * @param encoder the encoder of the charset
     * @return the number of bytes that the characters take
     */
    public static int measureBytes(CharBuffer chars, ByteBuffer scratch, CharsetEncoder encoder) {
        encoder.reset();
        int count = 0;
        while (true) {
            scratch.clear();
            CoderResult result = encoder.encode(chars, scratch, true);
            count += scratch.position();
            if (result.isError()) {
                // characters the encoder does not accept take no bytes
                chars.position(chars.position() + result.length());
            }
            if (!chars.hasRemaining()) {
                break;
            }
        }
        while (true) {
            scratch.clear();
            boolean done = encoder.flush(scratch).isUnderflow();
            count += scratch.position();
            if (done) {
                return count;
            }
        }
    }
}
