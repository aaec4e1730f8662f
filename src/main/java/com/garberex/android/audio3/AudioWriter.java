package com.garberex.android.audio3;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * Writes blocks of 16-bit interleaved samples to a file: format 2 is MP3 (through Lame), every
 * other format a PCM wave file whose header gets its sizes on close. write and close are
 * synchronized: the playback thread writes live blocks while another thread may close.
 */
public class AudioWriter {
	
	private final RandomAccessFile file;
	private final boolean mp3;
	private final int inputRate, sampleRate, channels, bits;
	private int dataSize;
	/**
	 * Resampling: where the next output frame falls, in 1/sampleRate steps of the input from the
	 * block's start, and the block's last input frame, which comes before the next block.
	 */
	private long at;
	private short[] previous;
	private short[] left = new short[0], right = new short[0];
	private byte[] mp3Buffer = new byte[7200];
	
	public AudioWriter(String path, int sampleRate, int channels, int bits) throws IOException {
		this(path, 1, sampleRate, channels, bits, 0, 0, 0, 0);
	}
	
	/** channelMode is the MP3's channel count and bitRate its rate in bit/s; a given outputRate is the file's rate. */
	public AudioWriter(String path, int format, int sampleRate, int channels, int bits, int quality, int channelMode, int bitRate, int outputRate) throws IOException {
		this.inputRate = sampleRate;
		this.sampleRate = outputRate > 0 ? outputRate : sampleRate;
		this.channels = channels;
		this.bits = bits;
		previous = new short[channels];
		file = new RandomAccessFile(path, "rw");
		file.setLength(0);
		mp3 = format == 2;
		if (mp3) {
			Lame.init(this.sampleRate, channelMode, bitRate / 1000, quality, 0);
		} else {
			writeHeader();
		}
	}
	
	public synchronized void write(short[] samples, int frames) throws IOException {
		if (sampleRate != inputRate) {
			samples = resample(samples, frames);
			frames = samples.length / channels;
		}
		if (mp3) {
			// Lame takes the channels apart; a mono block goes in as both.
			if (left.length < frames) {
				left = new short[frames];
				right = new short[frames];
				mp3Buffer = new byte[frames * 5 / 4 + 7200];
			}
			for (int i = 0; i < frames; i++) {
				left[i] = samples[i * channels];
				right[i] = samples[i * channels + channels - 1];
			}
			file.write(mp3Buffer, 0, Lame.encode(left, right, frames, mp3Buffer));
		} else {
			ByteBuffer bytes = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
			bytes.asShortBuffer().put(samples, 0, frames * channels);
			file.write(bytes.array());
			dataSize += bytes.capacity();
		}
	}
	
	public synchronized void close() {
		try {
			if (mp3) {
				file.write(mp3Buffer, 0, Lame.flush(mp3Buffer));
			} else {
				writeHeader();
			}
			file.close();
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	/** Linear interpolation between the input frames on each side of every output frame. */
	private short[] resample(short[] samples, int frames) {
		short[] out = new short[(int) ((frames + 1L) * sampleRate / inputRate + 1) * channels];
		int n = 0;
		for (; at <= (long) (frames - 1) * sampleRate; at += inputRate, n++) {
			int i = (int) Math.floorDiv(at, (long) sampleRate);
			long part = at - (long) i * sampleRate;
			for (int c = 0; c < channels; c++) {
				int a = i < 0 ? previous[c] : samples[i * channels + c];
				int b = part == 0 ? a : samples[(i + 1) * channels + c];
				out[n * channels + c] = (short) (a + (b - a) * part / sampleRate);
			}
		}
		at -= (long) frames * sampleRate;
		System.arraycopy(samples, (frames - 1) * channels, previous, 0, channels);
		return Arrays.copyOf(out, n * channels);
	}
	
	private void writeHeader() throws IOException {
		ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
		header.putInt(0x46464952).putInt(36 + dataSize).putInt(0x45564157); // "RIFF", size, "WAVE"
		header.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels); // "fmt ", PCM
		header.putInt(sampleRate).putInt(sampleRate * channels * bits / 8);
		header.putShort((short) (channels * bits / 8)).putShort((short) bits);
		header.putInt(0x61746164).putInt(dataSize); // "data"
		file.seek(0);
		file.write(header.array());
	}
}
