/*
 * Pairs an integer index with an array of start and end LongPair ranges.
 */
package ar;

public final class IndexedRanges {
    public final int index;
    public final LongPair[] ranges;

    public IndexedRanges(int index, LongPair[] ranges) {
        this.index = index;
        this.ranges = ranges;
    }
}
