/*
 * Builds the engine, gives it a chord table, adds one track and activates it, and loads a single
 * clip at key 60. It then draws the skin into a bitmap, shows it, and turns touches on the
 * keyboard item into note on and off events. onStart starts the engine's transport and onDestroy
 * shuts it down. pressedKey holds the one key that is down, so a release only follows a press.
 */
package com.garberex.android.musicstudio3;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.garberex.android.music3.RhythmEngine;
import com.garberex.android.music3.Track;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Scanner;

import tools.photo.video.apps.realpiano.R;

/** The start: a new document with one keyboard track, and the bundled skin whose keyboard plays it. */
public class MainActivity extends Activity {
	/** The note of the keyboard item's first cell. */
	static final int FIRST_KEY = 60;
	RhythmEngine engine;
	SkinRenderer skin;
	ImageView view;
	int pressedKey = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		engine = new RhythmEngine(this);
		// With the delimiter \A, next() returns the whole resource as one string.
		try (Scanner table = new Scanner(getResources().openRawResource(R.raw.chords)).useDelimiter("\\A")) {
			engine.setChordTable(table.next());
		}
		Track keyboard = engine.addTrack((byte) 1);
		engine.setRowActive(keyboard, true);
		// loadClip takes a file path, so the raw resource is first copied into the cache
		// directory.
		engine.loadClip(FIRST_KEY, copyRaw(R.raw.tone, "tone.wav"), (byte) 0);

		int width = getResources().getDisplayMetrics().widthPixels;
		skin = new SkinRenderer(this, width);
		skin.loadSkinResource(this, "skin.Skin", R.drawable.skin, 0);
		skin.drawSkin();
		view = new ImageView(this);
		// Drawn unscaled at the top left, where indexAt reads the touches.
		view.setScaleType(ImageView.ScaleType.MATRIX);
		view.setImageBitmap(skin.canvasBitmap);
		view.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				touch(event.getActionMasked(), event.getX(), event.getY());
				return true;
			}
		});
		setContentView(view);
	}

	/** Presses the keyboard cell under a touch, and releases it when the finger lifts. */
	void touch(int action, float x, float y) {
		if (action == MotionEvent.ACTION_DOWN && skin.keyboardItem != null) {
			int index = skin.indexAt(x, y, skin.keyboardItem);
			// Only a positive index presses a key.
			if (index > 0) {
				// Key numbers count up from 60 at the item's first cell. For example, with
				// firstIndex 1, cell 5 plays 60 + 5 - 1 = 64.
				pressedKey = FIRST_KEY + index - skin.keyboardItem.firstIndex;
				engine.sendKeyEvent((short) 2, -1, pressedKey, 100);
			}
		} else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && pressedKey >= 0) {
			// Command 1 with velocity 0 releases the key that was pressed, after which no key
			// counts as held.
			engine.sendKeyEvent((short) 1, -1, pressedKey, 0);
			pressedKey = -1;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		engine.startTransport();
	}

	@Override
	protected void onDestroy() {
		engine.shutdown();
		super.onDestroy();
	}

	private String copyRaw(int id, String name) {
		File file = new File(getCacheDir(), name);
		try (InputStream in = getResources().openRawResource(id); OutputStream out = new FileOutputStream(file)) {
			byte[] buffer = new byte[8192];
			// The loop copies until read reports the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				out.write(buffer, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The path is returned even after a failed copy, so the file may be missing or incomplete.
		return file.getPath();
	}
}
