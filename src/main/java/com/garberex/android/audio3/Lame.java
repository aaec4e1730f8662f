/*
 * Declares JNI entry points into the native "lame" library, which is loaded when the class is
 * first used. init sets the rate, channels, bitrate, quality and vbr. encode takes separate left
 * and right short arrays and fills outBuffer, and flush fills outBuffer with what remains.
 */
package com.garberex.android.audio3;

class Lame {

	static {
		System.loadLibrary("lame");
	}
	
	public native static void init(int inSampleRate, int outChannels, int outBitrate, int quality, int vbr);

	public native static int encode(short[] buffer_l, short[] buffer_r, int samples, byte[] outBuffer);

	public native static int flush(byte[] outBuffer);

}
