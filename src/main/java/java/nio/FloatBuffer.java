/*
 * Declares the float buffer type. Its static allocate and wrap factories return null, array and
 * arrayOffset return null and zero, and hasArray is false, so the concrete methods expose no
 * backing array. Element access, duplication, slicing, compaction and byte order are abstract.
 */
package java.nio;

public abstract class FloatBuffer extends Buffer implements Comparable {
    public static FloatBuffer allocate(int capacity) {
        return null;
    }
    public static FloatBuffer wrap(float[] array) {
        return null;
    }
    public static FloatBuffer wrap(float[] array, int offset, int length) {
        return null;
    }
    public final float[] array() {
        return null;
    }
    public final int arrayOffset() {
        return 0;
    }
    public abstract FloatBuffer asReadOnlyBuffer();
    public abstract FloatBuffer compact();
    /**
     * Both compareTo overloads return 0 whatever they are given.
     */
    public int compareTo(Object o) {
        return 0;
    }
    public int compareTo(FloatBuffer b) {
        return 0;
    }
    public abstract FloatBuffer duplicate();
    /**
     * equals returns false even for the same buffer, and hashCode is 0 for all buffers.
     */
    public boolean equals(Object o) {
        return false;
    }
    public abstract float get();
    public abstract float get(int index);
    /**
     * The bulk get and put overloads return null and copy nothing.
     */
    public FloatBuffer get(float[] b) {
        return null;
    }
    public FloatBuffer get(float[] b, int i, int n) {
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
    public abstract FloatBuffer put(float value);
    public abstract FloatBuffer put(int index, float value);
    public FloatBuffer put(FloatBuffer b) {
        return null;
    }
    public final FloatBuffer put(float[] b) {
        return null;
    }
    public FloatBuffer put(float[] b, int i, int n) {
        return null;
    }
    public abstract FloatBuffer slice();
    public String toString() {
        return null;
    }
}
