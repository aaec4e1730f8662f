/*
 * Declares the int buffer type, shaped like the other typed buffers in this package. Concrete
 * members return null, zero or false and leave their arguments unread. Abstract members cover
 * single-element get and put, read-only views, duplicate, slice, compact, isDirect and order.
 */
package java.nio;

public abstract class IntBuffer extends Buffer implements Comparable {
    public static IntBuffer allocate(int capacity) {
        return null;
    }
    /**
     * Both wrap overloads return null for any array and range, as allocate does for any capacity.
     */
    public static IntBuffer wrap(int[] array) {
        return null;
    }
    public static IntBuffer wrap(int[] array, int offset, int length) {
        return null;
    }
    public final int[] array() {
        return null;
    }
    public final int arrayOffset() {
        return 0;
    }
    public abstract IntBuffer asReadOnlyBuffer();
    public abstract IntBuffer compact();
    /**
     * compareTo returns 0 in both forms.
     */
    public int compareTo(Object o) {
        return 0;
    }
    public int compareTo(IntBuffer b) {
        return 0;
    }
    public abstract IntBuffer duplicate();
    public boolean equals(Object o) {
        return false;
    }
    public abstract int get();
    public abstract int get(int index);
    public IntBuffer get(int[] b) {
        return null;
    }
    public IntBuffer get(int[] b, int i, int n) {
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
    public abstract IntBuffer put(int value);
    public abstract IntBuffer put(int index, int value);
    /**
     * The buffer and array put overloads return null rather than the receiver.
     */
    public IntBuffer put(IntBuffer b) {
        return null;
    }
    public final IntBuffer put(int[] b) {
        return null;
    }
    public IntBuffer put(int[] b, int i, int n) {
        return null;
    }
    public abstract IntBuffer slice();
    public String toString() {
        return null;
    }
}
