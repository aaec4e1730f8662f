package com.garberex.android.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes numbers little-endian. The single-value writes keep going after an error, as their
 * callers expect; write and close report it.
 */
public class LittleEndianOutput extends FilterOutputStream {

	public LittleEndianOutput(OutputStream out) {
		super(out);
	}

	@Override
	public void write(byte[] bytes, int offset, int length) throws IOException {
		out.write(bytes, offset, length);
	}

	private void put(int value, int count) {
		try {
			for (int i = 0; i < count; i++) {
				out.write(value >> (8 * i));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public final void writeByte(int value) {
		put(value, 1);
	}

	public final void writeBoolean(boolean value) {
		put(value ? 1 : 0, 1);
	}

	public final void writeShortLE(int value) {
		put(value, 2);
	}

	public final void writeLittleEndianInt(int value) {
		put(value, 4);
	}

	/** The length as a little-endian int, then the UTF-8 bytes. */
	public final void writeString(String value) {
		byte[] bytes = (value == null ? "" : value).getBytes(java.nio.charset.StandardCharsets.UTF_8);
		writeLittleEndianInt(bytes.length);
		try {
			out.write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
