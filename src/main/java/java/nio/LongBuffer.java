/*
 * Declares the long buffer type. Factories, backing-array access, bulk transfers, comparison,
 * equality, hashing and toString are concrete and return fixed null, zero or false values.
 * Single-element get and put, views, compaction, isDirect and order must be supplied by a
 * subclass.
 */
package java.nio;

public abstract class LongBuffer extends Buffer implements Comparable {
    public static LongBuffer allocate(int capacity) {
        return null;
    }
    public static LongBuffer wrap(long[] array) {
        return null;
    }
    public static LongBuffer wrap(long[] array, int offset, int length) {
        return null;
    }
    public final long[] array() {
        return null;
    }
    public final int arrayOffset() {
        return 0;
    }
    public abstract LongBuffer asReadOnlyBuffer();
    public abstract LongBuffer compact();
    /**
     * Both compareTo overloads return 0, so every pair of buffers compares as equal.
     */
    public int compareTo(Object o) {
        return 0;
    }
    public int compareTo(LongBuffer b) {
        return 0;
    }
    public abstract LongBuffer duplicate();
    /**
     * equals is false for every argument and hashCode is always 0.
     */
    public boolean equals(Object o) {
        return false;
    }
    public abstract long get();
    public abstract long get(int index);
    public LongBuffer get(long[] b) {
        return null;
    }
    public LongBuffer get(long[] b, int i, int n) {
        return null;
    }
    public final boolean hasArray() {
        return false;
    }
    public int hashCode() {
        return 0;
    }
    public abstract boolean isDirect();
    public abstract ByteOrder order();
    public abstract LongBuffer put(int index, long value);
    public abstract LongBuffer put(long value);
    /**
     * Each bulk put, whether from a buffer or an array, returns null.
     */
    public LongBuffer put(LongBuffer b) {
        return null;
    }
    public final LongBuffer put(long[] b) {
        return null;
    }
    public LongBuffer put(long[] b, int i, int n) {
        return null;
    }
    public abstract LongBuffer slice();
    public String toString() {
        return null;
    }
}
