package com.dalvinia.trainer.asm.assistant.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Immutable value object representing a single paragraph or observation block within a
 * report section. All modifying operations (promote, remove, withContent) return new
 * instances rather than mutating the existing object.
 *
 * <p>Tiers:</p>
 * <ul>
 *   <li>{@link Tier#DETERMINISTIC} — machine-generated findings from captured data</li>
 *   <li>{@link Tier#AI_OBSERVATION} — AI-generated qualitative observations</li>
 *   <li>{@link Tier#USER_EDITED} — user-approved content</li>
 * </ul>
 */
public final class ContentBlock implements Serializable {

    /**
     * Keep this value while the serialized fields stay compatible. Changing it makes previously
     * serialized blocks fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Classification tier for a content block.
     */
    public enum Tier {
        DETERMINISTIC,
        AI_OBSERVATION,
        USER_EDITED
    }

    private final String _blockId;
    private final Tier _tier;
    private final String _html;
    private final String _text;
    private final boolean _promoted;
    private final boolean _removed;
    /**
     * The list is unmodifiable and is shared by every copy derived through promote(), remove() and
     * withContent().
     */
    private final List<String> _supportingMetrics;

    /**
     * Create a new content block with {@code promoted=false} and {@code removed=false}.
     *
     * @param blockId          unique identifier within the section
     * @param tier             classification tier
     * @param html             HTML representation
     * @param text             plain-text representation
     * @param supportingMetrics keys of data point sources that back this content
     * @throws IllegalArgumentException if {@code blockId} is null/empty or {@code tier} is null
     */
    public ContentBlock(String blockId, Tier tier, String html, String text,
                        List<String> supportingMetrics) {
        if (blockId == null || blockId.isEmpty()) {
            throw new IllegalArgumentException("blockId must not be null or empty");
        }
        if (tier == null) {
            throw new IllegalArgumentException("tier must not be null");
        }
        this._blockId = blockId;
        this._tier = tier;
        // Null html or text becomes "", so blocks built through this constructor never return null
        // from getHtml() or getText().
        this._html = (html != null) ? html : "";
        this._text = (text != null) ? text : "";
        this._promoted = false;
        this._removed = false;
        // The list is copied before it is wrapped, so later changes to the caller's list do not
        // reach this block. Null becomes an empty list.
        this._supportingMetrics = (supportingMetrics != null)
                ? Collections.unmodifiableList(new ArrayList<String>(supportingMetrics))
                : Collections.<String>emptyList();
    }

    /**
     * Private full constructor used internally to produce modified copies.
     */
    private ContentBlock(String blockId, Tier tier, String html, String text,
                         boolean promoted, boolean removed,
                         List<String> supportingMetrics) {
        // Does no validation, null replacement or copying. It expects values already held by an
        // existing instance, plus the flags or content being changed.
        this._blockId = blockId;
        this._tier = tier;
        this._html = html;
        this._text = text;
        this._promoted = promoted;
        this._removed = removed;
        this._supportingMetrics = supportingMetrics;
    }

    // ================================================================
    // Getters
    // ================================================================

    /** @return the unique block identifier */
    public String getBlockId() {
        return _blockId;
    }

    /** @return the classification tier */
    public Tier getTier() {
        return _tier;
    }

    /** @return the HTML representation */
    public String getHtml() {
        return _html;
    }

    /** @return the plain-text representation */
    public String getText() {
        return _text;
    }

    /** @return {@code true} if the block has been promoted */
    public boolean isPromoted() {
        return _promoted;
    }

    /** @return {@code true} if the block has been soft-removed */
    public boolean isRemoved() {
        return _removed;
    }

    /** @return unmodifiable list of supporting metric keys */
    public List<String> getSupportingMetrics() {
        return _supportingMetrics;
    }

    // ================================================================
    // Immutable transformation methods
    // ================================================================

    /**
     * Promote this block.
     *
     * @return a new {@code ContentBlock} with {@code promoted=true}
     */
    public ContentBlock promote() {
        // Keeps the removed flag as it is. Calling promote() on a block that is already promoted
        // yields an equal copy.
        return new ContentBlock(_blockId, _tier, _html, _text,
                true, _removed, _supportingMetrics);
    }

    /**
     * Soft-remove this block.
     *
     * @return a new {@code ContentBlock} with {@code removed=true}
     */
    public ContentBlock remove() {
        // This is a soft removal. The block keeps its content and promoted flag, and only the
        // removed flag changes.
        return new ContentBlock(_blockId, _tier, _html, _text,
                _promoted, true, _supportingMetrics);
    }

    /**
     * Replace the HTML and text content of this block.
     *
     * @param newHtml the new HTML representation
     * @param newText the new plain-text representation
     * @return a new {@code ContentBlock} with updated content
     */
    public ContentBlock withContent(String newHtml, String newText) {
        // The block id, tier and flags are carried over unchanged. In particular, the tier is not
        // switched to USER_EDITED.
        return new ContentBlock(_blockId, _tier, newHtml, newText,
                _promoted, _removed, _supportingMetrics);
    }
}
