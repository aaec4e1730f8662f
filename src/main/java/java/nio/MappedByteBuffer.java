/*
 * Extends ByteBuffer with three final methods: force and load return null, and isLoaded returns
 * false.
 */
package java.nio;

public abstract class MappedByteBuffer extends ByteBuffer {
    public final MappedByteBuffer force() {
        return null;
    }
    public final boolean isLoaded() {
        return false;
    }
    public final MappedByteBuffer load() {
        return null;
    }
}
