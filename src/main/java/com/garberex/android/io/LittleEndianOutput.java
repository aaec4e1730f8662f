package com.garberex.android.io;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * DataOutputStream with little-endian writes added. The added writes keep going after an error,
 * as their callers expect; the inherited ones report it.
 */
public class LittleEndianOutput extends DataOutputStream {

	public LittleEndianOutput(OutputStream out) {
		super(out);
	}

	private void put(int value, int count) {
		try {
			for (int i = 0; i < count; i++) {
				write(value >> (8 * i));
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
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
			write(bytes);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
