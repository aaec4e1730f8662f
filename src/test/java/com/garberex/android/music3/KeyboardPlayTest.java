/*
 * Builds MainActivity under Robolectric, takes its running engine, and pauses playback so each
 * test can render blocks itself through block. block imitates one loop pass: 10 ms of time, a
 * sequence tick and a render, then the block's peak. The tests check how loudness follows the clip
 * level and the track volume, that releases end, that a buffer-held sample renders the same as its
 * short[] copy, chord naming on a drum track, the repeat effect, an empty repeating layer, and the
 * effect dialog.
 */
package com.garberex.android.music3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.garberex.android.musicstudio3.MainActivity;
import com.garberex.android.musicstudio3.StartedEngine;

import java.nio.ByteBuffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import tools.photo.video.apps.realpiano.R;

/** Plays MainActivity's keyboard track block by block, as the playback thread does. */
@RunWith(RobolectricTestRunner.class)
public class KeyboardPlayTest {
	ActivityController<MainActivity> controller;
	RhythmEngine engine;
	Track keys;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		engine = StartedEngine.of(controller.get());
		assertTrue("startTransport ran", engine.running);
		// Stops the playback thread, so the test renders the blocks itself.
		engine.pausePlayback();
		// Row 1 is taken as the keyboard track that MainActivity added.
		keys = engine.getRowAt(1);
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	/** One pass of the playback loop; returns the block's peak. */
	public static int block(RhythmEngine engine) {
		// Each pass moves the clock on by 10 ms before the sequence ticks.
		engine.elapsedTime += 10;
		engine.sequence.tick();
		engine.renderBlock();
		int peak = 0;
		// The peak is the largest absolute sample in the block.
		for (short s : engine.outputBuffer) peak = Math.max(peak, Math.abs(s));
		return peak;
	}

	int pressTwoAndRender() {
		// The voices are cleared, so each measurement starts from silence.
		keys.synth.reset();
		engine.sendKeyEvent((short) 2, -1, 60, 100);
		engine.sendKeyEvent((short) 2, -1, 64, 100);
		assertEquals(2, keys.synth.activeCount);
		return block(engine);
	}

	@Test
	public void twoKeysSoundFollowTheClipLevelAndTrackVolumeAndEndOnRelease() {
		int full = pressTwoAndRender();
		assertTrue(full > 1000);
		// A live voice's ID shows up as an event id of the track; an unknown id does not.
		assertTrue(RhythmEngine.hasEventId(keys, keys.synth.channels[1].ID));
		assertFalse(RhythmEngine.hasEventId(keys, 12345));
		engine.setNoteVolumeScale(60, 50);
		int clipHalf = pressTwoAndRender();
		// A clip level of 50 should roughly halve the peak, landing between 45% and 60% of full.
		assertTrue(full + " / " + clipHalf, clipHalf > full * 0.45 && clipHalf < full * 0.6);
		engine.setNoteVolumeScale(60, 0);
		int loaded = pressTwoAndRender();
		// A scale of 0 gives back full loudness, within 5%, instead of silencing the key.
		assertTrue(full + " / " + loaded, Math.abs(loaded - full) < full * 0.05);
		RhythmEngine.getRowSettings(keys).volume = 50;
		int half = pressTwoAndRender();
		assertTrue(full + " / " + half, half > full * 0.45 && half < full * 0.6);

		// A new track holds the sustain pedal; without it a release fades fast.
		keys.sustainMode = 0;
		pressTwoAndRender();
		engine.sendKeyEvent((short) 1, -1, 60, 0);
		engine.sendKeyEvent((short) 1, -1, 64, 0);
		int blocks = 0;
		// The cap of 100 blocks makes a voice that never ends fail the assertion instead of
		// hanging the test.
		while (keys.synth.activeCount > 0 && blocks < 100) {
			block(engine);
			blocks++;
		}
		assertTrue("ended after " + blocks + " blocks", blocks <= 50);
		// Once every voice has ended, the next block is entirely silent.
		assertEquals(0, block(engine));
	}

	@Test
	public void aBufferHeldSampleRendersAsItsShortArrayTwin() {
		SampleData sample = engine.patternBank.getTrack(0).layers[0].clips[60].sample;
		short[] pcm = sample.samples;
		// The samples are copied into a native-order direct buffer, so getShort at byte 2 * i
		// returns pcm[i].
		ByteBuffer held = NMusic.allocate(pcm.length * 2);
		held.asShortBuffer().put(pcm);
		for (int mode = 0; mode <= 2; mode++) {
			short[][] out = new short[2][];
			for (int twin = 0; twin < 2; twin++) {
				// Pass 0 renders from the short[]; pass 1 renders from the buffer.
				sample.samples = twin == 0 ? pcm : null;
				sample.nativeBuffer = twin == 0 ? null : held;
				keys.synth.reset();
				keys.synth.renderMode = mode;
				engine.sendKeyEvent((short) 2, -1, 67, 100);
				block(engine);
				block(engine);
				out[twin] = engine.outputBuffer.clone();
			}
			// A nonzero sample confirms the comparison is not between two silent blocks.
			assertTrue(out[0][11] != 0);
			assertArrayEquals("render mode " + mode, out[0], out[1]);
		}
	}

	@Test
	public void drumTrackKeysNameTheChord() {
		Track drums = engine.addTrack((byte) 3);
		engine.setRowActive(drums, true);
		engine.sendKeyEvent((short) 2, -1, 60, 100);
		engine.sendKeyEvent((short) 2, -1, 61, 100);
		// Two keys a semitone apart name no chord and do not start the song.
		assertEquals("", engine.getChordName());
		assertFalse(engine.isSongPlaying());
		engine.releaseNotes(false);

		engine.sendKeyEvent((short) 2, -1, 60, 100);
		engine.sendKeyEvent((short) 2, -1, 64, 100);
		engine.sendKeyEvent((short) 2, -1, 67, 100);
		// C, E and G name C major, and on this drum track they start the song.
		assertEquals("C maj", engine.getChordName());
		assertTrue(engine.isSongPlaying());
		assertTrue(engine.getActiveKeys(false)[64]);
		engine.resetSelection();
		assertEquals("", engine.getChordName());
	}

	@Test
	public void theRepeatEffectSpawnsVoices() {
		RhythmEngine.getRowEffects(keys)[0].enabled = true;
		engine.sendKeyEvent((short) 2, -1, 60, 100);
		for (int i = 0; i < 20; i++) {
			// Every one of 20 blocks must carry sound while the repeat effect is on.
			assertTrue("block " + i + " is heard", block(engine) > 0);
		}
		assertTrue(keys.synth.activeCount > 1);
	}

	@Test
	public void aRepeatingLayerWithoutSamplesPlaysNothing() {
		Layer layer = engine.patternBank.getTrack(0).layers[0];
		// The clip that MainActivity loaded at key 60 is removed, and the layer is switched to
		// repeating the sampled range.
		layer.clips[60] = null;
		layer.mode = 1;
		engine.sendKeyEvent((short) 2, -1, 62, 100);
		// With no samples to repeat, key 62 starts no voice.
		assertEquals(0, keys.synth.activeCount);
	}

	@Test
	public void theEffectDialogRowsNameTheirSettingsAndTheSliderSetsItsField() {
		// Effect slot 1 is shown under the title Glide.
		FlangerSettings glide = RhythmEngine.getRowEffects(keys)[1];
		glide.showSettingsDialog("Glide", controller.get());
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		String[] names = {"Start Delay", "Speed", "Depth", "Gain"};
		int[] values = {glide.startDelay, glide.speed, glide.depth, glide.gain};
		for (int i = 0; i < names.length; i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
			assertEquals(String.valueOf(values[i]), ((TextView) row.findViewById(R.id.value)).getText().toString());
		}
		View row = list.getAdapter().getView(1, null, list);
		SeekBar speed = row.findViewById(R.id.seekbar);
		shadowOf(speed).getOnSeekBarChangeListener().onProgressChanged(speed, 99, true);
		// The slider's progress is offset by one: progress 99 sets speed 100.
		assertEquals(100, glide.speed);
		assertEquals("100", ((TextView) row.findViewById(R.id.value)).getText().toString());
		assertEquals("Speed", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
	}
}
