package com.garberex.android.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads the project's files: numbers come big-endian, as DataInputStream reads them, and callers
 * reverse the bytes of the little-endian values that LittleEndianOutput wrote.
 */
public class DataReader extends DataInputStream {

	/** Longer strings are not names or texts of this format. */
	static final int MAX_STRING = 1 << 20;

	public DataReader(InputStream in) {
		super(in);
	}

	/** Reads a string written by LittleEndianOutput.writeString; "" where none can be read. */
	public final String readString() {
		try {
			int length = Integer.reverseBytes(readInt());
			if (length < 0 || length > MAX_STRING) {
				return "";
			}
			byte[] bytes = new byte[length];
			readFully(bytes);
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (IOException e) {
			return "";
		}
	}
}
