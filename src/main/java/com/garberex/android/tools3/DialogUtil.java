package com.garberex.android.tools3;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Process;
import android.provider.Settings;

import java.util.Random;

/** Small helpers shared by the engine and the skin: dialogs, ids, sound pool, device facts. */
public final class DialogUtil {

	private static final Random random = new Random();

	private DialogUtil() {
	}

	public static void showMessage(Context context, String title, String message, int iconId) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setIcon(iconId)
			.setPositiveButton(android.R.string.ok, null).show();
	}

	/** A random number below max; nonZero leaves out 0, which ids use for "none". */
	public static int randomInt(int max, boolean nonZero) {
		return nonZero ? 1 + random.nextInt(max - 1) : random.nextInt(max);
	}

	/** The number in text, or fallback when there is none. */
	public static int parseInt(String text, int fallback) {
		try {
			return Integer.parseInt(text.trim());
		} catch (Exception e) {
			return fallback;
		}
	}

	public static SoundPool createSoundPool() {
		return new SoundPool.Builder().setMaxStreams(16)
			.setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).build();
	}

	/** Raises the calling thread to audio priority. */
	public static void prepareAudioThread() {
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
	}

	/** Bytes the app may still allocate. */
	public static long availableMemory(Activity activity) {
		Runtime runtime = Runtime.getRuntime();
		return runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory();
	}

	public static String getDeviceId(Activity activity) {
		String id = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}
}
