/*
 * Defines the abstract base of the buffer hierarchy. Every concrete method here ignores its
 * arguments and returns a fixed value: zero for the int queries, false for hasRemaining, and null
 * for each method that returns a Buffer. Only isReadOnly is left for subclasses to supply.
 */
package java.nio;

public abstract class Buffer {
    public final int capacity() {
        return 0;
    }
    public final Buffer clear() {
        return null;
    }
    public final Buffer flip() {
        return null;
    }
    public final boolean hasRemaining() {
        return false;
    }
    public abstract boolean isReadOnly();
    public final int limit() {
        return 0;
    }
    public final Buffer limit(int newLimit) {
        return null;
    }
    public final Buffer mark() {
        return null;
    }
    public final int position() {
        return 0;
    }
    public final Buffer position(int newPosition) {
        return null;
    }
    public final int remaining() {
        return 0;
    }
    public final Buffer reset() {
        return null;
    }
    public final Buffer rewind() {
        return null;
    }
}
