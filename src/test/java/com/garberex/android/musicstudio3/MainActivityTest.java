package com.garberex.android.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.garberex.android.music3.RhythmEngine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsShowsTheSkinAndPlaysAKey() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		try {
			Bitmap shown = activity.skin.canvasBitmap;
			assertTrue(shown.getWidth() > 0);
			int first = shown.getPixel(0, 0);
			boolean varied = false;
			for (int x = 0; x < shown.getWidth() && !varied; x += 4) {
				for (int y = 0; y < shown.getHeight() && !varied; y += 4) {
					varied = shown.getPixel(x, y) != first;
				}
			}
			assertTrue("the skin is drawn", varied);
			assertNotEquals(0, shown.getPixel(0, 0) >>> 24);

			SkinItem keys = activity.skin.keyboardItem;
			float x = keys.pixelLeft + keys.cellWidth * 2.5f;
			float y = keys.pixelTop + keys.cellHeight / 2;
			RhythmEngine engine = activity.engine;
			// Robolectric's AudioTrack does not block, so the playback thread would race ahead.
			engine.pausePlayback();
			assertEquals(0, RhythmEngine.getEventCount(engine.getRowAt(1)));
			activity.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
			assertEquals("a voice starts on the keyboard track", 1, RhythmEngine.getEventCount(engine.getRowAt(1)));
			activity.view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		} finally {
			controller.pause().stop().destroy();
		}
	}
}
