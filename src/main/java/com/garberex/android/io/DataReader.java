package com.garberex.android.io;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the project's files: numbers come big-endian, as DataInputStream reads them, and callers
 * reverse the bytes of the little-endian values that LittleEndianOutput wrote.
 */
public class DataReader extends DataInputStream {

	public DataReader(InputStream in) {
		super(in);
	}

	/** Reads a string written by LittleEndianOutput.writeString. */
	public final String readString() throws IOException {
		byte[] bytes = new byte[Integer.reverseBytes(readInt())];
		readFully(bytes);
		return new String(bytes, "UTF-8");
	}
}
