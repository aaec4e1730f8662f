package com.garberex.android.audio3;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a RIFF/WAVE file: the header fields on opening, then the sample data in order. A file
 * that cannot be read as a wave file leaves format 0, which callers refuse.
 */
public class WaveReader {
	
	public int format, channels, sampleRate, bitsPerSample, frameCount;
	private RandomAccessFile file;
	
	public WaveReader(String path) {
		try {
			file = new RandomAccessFile(path, "r");
			if (readInt() != 0x46464952) return; // "RIFF"
			readInt();
			if (readInt() != 0x45564157) return; // "WAVE"
			// Chunks are read up to "data", where the samples begin.
			while (true) {
				int tag = readInt();
				int size = readInt();
				if (tag == 0x20746d66) { // "fmt "
					format = readShort();
					channels = readShort();
					sampleRate = readInt();
					file.skipBytes(6);
					bitsPerSample = readShort();
					file.skipBytes(size - 16 + (size & 1));
				} else if (tag == 0x61746164) { // "data"
					frameCount = size / (channels * bitsPerSample / 8);
					return;
				} else {
					file.skipBytes(size + (size & 1));
				}
			}
		}
		catch (IOException e) {
			format = 0;
		}
	}
	
	/** Reads the next frames of 16-bit samples into buffer, channels interleaved. */
	public void readSamples(short[] buffer, int frames) throws IOException {
		byte[] bytes = new byte[frames * channels * 2];
		file.readFully(bytes);
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(buffer, 0, frames * channels);
	}
	
	public void close() {
		try {
			if (file != null) file.close();
		}
		catch (IOException e) {
		}
	}
	
	private int readInt() throws IOException {
		return Integer.reverseBytes(file.readInt());
	}
	
	private int readShort() throws IOException {
		return Short.reverseBytes(file.readShort()) & 0xffff;
	}
}
