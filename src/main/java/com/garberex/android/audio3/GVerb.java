/*
 * Declares JNI entry points into the native "gverb" library, which is loaded when the class is
 * first used. Each call passes an int ref that names the native state. init takes the room and
 * level parameters, processLeft and processRight take a long per channel, and the set methods
 * change single parameters.
 */
package com.garberex.android.audio3;

public class GVerb {
	static {
		System.loadLibrary("gverb");
	}
	
	public native static int init(int ref, int sampleRate, float maxRoomSize, float roomSize, float reverbTime, float damping, float spread, float inputBandwidth, float earlyLevel, float tailLevel);
	public native static int processLeft(int ref, long data);
	public native static int processRight(int ref, long data);
	public native static void flush(int ref);
	public native static void close(int ref);
	
	public native static void setroomsize(int ref, float value);
	public native static void setrevtime(int ref, float value);
	public native static void setdamping(int ref, float value);
	public native static void setearlylevel(int ref, float value);
	public native static void setinputbandwidth(int ref, float value);
	public native static void settaillevel(int ref, float value);
	
}
