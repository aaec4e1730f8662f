/*
 * Starts MainActivity under Robolectric and checks that the skin bitmap is drawn with varied,
 * opaque pixels. It then checks that a touch on the keyboard item's third cell starts a voice on
 * the keyboard track that sounds and is released on lift, while a touch below the skin adds no
 * event.
 */
package com.garberex.android.musicstudio3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import com.garberex.android.music3.KeyboardPlayTest;
import com.garberex.android.music3.RhythmEngine;
import com.garberex.android.music3.Track;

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
			// Samples every fourth pixel each way and stops at the first one that differs from the
			// corner, so a single-colour bitmap fails the next assertion.
			for (int x = 0; x < shown.getWidth() && !varied; x += 4) {
				for (int y = 0; y < shown.getHeight() && !varied; y += 4) {
					varied = shown.getPixel(x, y) != first;
				}
			}
			assertTrue("the skin is drawn", varied);
			// The top byte is alpha, so a zero here would mean the corner is fully transparent.
			assertNotEquals(0, shown.getPixel(0, 0) >>> 24);

			// A keyboard cell's centre on the skin, and where the view draws that point.
			SkinItem keys = activity.skin.keyboardItem;
			// Two points share one array so a single mapPoints call converts both: the centre of
			// cell 2 (2.5 cell widths from the item's left, half a cell down), then x 5 at 20
			// pixels below the skin's bottom.
			float[] cell = {keys.pixelLeft + keys.cellWidth * 2.5f, keys.pixelTop + keys.cellHeight / 2, 5, shown.getHeight() + 20};
			// Converts the skin-bitmap points to view coordinates in place, since touches arrive
			// in view space.
			activity.view.getImageMatrix().mapPoints(cell);
			// Without this the below-skin touch would land outside the view and its "no key"
			// result would show nothing.
			assertTrue("the view is taller than the skin", activity.view.getHeight() > cell[3]);
			RhythmEngine engine = activity.engine;
			// Robolectric's AudioTrack does not block, so the playback thread would race ahead.
			engine.pausePlayback();
			Track track = engine.getRowAt(1);
			assertEquals(0, RhythmEngine.getEventCount(track));
			activity.view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, cell[0], cell[1], 0));
			assertEquals("a voice starts on the keyboard track", 1, RhythmEngine.getEventCount(track));
			// FIRST_KEY + 2 matches cell 2 touched above.
			assertTrue("the third key", engine.getActiveKeys(false)[MainActivity.FIRST_KEY + 2]);
			assertTrue("the key sounds", KeyboardPlayTest.block(engine) > 1000);
			activity.view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, cell[0], cell[1], 0));
			assertFalse("released", engine.getActiveKeys(false)[MainActivity.FIRST_KEY + 2]);
			// Below the skin: no key.
			activity.view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_DOWN, cell[2], cell[3], 0));
			// The count stays at 1: the touch below the skin added no event.
			assertEquals(1, RhythmEngine.getEventCount(track));
		} finally {
			// Runs in finally so the activity is torn down even when an assertion fails.
			controller.pause().stop().destroy();
		}
	}
}
