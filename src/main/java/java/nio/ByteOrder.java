/*
 * Holds two byte-order constants, both initialised to null; nativeOrder and toString also return
 * null.
 */
package java.nio;

public final class ByteOrder {
    public static final ByteOrder BIG_ENDIAN = null;
    public static final ByteOrder LITTLE_ENDIAN = null;
    public static ByteOrder nativeOrder() {
        return null;
    }
    public String toString() {
        return null;
    }
}
