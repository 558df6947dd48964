package com.dalvinia.trainer.asm.assistant.mcp.tools;

import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HeaderID;
import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.MessageBody;

import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared rendering helper for a request/response body that is not text.
 * <p>This helper writes:</p>
 * <ul>
 *   <li>{@code "bodyByteLength": <int>}</li>
 *   <li>{@code "isBinary": true} when the body is not empty</li>
 *   <li>{@code "contentEncoding": "..."} when the Content-Encoding header is present</li>
 *   <li>{@code "bodyHexPreview": "deadbeef..."} - the first {@link #HEX_PREVIEW_BYTES}
 *       bytes - usually enough for the model to spot magic numbers (gzip is
 *       {@code 1f 8b 08}, PDF is {@code 25 50 44 46}, PNG is {@code 89 50 4e 47} etc.)</li>
 *   <li>Only when {@code includeBody} was requested: {@code "body": "&lt;base64&gt;"}
 *       plus {@code "bodyTruncated"}, true when fewer than {@code bodyByteLength}
 *       bytes were emitted.</li>
 * </ul>
 */
final class BinaryBodyRenderer {

    /** How many leading bytes to surface as a hex preview when a body is binary. */
    static final int HEX_PREVIEW_BYTES = 64;

    private BinaryBodyRenderer() {
        // static helper, no instances
    }

    /**
     * Return true when a response with this content type should be
     * decoded as text.
     */
    static boolean isTextLikeContentType(String contentType) {
        if (contentType == null) {
            return true; // unknown type -> treat as text
        }
        // Lowercasing makes the match case-insensitive, and contains() rather than a prefix test
        // lets parameters and suffixes through, so "Application/JSON; charset=utf-8" and
        // "application/vnd.api+json" both count as text.
        String lower = contentType.toLowerCase();
        return lower.contains("text/")
                || lower.contains("json")
                || lower.contains("javascript")
                || lower.contains("xml")
                || lower.contains("x-www-form-urlencoded")
                || lower.contains("multipart/");
    }

    /**
     * Render a binary-body summary into {@code result}. Never touches the
     * text body - callers should skip that step before invoking this.
     *
     * @param result         JSON response under construction
     * @param message        message whose body is not text
     * @param includeBody    true if the caller opted in to raw bytes (base64)
     * @param maxBytes       max bytes to emit in the base64 payload when
     *                       includeBody is true
     */
    static void renderBinaryBody(JSONObject result, BaseMessage message,
            boolean includeBody, int maxBytes) throws JSONException {
        // A null message and a null body are both treated as length 0, so bodyByteLength is always
        // written.
        MessageBody body = message == null ? null : message.getBody();
        final int byteLen = body == null ? 0 : body.getLength();

        result.put("bodyByteLength", byteLen);
        // An empty or negative-length body stops here, so isBinary is absent rather than false.
        if (byteLen <= 0) {
            return; // empty body -- nothing to preview
        }
        result.put("isBinary", true);

        HeaderSet headers = message.getHeaders();
        if (headers != null) {
            String enc = headers.getHeaderValueByID(HeaderID.CONTENT_ENCODING);
            if (enc != null && !enc.isEmpty()) {
                result.put("contentEncoding", enc);
            }
        }

        // Raw bytes of the body; may be shorter than the reported length.
        byte[] raw = body.peekBytes();
        // Clamped to both the reported length and the array, so every index used below is inside
        // raw. For example, byteLen 1000 with a 200-byte array gives available 200.
        int available = raw == null ? 0 : Math.min(byteLen, raw.length);
        if (available <= 0) {
            return;
        }

        int previewLen = Math.min(HEX_PREVIEW_BYTES, available);
        StringBuilder hex = new StringBuilder(previewLen * 2);
        for (int i = 0; i < previewLen; i++) {
            // The & 0xFF turns a signed byte into 0..255, so 0x80 prints as "80" and not a
            // sign-extended value. A 64-byte preview gives 128 hex characters.
            hex.append(String.format("%02x", raw[i] & 0xFF));
        }
        result.put("bodyHexPreview", hex.toString());
        result.put("bodyHexPreviewBytes", previewLen);

        if (includeBody) {
            // A negative maxBytes clamps to 0, which gives an empty base64 string. For example,
            // byteLen 1000 with maxBytes 256 emits 256 bytes and bodyTruncated true.
            int dumpLen = Math.min(Math.max(0, maxBytes), available);
            byte[] slice = new byte[dumpLen];
            System.arraycopy(raw, 0, slice, 0, dumpLen);
            result.put("body", Base64.getEncoder().encodeToString(slice));
            result.put("bodyEncoding", "base64");
            // This compares against byteLen, not available, so a raw array shorter than the
            // reported length also counts as truncated.
            result.put("bodyTruncated", dumpLen < byteLen);
        }
    }
}
