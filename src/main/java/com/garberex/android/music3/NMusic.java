/*
 * Provides static helpers for sample memory and mixes voice blocks. Sample memory is a direct
 * ByteBuffer in native byte order. ChannelProcess steps a channel's Position through 16-bit sample
 * data, with 2048 position units per sample, and adds the result into long accumulators. Mode 0
 * takes the nearest sample at a fixed volume. Mode 1 interpolates linearly and mode 2 cubically,
 * and both apply a per-sample volume fade and pitch glide. The output functions do nothing, and
 * openOutput returns false.
 */
package com.garberex.android.music3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Stand-in for the app's native helper, in plain Java: sample memory is a direct ByteBuffer in
 * native byte order, ChannelProcess mixes a voice from such a buffer the way VoiceMixer.render
 * mixes one from a short[], and there is no low-latency output, so openOutput always refuses and
 * the engine plays through an AudioTrack.
 */
final class NMusic {

	public static ByteBuffer allocate(int size) {
		// Native byte order lets getShort read back shorts written through asShortBuffer.
		return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
	}

	/** The collector frees a direct buffer once nothing refers to it. */
	public static void FreeMem(ByteBuffer buffer) {
	}

	/** Copies the buffer from its start into array, array.length bytes. */
	public static void copyToArray(ByteBuffer buffer, byte[] array) {
		// A duplicate is used, so the caller's position is left alone and the copy always starts
		// at byte 0. get throws BufferUnderflowException if fewer than array.length bytes remain.
		ByteBuffer source = buffer.duplicate();
		source.position(0);
		source.get(array);
	}

	public static boolean openOutput(int sampleRate, int frames, int bufferCount) {
		// Output is always refused.
		return false;
	}

	public static void OpenSLPlay(short[] samples, int length) {
	}

	public static void closeOutput() {
	}

	/**
	 * Mixes one block of channel c into outputLeft and outputRight; the sample with index i lies
	 * at byte 2 * i of data. Returns true when a voice that does not loop has played its last
	 * frame.
	 */
	public static boolean ChannelProcess(int renderMode, Channel c, ByteBuffer data, long[] outputLeft, long[] outputRight, int bufferLength, int lastIndex, int loopStart, boolean looping, int frameShift, int channelOffset) {
		boolean finished = false;
		int outIndex, sampleIndex, nextIndex, sampleIndex2, sampleIndex3;
		int frameOffset, nextFrameOffset, frameOffset2, frameOffset3;
		float sampleA, sampleB, sampleC, sampleD, fraction, fractionSq, fractionCube;

		// A fade can take a volume below zero during the previous block; it is clamped to 0 here,
		// so that side goes silent instead of changing sign.
		if (c.iVolumeL < 0) c.iVolumeL = 0;
		if (c.iVolumeR < 0) c.iVolumeR = 0;
		if (c.diVolumeL < 0) c.diVolumeL = 0;
		if (c.diVolumeR < 0) c.diVolumeR = 0;
		if (renderMode == 0) {
			if (c.iVolumeL > 0 || c.iVolumeR > 0) {
				for (outIndex = 0; outIndex < bufferLength && !finished; outIndex++) {
					// Position is fixed-point, with 2048 units per sample. For example, Position
					// 5120 gives sample 2, and an iPitch of 2048 moves forward one sample per
					// output sample.
					sampleIndex = (int)(c.Position / 2048);
					if (sampleIndex > lastIndex) {
						// A looping voice jumps exactly to loopStart and drops the fraction. A
						// non-looping voice holds its last frame, flags finished, and the loop
						// stops after this output sample.
						if (looping) { sampleIndex = loopStart; c.Position = sampleIndex * 2048; }
						else { sampleIndex = lastIndex; finished = true; }
					}
					// For stereo, frameShift 1 puts frame 3 at short 6 and its right sample at
					// short 7 (channelOffset 1). For mono, both samples come from the same index.
					// The factor 2 turns a short index into a byte offset.
					frameOffset = sampleIndex << frameShift;
					// Mode 0 uses the constant iVolume and iPitch; the volume is applied as a
					// plain multiplier on the accumulated value.
					outputLeft[outIndex] += data.getShort(frameOffset * 2) * c.iVolumeL;
					outputRight[outIndex] += data.getShort((frameOffset + channelOffset) * 2) * c.iVolumeR;
					c.Position += c.iPitch;
				}
			}
		} else if (renderMode == 1) {
			if (c.diVolumeL > 0 || c.diVolumeR > 0) {
				for (outIndex = 0; outIndex < bufferLength && !finished; outIndex++) {
					sampleIndex = (int)(c.Position / 2048);
					nextIndex = sampleIndex + 1;
					if (looping) {
						// The lookahead sample wraps into the loop. For example, with lastIndex 99
						// and loopStart 10, nextIndex 100 becomes 10.
						if (nextIndex > lastIndex) nextIndex = loopStart + (nextIndex - lastIndex - 1);
						if (sampleIndex > lastIndex) {
							sampleIndex = loopStart; c.Position = sampleIndex * 2048;
							// A looping voice counts as finished only at a wrap, and only once
							// both sides have faded to zero.
							if (c.diVolumeL <= 0 && c.diVolumeR <= 0) finished = true;
						}
					} else {
						if (sampleIndex > lastIndex) { sampleIndex = lastIndex; finished = true; }
						if (nextIndex > lastIndex) nextIndex = lastIndex;
					}
					frameOffset = sampleIndex << frameShift;
					nextFrameOffset = nextIndex << frameShift;
					// This is the position between the two samples. For example, Position 5120
					// gives 2.5 - 2 = 0.5, which is midway between sampleA and sampleB.
					fraction = (c.Position / 2048.0f) - sampleIndex;
					if (c.diVolumeL > 0) {
						sampleA = data.getShort(frameOffset * 2);
						sampleB = data.getShort(nextFrameOffset * 2);
						outputLeft[outIndex] += (sampleA + fraction * (sampleB - sampleA)) * c.diVolumeL;
						// The fade subtracts dVolumeSubValue after every output sample. Once a
						// side's volume reaches zero, that side stops adding.
						c.diVolumeL -= c.dVolumeSubValue;
					}
					if (c.diVolumeR > 0) {
						sampleA = data.getShort((frameOffset + channelOffset) * 2);
						sampleB = data.getShort((nextFrameOffset + channelOffset) * 2);
						outputRight[outIndex] += (sampleA + fraction * (sampleB - sampleA)) * c.diVolumeR;
						c.diVolumeR -= c.dVolumeSubValue;
					}
					// The pitch glides by dPitchChangeValue per sample. A pitch of zero or below
					// stops Position instead of moving it backwards.
					c.diPitch += c.dPitchChangeValue;
					if (c.diPitch > 0) c.Position += c.diPitch;
				}
			}
		} else {
			if (c.diVolumeL > 0 || c.diVolumeR > 0) {
				for (outIndex = 0; outIndex < bufferLength && !finished; outIndex++) {
					sampleIndex = (int)(c.Position / 2048);
					nextIndex = sampleIndex + 1;
					sampleIndex2 = sampleIndex + 2;
					sampleIndex3 = sampleIndex + 3;
					if (looping) {
						// In the cubic mode all three lookahead samples wrap into the loop in the
						// same way.
						if (nextIndex > lastIndex) nextIndex = loopStart + (nextIndex - lastIndex - 1);
						if (sampleIndex2 > lastIndex) sampleIndex2 = loopStart + (sampleIndex2 - lastIndex - 1);
						if (sampleIndex3 > lastIndex) sampleIndex3 = loopStart + (sampleIndex3 - lastIndex - 1);
						if (sampleIndex > lastIndex) { sampleIndex = loopStart; c.Position = sampleIndex * 2048;
							if (c.diVolumeL <= 0 && c.diVolumeR <= 0) finished = true;
						}
					} else {
						if (sampleIndex > lastIndex) { sampleIndex = lastIndex; finished = true; }
						if (nextIndex > lastIndex) nextIndex = lastIndex;
						// Without a loop, the lookahead samples are held at the last frame.
						if (sampleIndex2 > lastIndex) sampleIndex2 = lastIndex;
						if (sampleIndex3 > lastIndex) sampleIndex3 = lastIndex;
					}
					frameOffset = sampleIndex << frameShift;
					nextFrameOffset = nextIndex << frameShift;
					frameOffset2 = sampleIndex2 << frameShift;
					frameOffset3 = sampleIndex3 << frameShift;
					fraction = (c.Position / 2048.0f) - sampleIndex;
					fractionSq = fraction * fraction;
					fractionCube = fractionSq * fraction;
					if (c.diVolumeL > 0) {
						sampleA = data.getShort(frameOffset * 2);
						sampleB = data.getShort(nextFrameOffset * 2);
						sampleC = data.getShort(frameOffset2 * 2);
						sampleD = data.getShort(frameOffset3 * 2);
						// This is a Catmull-Rom cubic through the four frames starting at
						// sampleIndex, evaluated at fraction.
						outputLeft[outIndex] += 0.5f * (2.0f * sampleB + (sampleC - sampleA) * fraction
								+ (2.0f * sampleA - 5.0f * sampleB + 4.0f * sampleC - sampleD) * fractionSq
								+ (3.0f * sampleB - sampleA - 3.0f * sampleC + sampleD) * fractionCube) * c.diVolumeL;
						c.diVolumeL -= c.dVolumeSubValue;
					}
					if (c.diVolumeR > 0) {
						sampleA = data.getShort((frameOffset + channelOffset) * 2);
						sampleB = data.getShort((nextFrameOffset + channelOffset) * 2);
						sampleC = data.getShort((frameOffset2 + channelOffset) * 2);
						sampleD = data.getShort((frameOffset3 + channelOffset) * 2);
						outputRight[outIndex] += 0.5f * (2.0f * sampleB + (sampleC - sampleA) * fraction
								+ (2.0f * sampleA - 5.0f * sampleB + 4.0f * sampleC - sampleD) * fractionSq
								+ (3.0f * sampleB - sampleA - 3.0f * sampleC + sampleD) * fractionCube) * c.diVolumeR;
						c.diVolumeR -= c.dVolumeSubValue;
					}
					c.diPitch += c.dPitchChangeValue;
					if (c.diPitch > 0) c.Position += c.diPitch;
				}
			}
		}
		// false means the voice can keep playing; mode 0 and mode 1 with a silent side can also
		// return false without touching the buffers.
		return finished;
	}
}
