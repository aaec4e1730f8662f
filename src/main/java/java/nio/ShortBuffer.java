/*
 * Declares the short buffer type with the same split as the other typed buffers. Single-element
 * get and put, views, compaction, isDirect and order are abstract. The concrete members return
 * null, zero or false without reading their arguments.
 */
package java.nio;

public abstract class ShortBuffer extends Buffer implements Comparable {
    /**
     * allocate and both wrap overloads return null for any input.
     */
    public static ShortBuffer allocate(int capacity) {
        return null;
    }
    public static ShortBuffer wrap(short[] array) {
        return null;
    }
    public static ShortBuffer wrap(short[] array, int offset, int length) {
        return null;
    }
    /**
     * array returns null and arrayOffset returns 0, and hasArray below is false.
     */
    public final short[] array() {
        return null;
    }
    public final int arrayOffset() {
        return 0;
    }
    public abstract ShortBuffer asReadOnlyBuffer();
    public abstract ShortBuffer compact();
    /**
     * Both compareTo forms return 0, and equals returns false for every argument.
     */
    public int compareTo(Object o) {
        return 0;
    }
    public int compareTo(ShortBuffer b) {
        return 0;
    }
    public abstract ShortBuffer duplicate();
    public boolean equals(Object o) {
        return false;
    }
    /**
     * The bulk get and put overloads return null instead of the receiver.
     */
    public ShortBuffer get(short[] b) {
        return null;
    }
    public ShortBuffer get(short[] b, int i, int n) {
        return null;
    }
    public abstract short get();
    public abstract short get(int index);
    public final boolean hasArray() {
        return false;
    }
    public int hashCode() {
        return 0;
    }
    public abstract boolean isDirect();
    public abstract ByteOrder order();
    public abstract ShortBuffer put(int index, short value);
    public ShortBuffer put(ShortBuffer b) {
        return null;
    }
    public abstract ShortBuffer put(short value);
    public final ShortBuffer put(short[] b) {
        return null;
    }
    public ShortBuffer put(short[] b, int i, int n) {
        return null;
    }
    public abstract ShortBuffer slice();
    public String toString() {
        return null;
    }
}
