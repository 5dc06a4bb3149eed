/*
 * Immutable pair of two longs named start and end.
 */
package ar;

public final class LongPair {
    public final long start;
    public final long end;

    public LongPair(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
