package com.dalvinia.trainer.asm.assistant.report;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Thread-safe container for progressive report section content.
 *
 * <p>Holds an ordered list of {@link ContentBlock} objects with status tracking
 * and monotonically increasing version numbers for UI diffing. All mutating
 * methods synchronize on {@code this}; {@link #getSnapshot()} returns an
 * immutable copy.</p>
 */
public class SectionContent implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Section generation lifecycle status. */
    public enum Status {
        /** Section data is ready, narrative not yet started. */
        PENDING,
        /** AI narrative is actively being streamed into the section. */
        STREAMING,
        /** Section content is final. */
        COMPLETE,
        /** Generation failed for this section. */
        ERROR
    }

    /**
     * Immutable snapshot of section content at a point in time.
     */
    public static class Snapshot {

        /** Immutable list of content blocks. */
        public final List<ContentBlock> blocks;

        /** Section status at snapshot time. */
        public final Status status;

        /** Version number at snapshot time. */
        public final long version;

        /**
         * Constructs a snapshot.
         *
         * @param blocks  immutable list of content blocks
         * @param status  section status
         * @param version version number
         */
        public Snapshot(List<ContentBlock> blocks, Status status, long version) {
            // The list is stored as passed. getSnapshot supplies an unmodifiable copy, so the
            // blocks stay fixed only when a caller builds the snapshot the same way.
            this.blocks = blocks;
            this.status = status;
            this.version = version;
        }
    }

    private final String _sectionId;
    private final List<ContentBlock> _blocks;
    private Status _status;
    private long _version;
    private long _lastUpdatedAt;

    /**
     * Constructs a new SectionContent with the given section ID.
     *
     * @param sectionId unique section identifier, must not be null or empty
     */
    public SectionContent(String sectionId) {
        if (sectionId == null || sectionId.isEmpty()) {
            throw new IllegalArgumentException("sectionId must not be null or empty");
        }
        _sectionId = sectionId;
        _blocks = new ArrayList<ContentBlock>();
        _status = Status.PENDING;
        _version = 0L;
        // The creation time is stamped here, so getLastUpdatedAt has a real time before the first
        // mutation.
        _lastUpdatedAt = System.currentTimeMillis();
    }

    /** Returns the section identifier. */
    public String getSectionId() {
        return _sectionId;
    }

    /**
     * Returns an immutable snapshot of the current content, status, and version.
     */
    public synchronized Snapshot getSnapshot() {
        // The copy is taken under the lock, so later updateBlocks, promoteBlock or removeBlock
        // calls never change a snapshot already handed out.
        List<ContentBlock> blocksCopy = Collections.unmodifiableList(
                new ArrayList<ContentBlock>(_blocks));
        return new Snapshot(blocksCopy, _status, _version);
    }

    /**
     * Replaces the current content blocks. Increments version and updates timestamp.
     *
     * @param blocks new list of content blocks; null clears the section
     */
    public synchronized void updateBlocks(List<ContentBlock> blocks) {
        // Clearing first means a null argument leaves an empty section. The version is still
        // bumped, so pollers push the cleared section.
        _blocks.clear();
        if (blocks != null) {
            _blocks.addAll(blocks);
        }
        // Every call bumps the version, even when the new blocks equal the old ones. Pollers
        // compare versions, not content, so each call causes a re-push.
        _version++;
        _lastUpdatedAt = System.currentTimeMillis();
    }

    /** Sets the section status. Increments version and updates timestamp. */
    public synchronized void setStatus(Status status) {
        // Setting the same status again still bumps the version and causes a re-push.
        _status = status;
        _version++;
        _lastUpdatedAt = System.currentTimeMillis();
    }

    /** Returns the current version number. */
    public synchronized long getVersion() {
        return _version;
    }

    /** Returns the timestamp of the last update in milliseconds. */
    public synchronized long getLastUpdatedAt() {
        return _lastUpdatedAt;
    }

    /**
     * Promotes a provisional block to permanent status.
     *
     * @param blockId the block identifier to promote
     * @return true if the block was found and promoted, false otherwise
     */
    public synchronized boolean promoteBlock(String blockId) {
        for (int i = 0; i < _blocks.size(); i++) {
            // Only the first block with a matching id is replaced. A miss leaves the version and
            // timestamp untouched.
            if (_blocks.get(i).getBlockId().equals(blockId)) {
                _blocks.set(i, _blocks.get(i).promote());
                _version++;
                _lastUpdatedAt = System.currentTimeMillis();
                return true;
            }
        }
        return false;
    }

    /**
     * Removes a provisional block by marking it as REMOVED.
     *
     * @param blockId the block identifier to remove
     * @return true if the block was found and removed, false otherwise
     */
    public synchronized boolean removeBlock(String blockId) {
        for (int i = 0; i < _blocks.size(); i++) {
            if (_blocks.get(i).getBlockId().equals(blockId)) {
                // The block is replaced rather than deleted. List size and indexes stay stable,
                // and the marked block still appears in snapshots.
                _blocks.set(i, _blocks.get(i).remove());
                _version++;
                _lastUpdatedAt = System.currentTimeMillis();
                return true;
            }
        }
        return false;
    }
}
