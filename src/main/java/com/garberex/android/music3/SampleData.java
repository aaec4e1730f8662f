package com.garberex.android.music3;

import java.nio.ByteBuffer;

/**
 * The sound of a Clip: 16-bit frames with the channels interleaved, either in samples or, for a
 * sample shared through the engine's buffer table, in nativeBuffer (bufferIndex n is slot n - 1,
 * 0 for none). A frame starts at index frame << frameShift and its right sample lies
 * channelOffset further on: both 0 for mono, 1 for stereo.
 */
final class SampleData {
	int sampleRate;
	byte channels, bitsPerSample;
	int frameCount;
	int frameShift, channelOffset;
	short[] samples;
	ByteBuffer nativeBuffer;
	int bufferIndex;

	public final int byteSize() {
		return frameCount * channels * bitsPerSample / 8;
	}

	/** Milliseconds that length interleaved samples last. */
	public final int durationFor(int length) {
		return (int)(length / channels * 1000L / sampleRate);
	}
}
