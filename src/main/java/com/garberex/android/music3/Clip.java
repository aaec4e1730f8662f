package com.garberex.android.music3;

import com.garberex.android.audio3.WaveReader;
import com.garberex.android.io.DataReader;
import com.garberex.android.io.LittleEndianOutput;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One sample of an instrument key or one recorded audio event. volumeScale 0 leaves the volume
 * unscaled; loopMode 1 loops from loopStart to loopEnd while the key is held, 2 and up always.
 */
final class Clip {
	String name = "";
	int pan, pitchCents, volumeScale, offset;
	byte loopMode;
	int loopStart, loopEnd;
	SampleData sample = new SampleData();

	/**
	 * With buffers, a sample whose bufferIndex is above 0 is taken from that table; otherwise its
	 * frames follow inline.
	 */
	public final void load(DataReader in, String version, ByteBuffer[] buffers) throws IOException {
		name = in.readString();
		pan = Integer.reverseBytes(in.readInt());
		pitchCents = Integer.reverseBytes(in.readInt());
		volumeScale = Integer.reverseBytes(in.readInt());
		offset = Integer.reverseBytes(in.readInt());
		loopMode = in.readByte();
		loopStart = Integer.reverseBytes(in.readInt());
		loopEnd = Integer.reverseBytes(in.readInt());
		sample.sampleRate = Integer.reverseBytes(in.readInt());
		sample.channels = in.readByte();
		sample.bitsPerSample = in.readByte();
		sample.frameCount = Integer.reverseBytes(in.readInt());
		sample.frameShift = in.readByte();
		sample.channelOffset = in.readByte();
		sample.bufferIndex = Integer.reverseBytes(in.readInt());
		if (sample.bufferIndex > 0) {
			sample.nativeBuffer = buffers[sample.bufferIndex - 1];
			sample.samples = null;
		} else {
			byte[] bytes = new byte[sample.byteSize()];
			in.readFully(bytes);
			sample.samples = new short[bytes.length / 2];
			ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(sample.samples);
			sample.nativeBuffer = null;
		}
	}

	/** Without buffers the frames are always written inline, so load needs no table either. */
	public final void save(LittleEndianOutput out, ByteBuffer[] buffers) throws IOException {
		out.writeString(name);
		out.writeLittleEndianInt(pan);
		out.writeLittleEndianInt(pitchCents);
		out.writeLittleEndianInt(volumeScale);
		out.writeLittleEndianInt(offset);
		out.writeByte(loopMode);
		out.writeLittleEndianInt(loopStart);
		out.writeLittleEndianInt(loopEnd);
		out.writeLittleEndianInt(sample.sampleRate);
		out.writeByte(sample.channels);
		out.writeByte(sample.bitsPerSample);
		out.writeLittleEndianInt(sample.frameCount);
		out.writeByte(sample.frameShift);
		out.writeByte(sample.channelOffset);
		if (buffers != null && sample.bufferIndex > 0) {
			out.writeLittleEndianInt(sample.bufferIndex);
			return;
		}
		out.writeLittleEndianInt(0);
		ByteBuffer bytes = ByteBuffer.allocate(sample.byteSize()).order(ByteOrder.LITTLE_ENDIAN);
		if (sample.samples != null) bytes.asShortBuffer().put(sample.samples, 0, bytes.capacity() / 2);
		else NMusic.copyToArray(sample.nativeBuffer, bytes.array());
		out.write(bytes.array(), 0, bytes.capacity());
	}

	/** Loads a 16-bit PCM wave file whole; false if the file is of another kind. */
	public final boolean load(String path, byte mode) throws IOException {
		WaveReader reader = new WaveReader(path);
		try {
			if (reader.format != 1 || reader.bitsPerSample != 16) return false;
			load(reader, new File(path).getName(), reader.frameCount, mode);
			return true;
		} finally {
			reader.close();
		}
	}

	/** Reads the next frames of reader into this clip. */
	public final void load(WaveReader reader, String name, int frames, byte mode) throws IOException {
		this.name = name;
		loopMode = mode;
		loopStart = 0;
		loopEnd = frames;
		sample.sampleRate = reader.sampleRate;
		sample.channels = (byte)reader.channels;
		sample.bitsPerSample = (byte)reader.bitsPerSample;
		sample.frameCount = frames;
		sample.frameShift = sample.channels == 1 ? 0 : 1;
		sample.channelOffset = sample.frameShift;
		sample.samples = new short[sample.byteSize() / 2];
		sample.nativeBuffer = null;
		sample.bufferIndex = 0;
		reader.readSamples(sample.samples, frames);
	}
}
