/*
 * Replacement for the native library "lame" that Lame.java (com.garberex.android.audio3) loads:
 * a small JNI binding of init, encode and flush over Debian's libmp3lame. One encoder at a time.
 */
#include <jni.h>
#include <lame/lame.h>

static lame_global_flags *gf;

/* The input is always two channels (left and right arrays); outChannels 1 makes a mono MP3.
 * outBitrate is in kbit/s, quality 0 (best) to 9. */
JNIEXPORT void JNICALL Java_com_garberex_android_audio3_Lame_init(JNIEnv *env, jclass cls,
		jint inSampleRate, jint outChannels, jint outBitrate, jint quality, jint vbr)
{
	gf = lame_init();
	lame_set_in_samplerate(gf, inSampleRate);
	lame_set_num_channels(gf, 2);
	lame_set_mode(gf, outChannels == 1 ? MONO : JOINT_STEREO);
	lame_set_brate(gf, outBitrate);
	lame_set_quality(gf, quality);
	if (vbr)
		lame_set_VBR(gf, vbr_default);
	/* the file is written as a stream, so no Xing frame to fill in afterwards */
	lame_set_bWriteVbrTag(gf, 0);
	lame_init_params(gf);
}

/* Returns the number of MP3 bytes put in outBuffer, or a negative lame error. */
JNIEXPORT jint JNICALL Java_com_garberex_android_audio3_Lame_encode(JNIEnv *env, jclass cls,
		jshortArray buffer_l, jshortArray buffer_r, jint samples, jbyteArray outBuffer)
{
	jshort *l = (*env)->GetShortArrayElements(env, buffer_l, NULL);
	jshort *r = (*env)->GetShortArrayElements(env, buffer_r, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, outBuffer, NULL);
	int n = lame_encode_buffer(gf, l, r, samples, (unsigned char *) out,
			(*env)->GetArrayLength(env, outBuffer));
	(*env)->ReleaseShortArrayElements(env, buffer_l, l, JNI_ABORT);
	(*env)->ReleaseShortArrayElements(env, buffer_r, r, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, outBuffer, out, 0);
	return n;
}

/* Writes the last frames and ends the encoder. */
JNIEXPORT jint JNICALL Java_com_garberex_android_audio3_Lame_flush(JNIEnv *env, jclass cls,
		jbyteArray outBuffer)
{
	jbyte *out = (*env)->GetByteArrayElements(env, outBuffer, NULL);
	int n = lame_encode_flush(gf, (unsigned char *) out, (*env)->GetArrayLength(env, outBuffer));
	(*env)->ReleaseByteArrayElements(env, outBuffer, out, 0);
	lame_close(gf);
	gf = NULL;
	return n;
}
