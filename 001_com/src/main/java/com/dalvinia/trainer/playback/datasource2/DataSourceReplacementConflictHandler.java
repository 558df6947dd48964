package com.dalvinia.trainer.playback.datasource2;

/**
 * Decides what happens when a region replaced in a {@link PartitionableDataSource}
 * meets regions that were replaced before.
 */
public enum DataSourceReplacementConflictHandler
{
    /** removes every earlier region that overlaps the new one */
    REPLACE_ALL,
    /** removes earlier regions lying entirely inside the new one; a partial overlap is an error */
    REPLACE_COMPLETELY_OVERLAPPED,
    /** replaces an earlier region only if it has exactly the same bounds; any other overlap is an error */
    REPLACE_EXACT_MATCH,
    /** keeps earlier regions; a new region at the same offset goes before them */
    INSERT_BEFORE,
    /** keeps earlier regions; a new region at the same offset goes after them */
    INSERT_AFTER;
}
