/*
 * Declares the byte buffer type, from which the other typed buffers in this package are reached
 * through the asXBuffer methods. Its static factories and concrete instance methods return fixed
 * defaults (null, zero or false) without reading their arguments. All element reads and writes,
 * views, slicing, duplication and compaction are abstract and must come from a subclass. No fields
 * are declared, so calls share no state.
 */
package java.nio;

public abstract class ByteBuffer extends Buffer implements Comparable {
    /**
     * Each factory returns null for any capacity, array, offset or length, including the direct
     * and wrapping ones.
     */
    public static ByteBuffer allocate(int capacity) {
        return null;
    }
    public static ByteBuffer allocateDirect(int capacity) {
        return null;
    }
    public static ByteBuffer wrap(byte[] array) {
        return null;
    }
    public static ByteBuffer wrap(byte[] array, int offset, int length) {
        return null;
    }
    public final byte[] array() {
        return null;
    }
    public final int arrayOffset() {
        return 0;
    }
    public abstract CharBuffer asCharBuffer();
    public abstract DoubleBuffer asDoubleBuffer();
    public abstract FloatBuffer asFloatBuffer();
    public abstract IntBuffer asIntBuffer();
    public abstract LongBuffer asLongBuffer();
    public abstract ByteBuffer asReadOnlyBuffer();
    public abstract ShortBuffer asShortBuffer();
    public abstract ByteBuffer compact();
    /**
     * Both compareTo overloads return 0, so any two buffers, or a buffer and any object, compare
     * as equal. The Object form is the one the raw Comparable interface dispatches to.
     */
    public int compareTo(Object o) {
        return 0;
    }
    public int compareTo(ByteBuffer b) {
        return 0;
    }
    public abstract ByteBuffer duplicate();
    /**
     * equals returns false for every argument, the same instance included, and hashCode returns 0
     * for every buffer.
     */
    public boolean equals(Object o) {
        return false;
    }
    public abstract byte get();
    public abstract byte get(int index);
    public ByteBuffer get(byte[] b) {
        return null;
    }
    public ByteBuffer get(byte[] b, int offset, int length) {
        return null;
    }
    public abstract char getChar();
    public abstract char getChar(int index);
    public abstract double getDouble();
    public abstract double getDouble(int index);
    public abstract float getFloat();
    public abstract float getFloat(int index);
    public abstract int getInt();
    public abstract int getInt(int index);
    public abstract long getLong();
    public abstract long getLong(int index);
    public abstract short getShort();
    public abstract short getShort(int index);
    public final boolean hasArray() {
        return false;
    }
    public int hashCode() {
        return 0;
    }
    public abstract boolean isDirect();
    /**
     * Both order methods are final and return null, so subclasses cannot supply a byte order
     * through them.
     */
    public final ByteBuffer order(ByteOrder bo) {
        return null;
    }
    public final ByteOrder order() {
        return null;
    }
    public abstract ByteBuffer put(byte b);
    public abstract ByteBuffer put(int index, byte b);
    public ByteBuffer put(ByteBuffer b) {
        return null;
    }
    public final ByteBuffer put(byte[] b) {
        return null;
    }
    public ByteBuffer put(byte[] b, int offset, int length) {
        return null;
    }
    public abstract ByteBuffer putChar(char value);
    public abstract ByteBuffer putChar(int index, char value);
    public abstract ByteBuffer putDouble(double value);
    public abstract ByteBuffer putDouble(int index, double value);
    public abstract ByteBuffer putFloat(float value);
    public abstract ByteBuffer putFloat(int index, float value);
    public abstract ByteBuffer putInt(int value);
    public abstract ByteBuffer putInt(int index, int value);
    public abstract ByteBuffer putLong(int index, long value);
    public abstract ByteBuffer putLong(long value);
    public abstract ByteBuffer putShort(int index, short value);
    public abstract ByteBuffer putShort(short value);
    public abstract ByteBuffer slice();
    public String toString() {
        return null;
    }
}
