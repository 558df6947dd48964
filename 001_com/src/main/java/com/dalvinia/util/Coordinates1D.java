package com.dalvinia.util;

import java.util.List;
import java.util.ListIterator;

/**
 * Collection of static convenience methods for dealing with 1 dimensional
 * coordinate systems, primarily in the form of Regions.
 */
public abstract class Coordinates1D {

    /**
     * Determine if the given Region ranges overlap.    Regions can overlap
     * even if no pairs of points across the regions overlap.   For example,
     * an empty region that is positioned in the middle of a non empty region,
     * or two empty regions that occupy the same offset both overlap.
     * @return true if the regions overlap, false if they do not.
     */
    public static boolean doRangesOverlap(int offset1, int length1,
                                          int offset2, int length2)
    {
        // if they start at the same spot, they are at least equivalent
        // and hence overlap.
        if (offset1 == offset2) return true;

        // otherwise, they overlap only if one or the other contains
        // the starting point of one of them.
        return doesRangeContainPoint(offset2, length2, offset1)
                || doesRangeContainPoint(offset1, length1, offset2);
    }

    /**
     * Determine if the given range fully contains the another range.
     * @return true if the start and end of range2 both lie inside
     * range1.
     */
    public static boolean canRangeContainRange(int offset1, int length1,
                                               int offset2, int length2)
    {
        // Ends are exclusive, so an empty range2 sitting exactly at end1 still counts as
        // contained: offset 10 length 5 (end 15) contains offset 15 length 0.
        final int end1 = offset1 + length1;
        final int end2 = offset2 + length2;
        return offset1 <= offset2 && offset2 <= end1 &&
               offset1 <= end2 && end2 <= end1;
    }

    /**
     * This convenience method is the same as canRangeContainRange,
     * but throws an exception if the ranges are not valid.
     */
    public static void validateRangeContainsRange(int offset1, int length1,
                                                  int offset2, int length2)
    {
        if (!canRangeContainRange(offset1, length1, offset2, length2))
        {
            throw new IllegalArgumentException(
                "Range [offset=" + offset2 +
                ", length=" + length2 + ", end=" + (offset2+length2) +
                "] is out of bounds [offset=" + offset1 +
                ", length=" + length1 + ", end=" + (offset1+length1) + "]"
                );
        }
    }

    /**
     * Return true if the point lies in the given range, false otherwise.
     * A point is considered not to be in a range if it is equal to
     * the end of the range.   This corresponds to the behavior of the
     * string.substring method and the Region interface, which both include
     * the character at the start offset, and exclude the character at the
     * end offset.
     */
    public static boolean doesRangeContainPoint(int offset, int length,
            int point)
    {
        // An empty range contains no point, since offset <= point < offset + 0 never holds, so two
        // empty regions overlap only through the equal-offset check in doRangesOverlap.
        return offset <= point && point < offset + length;
    }

    /**
     * Scan the given List of regions, starting from the 0th index
     * and progressing forward, and return a ConflictListRegion that
     * spans the regions conflicting with a Region of the given offset
     * and length.  The end index of the result is exclusive; if nothing
     * conflicts, the result is empty and positioned where such a region
     * would be inserted.
     * <p/>
     * <b>Do not call this method if the specified List contains regions
     * that overlap with each other.</b>  That is an invalid condition and
     * the result of this method is undefined.  It is intended to be used
     * only on Lists that are valid ConflictLists.
     */
    public static <R extends Region> ConflictListRegion<R>
            findConflicts(final int offset,
                                  final int length,
                                  final List<R> regions)
    {
        int index;
        int conflict_start;
        int conflict_end;


        // Regions must be sorted by offset and non-overlapping. Both loops share this one
        // iterator, so the second pass resumes where the first stopped.
        final ListIterator<R> iterator = regions.listIterator();
        R r1;
        while (true)
        {
            if (!iterator.hasNext())
            {
                // No region ends after the offset, so the empty result sits at regions.size(), the
                // point where a new region would be appended.
                index = iterator.nextIndex();
                return ConflictListRegion.create(index, index, regions);
            }
            r1 = iterator.next();

            // an empty search region at the end of an empty region
            // conflicts with it.
            if (r1.getEnd() == offset && length == 0 && r1.getLength() == 0)
                break;

            // the first region ending after the offset starts the conflict.
            if (r1.getEnd() > offset)
                break;
        }
        // r1 was just returned by next(), so previousIndex() is its index. It may still start past
        // the search end, in which case the second loop stops at once and the result is empty at
        // this insertion point.
        conflict_start = iterator.previousIndex();


        final int conflict_region_end = offset + length; // exclusive end;
        while (true)
        {
            if (r1.getOffset() > (conflict_region_end))
                break;

            // a region starting exactly at the end of the search region
            // conflicts only if both of them are empty.
            if (r1.getOffset() == conflict_region_end &&
                (length > 0 || r1.getLength() > 0))
            {
                break;
            }

            if (!iterator.hasNext())
            {
                // Every remaining region conflicts, so the exclusive end is the list size.
                conflict_end = iterator.nextIndex();
                return ConflictListRegion.create(conflict_start,
                        conflict_end, regions);
            }
            r1 = iterator.next();
        }
        // r1 is the first region that does not conflict, so its index is the exclusive end.
        // Example: regions [0,5), [5,10), [10,15) with offset 7 and length 3 give start 1 and end
        // 2.
        conflict_end = iterator.previousIndex();
        return ConflictListRegion.create(conflict_start,
                conflict_end, regions);
    }

}
