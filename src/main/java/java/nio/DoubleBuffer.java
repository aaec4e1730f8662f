/*
 * Declares the double buffer type with the same layout as the other typed buffers. Factories,
 * array access, bulk get and put, comparison, equality, hashing and toString return fixed null,
 * zero or false values. Single-element access, views, compaction and byte order are abstract.
 */
package java.nio;

public abstract class DoubleBuffer extends Buffer implements Comparable {
    public static DoubleBuffer allocate(int capacity) {
        return null;
    }
    public static DoubleBuffer wrap(double[] array) {
        return null;
    }
    public static DoubleBuffer wrap(double[] array, int offset, int length) {
        return null;
    }
    public final double[] array() {
        return null;
    }
    public final int arrayOffset() {
        return 0;
    }
    public abstract DoubleBuffer asReadOnlyBuffer();
    public abstract DoubleBuffer compact();
    /**
     * Both compareTo forms return 0, so sorting treats every pair of buffers as equal.
     */
    public int compareTo(Object o) {
        return 0;
    }
    public int compareTo(DoubleBuffer b) {
        return 0;
    }
    public abstract DoubleBuffer duplicate();
    public boolean equals(Object o) {
        return false;
    }
    public abstract double get();
    public abstract double get(int index);
    public DoubleBuffer get(double[] b) {
        return null;
    }
    public DoubleBuffer get(double[] b, int i, int n) {
        return null;
    }
    public final boolean hasArray() {
        return false;
    }
    public int hashCode() {
        return 0;
    }
    public abstract boolean isDirect();
    /**
     * Unlike in ByteBuffer, order is abstract here, leaving the byte order to each subclass.
     */
    public abstract ByteOrder order();
    public abstract DoubleBuffer put(double value);
    public abstract DoubleBuffer put(int index, double value);
    /**
     * The bulk put overloads return null for any source buffer, array or range.
     */
    public DoubleBuffer put(DoubleBuffer b) {
        return null;
    }
    public final DoubleBuffer put(double[] b) {
        return null;
    }
    public DoubleBuffer put(double[] b, int i, int n) {
        return null;
    }
    public abstract DoubleBuffer slice();
    public String toString() {
        return null;
    }
}
